package app.sip

import android.content.Intent
import android.util.Log
import org.pjsip.pjsip.SipService
import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.SipHeader
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code

/**
 * The pjsua2 account of one CallRequest; keeps its live calls by id and passes registration and
 * incoming calls to the service.
 */
class SipAccount(private val service: SipService, private val callRequest: CallRequest) : Account() {
    private val logTag = SipActions.logPrefix + SipAccount::class.java.simpleName
    /**
     * Insertion order: getCalls lists calls in the order first seen, and storing an existing id
     * again keeps its place.
     */
    private val calls = LinkedHashMap<Int, SipCall>()
    private var registered = false

    fun register() {
        create(callRequest.getAccountConfig())
    }

    fun getCallRequest(): CallRequest? = callRequest

    fun isRegistered() = registered

    /**
     * Every access holds the map's lock, so a reader never sees a half-done update.
     */
    fun getCallById(callId: Int): SipCall? = synchronized(calls) { calls[callId] }

    fun getCalls(): List<SipCall> = synchronized(calls) { calls.values.toList() }

    /**
     * Every live call counts, so a call that arrives during another one rings as a second call.
     */
    fun getRingCount(): Int = synchronized(calls) { calls.size }

    /**
     * Calls the number at the account's PBX; a non-empty PBX account id goes in an X-Account-Id
     * header. Returns null when the engine refuses the call.
     */
    fun makeCall(number: String, accountId: String): SipCall? {
        return try {
            // The id -1 asks pjsua2 for a new outgoing call.
            val call = SipCall(this, -1)
            val param = CallOpParam(true)
            if (accountId.isNotEmpty()) {
                val header = SipHeader()
                header.setHName("X-Account-Id")
                header.setHValue(accountId)
                param.txOption.headers.add(header)
            }
            // e.g. number 1002 at host pbx dials sip:1002@pbx.
            call.makeCall("sip:$number@${callRequest.getHost()}", param)
            call
        } catch (e: Exception) {
            Log.e(logTag, "makeCall failed", e)
            null
        }
    }

    override fun onRegState(prm: OnRegStateParam) {
        // An unregister is also answered with 200 but with expiration 0, so it counts as not
        // registered.
        registered = prm.code == pjsip_status_code.PJSIP_SC_OK && prm.expiration > 0
        service.onRegState(id, prm)
    }

    override fun onIncomingCall(prm: OnIncomingCallParam) {
        val call = SipCall(this, prm.callId)
        // Stored before the screen is told, so its refresh already finds the call.
        onCallStateChanged(call)
        service.getListener()?.onCallAdded(call.id, call.callInfo?.remoteNumber.orEmpty())
        service.startRinging()
        service.startActivity(Intent(service, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Keeps the call while it lives and drops it once disconnected; ringing stops when no call is
     * left incoming.
     */
    fun onCallStateChanged(call: SipCall) {
        val state = call.inviteState
        val ringing = synchronized(calls) {
            // Keyed by call id; a disconnected call is removed, any other state stores or replaces
            // it.
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) calls.remove(call.id) else calls[call.id] = call
            calls.values.any { it.inviteState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING }
        }
        if (!ringing) service.stopRinging()
        // Passes the state's ordinal, or -1 when the state is unknown.
        service.getListener()?.onCallStateChanged(state?.ordinal ?: -1)
    }
}
