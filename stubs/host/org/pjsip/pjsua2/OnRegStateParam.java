// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
    private long expiration;

    public pjsip_status_code getCode() { return code; }
    public void setCode(pjsip_status_code value) { code = value; }
    public long getExpiration() { return expiration; }
    public void setExpiration(long value) { expiration = value; }
}
