package app.network

import android.content.Context
import app.sip.CallRequest

/**
 * The softphone account that the Flutter side stores, and the network seen last.
 */
class NetworkInfo private constructor(private val context: Context) {
    /**
     * Same file the Flutter shared_preferences plugin writes, where every key carries the
     * "flutter." prefix.
     */
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Seeded at construction, so the first getNetworkType call returns the network seen when this
     * object was made.
     */
    private var lastType = context.getNetworkType().lowercase()

    /**
     * The network seen at the previous call ("wifi", "cell", "ethernet" or "" for none); the current
     * one is kept for the next call.
     */
    fun getNetworkType(): String {
        val last = lastType
        lastType = context.getNetworkType().lowercase()
        return last
    }

    /**
     * Null while no user name or host is stored.
     */
    fun getAccountData(): CallRequest? {
        val username = prefs.getString("flutter.sip_username", null).orEmpty()
        val host = prefs.getString("flutter.sip_host", null).orEmpty()
        if (username.isBlank() || host.isBlank()) return null
        return CallRequest(
            username,
            prefs.getString("flutter.sip_password", null).orEmpty(),
            host,
            prefs.getLong("flutter.sip_port", 5060L).toInt(),
            prefs.getString("flutter.sip_transport", null) ?: "tcp"
        )
    }

    companion object {
        fun create(context: Context) = NetworkInfo(context)
    }
}
