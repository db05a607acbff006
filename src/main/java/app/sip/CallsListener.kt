package app.sip

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Watches what around a SIP call the service asks about: the phone's own call state (passed to the
 * listener), a Bluetooth headset, and the audio route to it.
 */
class CallsListener private constructor(context: Context, private val listener: Listener) {

    interface Listener {
        fun onCallState(state: Int)
    }

    private val audioManager = SystemServices.getAudioManager(context)
    /**
     * Null when the device has no telephony service; the listen calls are then skipped.
     */
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    private var registered = false
    private var listening = false
    private var bluetoothConnected = false

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            listener.onCallState(state)
        }
    }

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = updateBluetooth()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = updateBluetooth()
    }

    private fun updateBluetooth() {
        // Only SCO outputs count, the headset profile a call uses.
        bluetoothConnected = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
    }

    /**
     * Follows Bluetooth headsets coming and going.
     */
    fun register() {
        // The flag keeps the callback from being registered twice.
        if (registered) return
        // Read now so isBluetoothConnected is correct as soon as register returns.
        updateBluetooth()
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        registered = true
    }

    /**
     * Passes the phone's own call state on; without the permission for it nothing is passed.
     */
    @Suppress("DEPRECATION")
    fun startListening() {
        if (listening) return
        try {
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            // Set only once listen succeeds, so a refused attempt can be repeated and release does
            // not unregister it.
            listening = true
        } catch (e: SecurityException) {
            Log.e("CallsListener", "no call state: ${e.message}")
        }
    }

    fun isBluetoothConnected(): Boolean = bluetoothConnected

    /**
     * The call audio belongs on a Bluetooth headset: one is connected and the speaker is off.
     */
    fun isAudioActive(): Boolean = isBluetoothConnected() && !audioManager.isSpeakerphoneOn

    @Suppress("DEPRECATION")
    fun setActive(active: Boolean) {
        if (active) {
            // The mode is set to communication before SCO is started.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else {
            // Leaves the audio mode as it is; AudioRouter.stop sets it back to normal.
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
    }

    /**
     * No SIP call is known here; the service keeps its calls in the account.
     */
    fun getCurrentCallId(): Int = -1

    /**
     * The call screen's volume keys set the call volume.
     */
    fun setActivity(activity: Activity) {
        activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
    }

    @Suppress("DEPRECATION")
    fun release() {
        if (listening) telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (registered) audioManager.unregisterAudioDeviceCallback(deviceCallback)
        // Both flags are cleared, so register and startListening work again after a release.
        registered = false
        listening = false
    }

    companion object {
        fun create(context: Context, listener: Listener) = CallsListener(context, listener)
    }
}
