package app.sip

import android.content.Context
import android.media.AudioManager

/**
 * Routes call audio; stop hands the audio back to the phone's normal use once the calls end.
 */
class AudioRouter(context: Context, private val audioManager: AudioManager) {
    /**
     * Leaves the speaker off for the phone's next use.
     */
    fun stop() {
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}
