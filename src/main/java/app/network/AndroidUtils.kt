/*
 * Small stateless Android helpers: a label for the active network, a string-resource lookup by
 * name, runtime permission checks, API-level tests and a whitespace stripper. The network and
 * permission helpers branch on the API-level tests defined here, so each uses the platform call
 * available on the running release.
 */
package app.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.core.content.ContextCompat

/**
 * Returns "WIFI", "CELL" or "ETHERNET", or an empty string when there is no active network, no
 * capabilities for it, or another transport. Transports are tested in that order, so a network
 * reporting both Wi-Fi and cellular yields "WIFI".
 */
fun Context.getNetworkType(): String {
    val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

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
            // Below Android 6 the older activeNetworkInfo type is used instead of transport
            // capabilities.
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

/**
 * getIdentifier returns 0 when no string resource has that name in this package, so an unknown
 * name such as "missing_key" gives an empty string rather than an exception.
 */
fun getStringResource(context: Context, resName: String): String {
    val identifier = context.resources.getIdentifier(resName, "string", context.packageName)

    return if (identifier == 0) {
        ""
    } else {
        context.getString(identifier)
    }
}

/**
 * Either fine or coarse location counts as granted.
 */
fun Context.hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

// From Android 10 on, background location needs its own permission besides a foreground one.
fun Context.hasBackgroundLocationPermission(): Boolean =
    when {
        // On Android 11 and later, fine or coarse location plus background location is required.
        isAndroid11OrLater() -> {
            (
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        // On Android 10, only fine location, together with background location, is accepted.
        isAndroid10OrLater() -> {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        else -> {
            // Before Android 10 there is no separate background grant, so fine location alone
            // decides.
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

fun Context.hasRecordAudioPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

fun isAndroid10OrLater() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q

fun isAndroid11OrLater() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R

/**
 * Matches Android 9 only, not later releases.
 */
fun isAndroid9() = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P

fun alwaysTrue() = true

fun isAndroid6OrLater() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M

fun isAndroid8OrLater() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O

/**
 * Removes every whitespace character, so "a b\tc" becomes "abc".
 */
fun String.removeWhitespace(): String = replace("\\s".toRegex(), "")
