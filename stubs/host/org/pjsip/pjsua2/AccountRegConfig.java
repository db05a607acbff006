// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec = 300;
    /**
     * This is only stored: the stub never retries, while pjsua2 retries after this many seconds
     * when above zero.
     */
    private long retryIntervalSec = 0;

    public void setRegistrarUri(String value) { registrarUri = value; }
    public String getRegistrarUri() { return registrarUri; }
    public long getTimeoutSec() { return timeoutSec; }
    public void setRetryIntervalSec(long value) { retryIntervalSec = value; }
}
