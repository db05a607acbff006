/*
 * Constant strings shared by the service and its callers: a log tag prefix, the action names set
 * on service intents, and the keys of their extras.
 */
package app.sip

/**
 * The intents that SipService acts on, and their extras.
 */
interface SipActions {
    companion object {
        const val logPrefix = "PjsipAndroid "

        const val actionStartSip = "app.sip.action.START_SIP"
        const val actionStop = "app.sip.action.STOP"
        const val actionNotifyState = "app.sip.action.NOTIFY_STATE"
        const val actionRegister = "app.sip.action.REGISTER"
        const val actionPlaceCall = "app.sip.action.PLACE_CALL"
        const val actionToggleSpeaker = "app.sip.action.TOGGLE_SPEAKER"

        /**
         * Under this key SipServiceLauncher puts a Parcelable CallRequest.
         */
        const val extraCallRequest = "callRequest"
        const val extraNumber = "number"
        const val extraAccountId = "accountId"
        const val extraRetry = "retry"
    }
}
