// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private int callId = -1;

    public int getCallId() { return callId; }
    public void setCallId(int value) { callId = value; }
}
