// Stand-in for the pjsua2 SIP engine (native, not served): plain and in memory.
package org.pjsip.pjsua2;

/**
 * A call moves CALLING on makeCall, INCOMING when the network delivers it, CONFIRMED on a 200
 * answer (DISCONNECTED for a rejection) and DISCONNECTED on hangup.
 */
public class Call {
    private final Account account;
    private int id;
    private String remoteUri = "";
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;

    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        if (callId >= 0) {
            Endpoint endpoint = Endpoint.instance();
            String uri = endpoint == null ? null : endpoint.takeIncomingUri(callId);
            if (uri == null) throw new IllegalArgumentException("no incoming call " + callId);
            remoteUri = uri;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
    }

    public void makeCall(String dstUri, CallOpParam param) {
        Endpoint endpoint = Endpoint.instance();
        if (endpoint == null || !endpoint.isRunning() || !account.isValid()) {
            throw new IllegalStateException("no running account");
        }
        id = endpoint.newCallId();
        remoteUri = dstUri;
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    public void answer(CallOpParam param) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            throw new IllegalStateException("call is " + state);
        }
        // Any status other than 200 disconnects the call here, whereas pjsua2 keeps a call
        // answered with a provisional 1xx code alive in the EARLY state.
        moveTo(param.getStatusCode() == pjsip_status_code.PJSIP_SC_OK
                ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public void hangup(CallOpParam param) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public CallInfo getInfo() {
        return new CallInfo(id, state, remoteUri);
    }

    public int getId() {
        return id;
    }

    public void onCallState(OnCallStateParam param) {
    }

    public void delete() {
    }

    private void moveTo(pjsip_inv_state next) {
        state = next;
        onCallState(new OnCallStateParam());
    }
}
