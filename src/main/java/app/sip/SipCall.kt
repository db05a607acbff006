package app.sip

import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.pjsip_inv_state

/**
 * One SIP call of an account. Hold, recording and ringing are the PBX's view of the call, set by
 * the call screen; answered is set once the call is confirmed.
 */
class SipCall(private val account: SipAccount, callId: Int) : Call(account, callId) {
    /**
     * Read when constructed and again on every state callback.
     */
    var inviteState: pjsip_inv_state? = info.state
        private set
    var callInfo: CallInfo? = CallInfo(info.remoteUri)
        private set
    var isRecording = false
    var isRinging = false
    var isOnHold = false
    var isAnswered = false
        private set

    override fun onCallState(prm: OnCallStateParam) {
        val state = info.state
        inviteState = state
        callInfo = CallInfo(info.remoteUri)
        // Never reset, so a confirmed call stays answered after it disconnects.
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) isAnswered = true
        // Told after its own fields are updated, so the account sees the new state.
        account.onCallStateChanged(this)
    }
}
