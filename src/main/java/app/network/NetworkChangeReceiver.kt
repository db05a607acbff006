/*
 * Base broadcast receiver that reports connectivity changes to a subclass as a network label. A
 * caller registers it with register, which listens for the connectivity-change action; onReceive
 * then classifies the active network and passes the label to onNetworkChanged, and unregister
 * stops delivery. The registered flag pairs these calls so repeated register or unregister calls
 * do nothing.
 */
package app.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

abstract class NetworkChangeReceiver : BroadcastReceiver() {

    /**
     * True while the receiver is registered with a context; guards against double registration and
     * against unregistering a receiver that is not registered.
     */
    private var registered = false
    private val action = "android.net.conn.CONNECTIVITY_CHANGE"

    /**
     * Same mapping as Context.getNetworkType: "WIFI", "CELL", "ETHERNET", or an empty string when
     * nothing matches.
     */
    private fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return when {
            isAndroid6OrLater() -> {
                val nw = cm.activeNetwork ?: return ""
                val actNw = cm.getNetworkCapabilities(nw) ?: return ""

                when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                    else -> ""
                }
            }
            else -> {
                val info = cm.activeNetworkInfo ?: return ""

                when {
                    info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
                    info.type == ConnectivityManager.TYPE_MOBILE -> "CELL"
                    info.type == ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
                    else -> ""
                }
            }
        }
    }

    abstract fun onNetworkChanged(type: String)

    fun register(context: Context) {
        if (!registered) {
            // Set before registering and reset if registerReceiver throws, so a failed attempt can
            // be retried.
            registered = true
            try {
                val filter = IntentFilter()
                filter.addAction(action)
                context.registerReceiver(this, filter)
            } catch (e: Exception) {
                Log.e("NetworkChangeReceiver", "error NetworkChangeReceiver unregister receiver ${e.message}")
                registered = false
            }
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            try {
                context.unregisterReceiver(this)
                // Cleared only after a successful unregister; if it throws, the flag stays true.
                registered = false
            } catch (e: Exception) {
                Log.e("NetworkChangeReceiver", "error NetworkChangeReceiver unregister receiver ${e.message}")
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context?, intent: Intent?) {
        // The sticky broadcast replayed at registration is skipped, so onNetworkChanged fires only
        // for changes after register, not for the state current at that moment.
        if (intent != null && context != null && !isInitialStickyBroadcast) {
            if (intent.action == action) {
                val type = getNetworkType(context)

                onNetworkChanged(type)
            }
        }
    }
}
