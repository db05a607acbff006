// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent = "";
    private long threadCnt = 1;

    public void setUserAgent(String value) { userAgent = value; }
    public void setThreadCnt(long value) { threadCnt = value; }
}
