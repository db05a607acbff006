package app.sip

import android.content.Context
import android.os.Handler

/**
 * Hands the service's events, on the main thread, to the screen that shows them, if one is set.
 * Registration states: 0 registering, 1 registered, -1 not registered.
 */
class CallListener(context: Context) {

    interface Screen {
        fun onCallAdded(callId: Int, number: String)
        fun onRegistrationChanged(state: Int)
        fun onEngineStateChanged(started: Boolean)
        fun onCallStateChanged(state: Int)
        fun onSpeakerChanged(speakerOn: Boolean)
    }

    /**
     * Posts to the main looper, so Screen methods run on the main thread whatever thread reports
     * the event.
     */
    private val handler = Handler(context.mainLooper)

    @Volatile
    var screen: Screen? = null

    fun onCallAdded(callId: Int, number: String) {
        // The screen is read when the post runs, not when posted, so a screen cleared in between
        // receives nothing.
        handler.post { screen?.onCallAdded(callId, number) }
    }

    fun onRegistrationChanged(state: Int) {
        handler.post { screen?.onRegistrationChanged(state) }
    }

    fun onEngineStateChanged(started: Boolean) {
        handler.post { screen?.onEngineStateChanged(started) }
    }

    fun onCallStateChanged(state: Int) {
        handler.post { screen?.onCallStateChanged(state) }
    }

    fun onSpeakerChanged(speakerOn: Boolean) {
        handler.post { screen?.onSpeakerChanged(speakerOn) }
    }
}
