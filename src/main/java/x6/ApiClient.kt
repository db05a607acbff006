package x6

import android.content.Context
import android.media.AudioManager

object ApiClient {
    @JvmStatic
    fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
