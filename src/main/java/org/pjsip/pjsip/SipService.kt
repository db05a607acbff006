/*
 * Runs a SIP softphone as an Android service on top of the pjsua2 library. It loads the native
 * library, builds and starts an Endpoint with paired IPv4 and IPv6 transports, registers a
 * SipAccount, and reports engine, registration, call and speaker changes to a CallListener. Work
 * arrives as intents through onStartCommand, from a network-change receiver, and from bound
 * clients through LocalBinder, and most of it is passed to the inherited execute. Registration
 * results come back through onRegState, which switches the account between the two transports on
 * failure and stops the service once retries run out. isPjsipStarted, registrationState,
 * retryCount and isRetrying are shared across these paths and are reset together when the engine
 * stops.
 */
package org.pjsip.pjsip

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import app.network.NetworkChangeReceiver
import app.network.NetworkInfo
import app.network.getNetworkType

import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.AudDevManager
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_type
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_state

import se.zalvanix.unified.AppApplication

import app.sip.AudioRouter
import app.sip.CallListener
import app.sip.CallsListener
import app.sip.CallRequest
import app.sip.SipAccount
import app.sip.SipActions
import app.sip.SipCall
import app.sip.SystemServices

class SipService : BackgroundService(), SipActions, CallsListener.Listener {

    private val logTag = SipActions.logPrefix + SipService::class.java.simpleName
    private val channelId = "softphone_channel_id"
    private val channelName = "Softphone"
    private val binder = LocalBinder()
    /**
     * Android vibration timing pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms.
     */
    private val vibratePattern = longArrayOf(0, 1000, 1000)
    private var callManager: CallsListener? = null
    private var audioManager: AudioManager? = null
    private var callHandler: AudioRouter? = null
    private var serviceListener: CallListener? = null
    private var accountData: CallRequest? = null
    private var account: SipAccount? = null
    private var ringtone: Ringtone? = null
    private var ringtoneUri: Uri? = null
    private var vibrator: Vibrator? = null
    private var endpoint: Endpoint? = null
    /**
     * Transport ids stay -1 until createTransport runs, or when no endpoint exists.
     */
    private var transportId = -1
    private var transportIdV6 = -1
    /**
     * Number of registration failures that still trigger a transport switch. It is restored to 2
     * on a successful registration and when the engine stops.
     */
    private var retryCount = 2
    /**
     * -1 means not registered or failed, 0 means registration pending, 1 means registered with a
     * positive expiration.
     */
    private var registrationState: Int = -1
    private var isRetrying = false
    private var isPjsipStarted = false
    private var networkInfo: NetworkInfo? = null
    /**
     * Reads the live library state and reports PJSUA_STATE_NULL when no endpoint has been created.
     */
    private val state get() = endpoint?.libGetState() ?: pjsua_state.PJSUA_STATE_NULL

    private val stateListener = object : NetworkChangeReceiver() {
        override fun onNetworkChanged(type: String) {
            // An empty type is ignored. Otherwise the engine is stopped only when the new type is
            // not "WIFI" and the previous type was "wifi". In every other case the account
            // re-registers, or the engine is started if it is not running yet.
            if (type.isNotEmpty()) {
                val prev = networkInfo?.getNetworkType()
                if (type == "WIFI" || prev != "wifi") {
                    if (isPjsipStarted) {
                        try {
                            account?.setRegistration(true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e(logTag, "startSip setRegistration failed")
                            registrationState = -1
                        }
                    } else startSip()
                } else execute { stopPjsip() }
            }
        }
    }

    private fun loadAccountData() {
        accountData = networkInfo?.getAccountData()
    }

    private fun loadNativeLibrary(): Boolean {
        var loadAttempt: Boolean
        try {
            System.loadLibrary("pjsua2")
            Log.i(logTag, "PJSIP pjsua2 loaded")
            loadAttempt = true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(logTag, "Error while loading PJSIP pjsua2 native library", e)
            loadAttempt = false
        }
        return loadAttempt
    }

    @SuppressLint("MissingPermission")
    private fun placeCall(intent: Intent?) {
        if (intent == null) return
        val number = intent.getStringExtra(SipActions.extraNumber).orEmpty()
        val accountId = intent.getStringExtra(SipActions.extraAccountId).orEmpty()
        // Extras that are missing become empty strings, so makeCall always receives non-null
        // arguments.
        val sipCall = account?.makeCall(number, accountId)
        if (sipCall != null) {
            serviceListener?.onCallAdded(sipCall.getId(), number)
            // Passing false keeps the notification from launching the activity, because
            // openCallActivity launches it directly on the next line.
            showCallNotification(sipCall, false)
            openCallActivity()
            if (callManager?.isAudioActive() == true) {
                callManager?.setActive(true)
            }
        }
    }

    private fun updateAccount() {
        account?. let {
            try {
                // On a retry the IPv6 transport is used and auto-retry is enabled. Otherwise the
                // IPv4 transport is used and auto-retry is disabled.
                it.getCallRequest()?.setTransportId(if (isRetrying) transportIdV6 else transportId)
                it.getCallRequest()?.setAutoRetry(isRetrying)
                it.modify(it.getCallRequest()?.getAccountConfig())
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "Modify Account Fail")
            }
        }
    }

    private fun initOnCreate() {
        // If pjsua2 cannot be loaded, none of the setup below runs and the service stops itself.
        if (loadNativeLibrary()) {
            createNotificationChannel()
            initCallManager()
            setCallHandler(AudioRouter(this, SystemServices.getAudioManager(this)))
            stateListener.register(this)
            audioManager = SystemServices.getAudioManager(this)
            networkInfo = NetworkInfo.create(this)
            try {
                ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
            } catch (e: SecurityException) {
                Log.e(logTag, " onCreate - loadNativeLibraries SecurityException: $e")
            }
            // Android 12 (S) and later obtain the vibrator through VibratorManager. Older versions
            // use the deprecated VIBRATOR_SERVICE lookup.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as? Vibrator
            }
            serviceListener = CallListener(this)
        } else stopSipService()
    }

    private fun stopPjsipOnDestroy() {
        stopPjsip()
    }

    private fun updateAccountConfig() {
        updateAccount()
    }

    private fun stopServiceOnRetryFailure() {
        stopSipService()
    }

    private fun handleIntentAction(intent: Intent?) {
        intent ?: return
        val action = intent.action ?: return
        // Actions that are not listed are ignored, as are a null intent or a null action.
        when (action) {
            SipActions.actionStartSip -> startSip(intent.getParcelableExtra(SipActions.extraCallRequest))

            SipActions.actionStop -> stopSipService()

            SipActions.actionNotifyState -> notifyAccountState()

            SipActions.actionRegister -> handleRegisterIntent(intent)

            SipActions.actionPlaceCall -> placeCall(intent)

            SipActions.actionToggleSpeaker -> toggleSpeaker()
        }
    }

    private fun removeAccount() {
        account?.let {
            try {
                it.delete()
                account = null
                Log.i(logTag, "Account removed")
                // After a successful delete, listeners are told the registration is gone (-1). A
                // failed delete keeps the account reference.
                serviceListener?.onRegistrationChanged(-1)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "Error while removing account ${e.message.toString()}")
            }
        }
    }

    private fun initCallManager() {
        if (callManager == null) callManager = CallsListener.create(this, this)
        callManager?.register()
        callManager?.startListening()
    }

    private fun openCallActivity() {
        val callIntent = Intent(this, CallActivity::class.java)
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(callIntent)
    }

    private fun showCallNotification(call: SipCall, openActivity: Boolean) {
        val callIntent = Intent(this, CallActivity::class.java)
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Android 12 and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added there.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(this, 0, callIntent, flag)
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Softphone")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setFullScreenIntent(pendingIntent, true)
            .build()
        // Promotes the service to the foreground with the call notification. The full-screen
        // intent can bring up CallActivity even when openActivity is false.
        startForeground(567431, notification)
        if (openActivity) startActivity(callIntent)
    }
    
    private fun startRingtone(ringCount: Int) {
        try {
            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(this, ringtoneUri)
                ringtone?.play()
            } else Log.e(logTag, " mRingToneUriStandard was null")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "Error startRingTone")
        }
    }

    private fun startSip(request: CallRequest? = null) {
        val prev = networkInfo?.getNetworkType()
        // The service stop is queued through execute, but startSip still continues below in the
        // same call.
        if (getNetworkType() != "WIFI" && prev == "wifi") execute { stopServiceOnError() }
        if (state == pjsua_state.PJSUA_STATE_CLOSING) return
        // Cached account data takes priority. A passed request is used only when nothing is
        // cached, and without a request the data is loaded from networkInfo.
        if (accountData == null) {
            if (request == null) loadAccountData()
            else accountData = request
        }
        if (accountData != null) {
            startPjsip()
            // The first start creates and registers the account. Later starts only refresh the
            // registration of the existing account.
            if (account == null) addAccount()
            else {
                try {
                    account?.setRegistration(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(logTag, "startSip setRegistration failed")
                    registrationState = -1
                }
            }
        } else stopSipService()
    }

    private fun stopServiceOnError() {
        stopSipService()
    }

    private fun startPjsip(): Boolean {
        // Returns false without side effects if the engine is already running.
        if (isPjsipStarted) return false
        return try {
            endpoint = Endpoint()
            endpoint?.libCreate()
            endpoint?.libRegisterThread(Thread.currentThread().name)
            // Posting to the main looper also registers the main thread with the library, so
            // pjsua2 calls made later from that thread are accepted.
            Handler(Looper.getMainLooper()).post { registerPjsipThread() }
            val epConfig = EpConfig()
            var androidVersion: Int
            try {
                val pInfo: PackageInfo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo = packageManager.getPackageInfo(packageName, 0)
                    // On P and later the long version code is truncated to Int. A missing package
                    // reports -1 in the user agent string.
                    androidVersion = pInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    pInfo = packageManager.getPackageInfo(packageName, 0)
                    @Suppress("DEPRECATION")
                    androidVersion = pInfo.versionCode
                }
            } catch (e: PackageManager.NameNotFoundException) {
                androidVersion = -1
                e.printStackTrace()
            }

            Log.i("PJSIPVERSION", endpoint?.libVersion()?.getFull().toString())
            epConfig.uaConfig.setUserAgent("[Android: $androidVersion] - [Pjsua2: ${endpoint?.libVersion()?.getFull()}] - [User: ${accountData?.getUsername()}]")
            epConfig.uaConfig.setThreadCnt(2)
            epConfig.medConfig.setHasIoqueue(true)
            // Media runs at 8000 Hz with echo cancellation and a 200 ms echo tail.
            epConfig.medConfig.setClockRate(8000)
            epConfig.medConfig.setQuality(4)
            epConfig.medConfig.setEcOptions(1)
            epConfig.medConfig.setEcTailLen(200)
            epConfig.medConfig.setThreadCnt(2)
            epConfig.logConfig.setConsoleLevel(10)
            epConfig.logConfig.setLevel(10)
            endpoint?.libInit(epConfig)
            // Transports are created after libInit and before libStart, which is the order pjsua2
            // expects.
            createTransport()
            endpoint?.libStart()
            Log.i(logTag, "PJSIP Started")
            serviceListener?.onEngineStateChanged(true)
            // The flag is set only after every step succeeds. Any exception leaves it false, so a
            // later startSip tries again.
            isPjsipStarted = true
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(logTag, "PJSIP Failed to START")
            isPjsipStarted = false
            false
        }
    }

    private fun registerPjsipThread() {
        try {
            endpoint?.libRegisterThread(Thread.currentThread().name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun vibrate(ringCount: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With ringCount 1 or less, repeat index 0 loops the pattern until stopRinging cancels
            // it. A higher count plays one 2-second cycle (-1 means no repeat). Amplitude -1 is
            // the platform default amplitude.
            vibrator?.vibrate(if (ringCount <= 1) {
                VibrationEffect.createWaveform(vibratePattern, intArrayOf(-1, -1, -1), 0)
            } else VibrationEffect.createWaveform(vibratePattern, -1))
        } else {
            @Suppress("DEPRECATION") vibrator?.vibrate(vibratePattern, if (ringCount <= 1) 0 else -1)
        }
    }

    private fun stopForegroundNotification() {
        stopForeground(true)
    }

    private fun stopPjsip() {
        if (!isPjsipStarted) return
        try {
            // The account is deleted before the library is destroyed.
            removeAccount()
            endpoint?.libDestroy()
            endpoint?.delete()
            Log.i(logTag, "PJSIP Stopped")
            isPjsipStarted = false
            serviceListener?.onEngineStateChanged(false)
            // Retry and registration state are reset so the next start begins with two retries on
            // the IPv4 transport.
            retryCount = 2
            registrationState = -1
            isRetrying = false
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "PJSIP Failed to STOP")
        }
    }

    fun notifyAccountState() {
        serviceListener?.onRegistrationChanged(this.registrationState)
    }

    private fun addAccount() {
        accountData?.let { data ->
            registrationState = 0
            // The first attempt always uses the IPv4 transport with auto-retry off. onRegState and
            // updateAccount switch transports later.
            data.setAutoRetry(false)
            data.setTransportId(transportId)
            account = SipAccount(this, data)
            try {
                account?.register()
                Log.i(logTag, "addAccount Account created")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(logTag, "addAccount FAIL")
                registrationState = -1
            }
            // Listeners are notified whether register succeeded (0) or threw (-1).
            serviceListener?.onRegistrationChanged(registrationState)
        } ?: run {
            registrationState = -1
            serviceListener?.onRegistrationChanged(registrationState)
            Log.e(logTag, "addAccount Account data null")
            stopSipService()
        }
    }

    private fun stopSipService() {
        stopSelf()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    private fun createTransport() {
        val transportConfig = TransportConfig()
        transportConfig.setQosType(pj_qos_type.PJ_QOS_TYPE_VOICE)
        // Defaults are port 5060 and TCP. Any transport string other than "tls" or "udp" falls
        // back to TCP.
        transportConfig.setPort((accountData?.getPort() ?: 5060).toLong())
        val transport = accountData?.getTransport() ?: "tcp"
        if (transport == "tls") {
            // Both an IPv4 and an IPv6 transport of the same kind are created from one config, and
            // the account switches between them on retries.
            transportId =
                endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig) ?: -1
            transportIdV6 =
                endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6, transportConfig) ?: -1
        } else if (transport == "udp") {
            transportId =
                endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig) ?: -1
            transportIdV6 =
                endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, transportConfig) ?: -1
        } else {
            transportId =
                endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig) ?: -1
            transportIdV6 =
                endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6, transportConfig) ?: -1
        }
    }

    /**
     * After a delay, stops the service if the app is in the background and the account is not registered.
     * */
    private fun scheduleRestart() {
        executeDelayed({ checkAccountRegistered() }, 5000)
    }

    private fun checkAccountRegistered() {
        // A null account never stops the service here, because only an explicit false from
        // isRegistered does.
        if (AppApplication.isBackgrounded()) if (account?.isRegistered() == false) stopSipService()
    }

    private fun handleRegisterIntent(intent: Intent?) {
        if (intent != null) {
            val isRetry = intent.getBooleanExtra(SipActions.extraRetry, false)
            // Only a register intent flagged as a retry schedules the delayed check. Other
            // register intents do nothing.
            if (isRetry) scheduleRestart()
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): SipService = this@SipService
    }

    /**
     * Returns -1 when the call manager has not been created.
     */
    fun getActiveCallId(): Int = callManager?.getCurrentCallId() ?: -1

    fun getListener() = serviceListener

    fun getCall(callId: Int): SipCall? = account?.getCallById(callId)
    
    fun getCalls(): List<SipCall>? = account?.getCalls()

    fun getCallHandler() = callHandler

    fun getAudDevManager(): AudDevManager? = endpoint?.audDevManager()

    fun isSpeakerOn(): Boolean  = audioManager?.isSpeakerphoneOn ?: false

    fun endCallAndStop() {
        // Teardown order: drop the foreground notification, stop audio routing, deactivate the
        // call manager, silence ringing, then schedule the delayed registration check.
        stopForegroundNotification()
        callHandler?.stop()
        callManager?.setActive(false)
        stopRinging()
        scheduleRestart()
    }

    fun answerCall(call: SipCall) {
        // Passing true also launches CallActivity along with the foreground notification.
        showCallNotification(call, true)
        if (callManager?.isAudioActive() == true) callManager?.setActive(true)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // Initialization is handed to execute instead of running inline in onCreate.
        execute { initOnCreate() }
    }

    override fun onDestroy() {
        // Engine shutdown is queued through execute, while the receiver and call manager are
        // released immediately.
        execute { stopPjsipOnDestroy() }
        stateListener.unregister(this)
        callManager?.release()
        super.onDestroy()
    }

    /**
     * @return START_NOT_STICKY
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is handled through execute. START_NOT_STICKY means the system does not
        // recreate the service with a null intent after killing it.
        execute { handleIntentAction(intent) }
        return Service.START_NOT_STICKY
    }

    fun onRegState(idUri: Int, stateCode: OnRegStateParam) {
        // Callbacks that arrive while the library is uninitialized or closing are ignored.
        if (state == pjsua_state.PJSUA_STATE_NULL || state == pjsua_state.PJSUA_STATE_CLOSING) return
        Log.i(logTag, "onRegState: \n idUri: $idUri \n stateCode: ${stateCode.getCode()}")
        Log.i(logTag, "onRegState: SIP STATE: ${state}")
        val expiration = stateCode.getExpiration()
        if (stateCode.getCode() != pjsip_status_code.PJSIP_SC_OK) {
            registrationState = -1
            // Retry registration on the other transport until the retries run out
            if (retryCount > 0) {
                // Trace from retryCount 2: the first failure switches to IPv6 (count 1), the
                // second switches back to IPv4 (count 0), and the third stops the service.
                retryCount--
                registrationState = 0
                isRetrying = !isRetrying
                execute({ updateAccountConfig() })
            } else execute({ stopServiceOnRetryFailure() })
        } else {
            retryCount = 2
            // An OK reply with zero expiration is an unregistration, so the state goes to -1
            // instead of 1.
            if (expiration > 0) {
                registrationState = 1
            } else {
                registrationState = -1
            }
        }
        // Listeners receive the final state on every path that passes the initial guard.
        notifyAccountState()
    }

    fun setCallHandler(router: AudioRouter?) {
        callHandler = router
    }

    override fun onCallState(state: Int) {
        serviceListener?.onCallStateChanged(state)
    }

    fun startRinging() {
        // Without an account the count is 0, and nothing rings or vibrates.
        val ringCount = account?.getRingCount() ?: 0
        if (ringCount > 0) {
            val mode = audioManager?.getRingerMode()
            if (mode != null && mode == AudioManager.RINGER_MODE_NORMAL) {
                // A device without the setting counts as not vibrating when ringing.
                val shouldVibrate = Settings.System.getInt(
                    contentResolver,
                    Settings.System.VIBRATE_WHEN_RINGING,
                    0
                ) == 1
                if (shouldVibrate) {
                    vibrate(ringCount)
                    // Vibration is on and ringCount is above 1, so only one vibration cycle runs
                    // and no ringtone plays. With ringCount 1 the vibration loops and the ringtone
                    // plays as well.
                    if (ringCount > 1) return
                    startRingtone(ringCount)
                } else if (ringCount <= 1) startRingtone(ringCount)
                else vibrate(ringCount)
            } else if (mode != null && mode == AudioManager.RINGER_MODE_VIBRATE || ringCount > 1) vibrate(ringCount)
        }
    }

    fun stopRinging() {
        // Cancelling the vibrator also ends the looping pattern started by vibrate. Ringtone stop
        // errors are swallowed.
        vibrator?.cancel()
        try {
            if (ringtone != null && ringtone?.isPlaying() == true) ringtone?.stop()
        } catch (_: Exception) {}
    }

    fun setActivity(activityRef: Activity) {
        callManager?.setActivity(activityRef)
    }

    fun toggleSpeaker() {
        // With no AudioManager, enable becomes false and the setters below do nothing.
        val enable = !(audioManager?.isSpeakerphoneOn ?: true)
        audioManager?.isSpeakerphoneOn = enable
        // Speaker on uses MODE_NORMAL. Speaker off returns to MODE_IN_COMMUNICATION.
        audioManager?.mode = if (enable) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
        serviceListener?.onSpeakerChanged(audioManager?.isSpeakerphoneOn == true)
        // When the speaker is turned off and Bluetooth is connected, the call manager is
        // reactivated so audio can route there.
        if (!enable) if (callManager?.isBluetoothConnected() == true) callManager?.setActive(true)
    }
}
