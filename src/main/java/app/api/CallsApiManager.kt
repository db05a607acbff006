/*
 * Exposes ApiHelper's call actions to coroutine callers. It rejects empty ids or numbers with
 * false before any request and runs the blocking ApiHelper calls on Dispatchers.IO. getCalls is
 * fire-and-forget and reports its result through the ClientCallback instead of a return value.
 * sendDigit is neither suspending nor dispatched.
 */
package app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallsApiManager (private val listener: ClientCallback, private val mApiHelper: ApiHelper) {

    /**
     * confirm=true completes the attended transfer, and false cancels it; an empty id returns
     * false without contacting the server.
     */
    suspend fun attendedTransfer(confirm: Boolean, id: String): Boolean =
        withContext(Dispatchers.IO) {
            if (id.isEmpty()) return@withContext false
            return@withContext if (confirm) {
                mApiHelper.transferCallAttendedConfirm(id)
            } else {
                mApiHelper.transferCallAttendedCancel(id)
            }
        }

    /**
     * Runs the token check and the POST on the caller's thread, and silently does nothing when
     * either argument is empty.
     */
    fun sendDigit(channelId: String, digit: String) {
        if (channelId.isNotEmpty() && digit.isNotEmpty()) mApiHelper.sendDigit(channelId, digit)
    }

    /**
     * The coroutine runs in GlobalScope, so it is not cancelled with any caller. onCalls is
     * invoked on an IO worker thread and receives an empty list when the request fails.
     */
    fun getCalls() {
        GlobalScope.launch(Dispatchers.IO) {
            val calls = mApiHelper.getCalls()
            listener.onCalls(calls)
        }
    }

    /**
     * Both the call id and the user id must be non-empty, or false is returned without a request.
     */
    suspend fun putCallOnWait(callId: String, userId: String): Boolean =
        withContext(Dispatchers.IO) {
            if (callId.isNotEmpty() && userId.isNotEmpty())
                mApiHelper.putCallWaitOnUser(callId, userId)
            else false
        }

    suspend fun startRecording(id: String): Boolean =
        withContext(Dispatchers.IO) {
            return@withContext if (id.isEmpty()) false
            else mApiHelper.startRecording(id)
        }

    suspend fun stopRecording(recordingId: String): Boolean =
        withContext(Dispatchers.IO) {
            return@withContext if (recordingId.isEmpty()) false
            else mApiHelper.stopRecording(recordingId)
        }

    suspend fun toggleHold(toHold: Boolean, id: String): Boolean =
        withContext(Dispatchers.IO) {
            return@withContext if (id.isEmpty()) false
            else mApiHelper.toggleHold(toHold, id)
        }

    /**
     * An empty id or number returns false without a request. toUser is passed through to choose
     * the transfer path.
     */
    suspend fun transferCallDirect(toUser: Boolean, id: String, number: String): Boolean =
        withContext(Dispatchers.IO) {
            if (id.isNotEmpty() && number.isNotEmpty())
                mApiHelper.transferCall(toUser, id, number)
            else false
        }
}
