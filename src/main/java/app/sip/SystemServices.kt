/*
 * Gets the platform audio manager for a context, callable statically from Java.
 */
package app.sip

import android.content.Context
import android.media.AudioManager

object SystemServices {
    @JvmStatic
    fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
