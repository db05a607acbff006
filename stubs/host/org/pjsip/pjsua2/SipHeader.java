// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName = "";
    private String hValue = "";

    public void setHName(String value) { hName = value; }
    public void setHValue(String value) { hValue = value; }
}
