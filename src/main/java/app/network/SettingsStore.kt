/*
 * Reads the softphone flag from the Flutter preferences file; each getInstance call builds a new
 * store, and an absent key reads as false.
 */
package app.network

import android.content.Context

/**
 * The softphone setting that the Flutter side stores.
 */
class SettingsStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun isEnabled() = prefs.getBoolean("flutter.softphone_enabled", false)

    companion object {
        fun getInstance(context: Context) = SettingsStore(context)
    }
}
