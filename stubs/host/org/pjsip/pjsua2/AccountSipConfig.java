// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private int transportId = -1;

    public AuthCredInfoVector getAuthCreds() { return authCreds; }
    public void setTransportId(int value) { transportId = value; }
    public int getTransportId() { return transportId; }
}
