// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_OK;
    private final SipTxOption txOption = new SipTxOption();

    public CallOpParam() {
    }

    /**
     * The flag is ignored here; in pjsua2, true loads the default call settings.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code value) { statusCode = value; }
    public pjsip_status_code getStatusCode() { return statusCode; }
    public SipTxOption getTxOption() { return txOption; }
}
