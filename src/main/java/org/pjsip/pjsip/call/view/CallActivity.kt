/*
 * Binds to SipService and, once bound, becomes the listener's screen, so that SIP events redraw
 * the list from the service's calls. The PBX side reaches this screen in two ways. The API
 * managers report through the ClientCallback methods, and the events socket reports through
 * ChannelEventListener. Both replace or edit pbxCalls, users and queues on the UI thread.
 * refreshCalls copies the hold, recording and transfer flags of each PBX call onto the SIP call
 * with the same line index. Most buttons act on currentCall and address the PBX by its localId.
 * The token check has to finish before the socket connects or the lists are fetched.
 */
package org.pjsip.pjsip.call.view

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.Lifecycle
import app.api.ApiHelper
import app.api.CallsApiManager
import app.api.ChannelEventListener
import app.api.ClientCallback
import app.api.ContactApiManager
import app.api.QueuesApiManager
import app.api.WebSocketManager
import app.pbx.CallInfo
import app.pbx.Contact
import app.pbx.Queue
import app.pbx.User
import app.pjsip.adapters.CallsAdapter
import app.pjsip.adapters.DialPadFragment
import app.pjsip.adapters.TransferDialPadFragment
import app.pjsip.adapters.TransferDialogFragment
import app.pjsip.adapters.TransferQueuesFragment
import app.pjsip.adapters.TransferUsersFragment
import app.sip.CallListener
import app.sip.SipCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsip.SipService
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import se.zalvanix.communicativ.R

/**
 * The call screen: the SIP calls of SipService, joined to the PBX's calls by line index, with
 * answer, hang up, hold, record, speaker, dial pad and transfer.
 */
class CallActivity : AppCompatActivity(), ClientCallback, ChannelEventListener, CallListener.Screen {

    /**
     * Null until onServiceConnected, and again after a lost connection. Each use checks it, so the
     * buttons do nothing before the bind completes.
     */
    private var service: SipService? = null
    private lateinit var callsAdapter: CallsAdapter
    private lateinit var callsApiManager: CallsApiManager
    private lateinit var contactApiManager: ContactApiManager
    private lateinit var queuesApiManager: QueuesApiManager
    private lateinit var webSocketManager: WebSocketManager
    private lateinit var statusText: TextView
    private lateinit var speakerButton: Button
    private lateinit var attendedLayout: View
    /**
     * The PBX's calls from the latest onCalls or onCallsUpdated.
     */
    private var pbxCalls: List<CallInfo> = emptyList()
    /**
     * Kept so that transfer pages built later, including those made by the fragment factory, start
     * with the latest list. Live events edit its entries in place.
     */
    private var users: List<User> = emptyList()
    private var queues: List<Queue> = emptyList()
    /**
     * The pages built most recently, so that list results and events reach them. They are set each
     * time a page is built.
     */
    private var usersFragment: TransferUsersFragment? = null
    private var queuesFragment: TransferQueuesFragment? = null
    /**
     * -1 until a row is tapped. A tapped id whose call has ended falls back to the first call.
     */
    private var selectedCallId = -1
    /**
     * Set on the UI thread once the token check passes. onStart connects the socket only after
     * that.
     */
    private var tokenChecked = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Assumes the binder is the service's LocalBinder; any other binder type throws here.
            val sipService = (binder as SipService.LocalBinder).getService()
            service = sipService
            sipService.setActivity(this@CallActivity)
            // The service sets up its listener on its own thread; this runs after that.
            sipService.execute { runOnUiThread { sipService.getListener()?.screen = this@CallActivity; refreshCalls(); sipService.notifyAccountState() } }
        }

        // Runs only when the connection is lost. unbindService in onDestroy does not trigger it.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dial pad and the transfer pages take this screen in their constructors, so when the
        // system recreates them (rotation, process restore) they are built here, not by class name.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = when (className) {
                DialPadFragment::class.java.name -> DialPadFragment(this@CallActivity)
                TransferDialPadFragment::class.java.name -> TransferDialPadFragment(this@CallActivity)
                // On a restore, users is still the empty starting list at this point. The page
                // starts empty and fills when onUsers arrives.
                TransferUsersFragment::class.java.name -> TransferUsersFragment(users, this@CallActivity).also { usersFragment = it }
                TransferQueuesFragment::class.java.name -> TransferQueuesFragment(queues, this@CallActivity).also { queuesFragment = it }
                TransferDialogFragment::class.java.name -> transferDialog()
                else -> super.instantiate(classLoader, className)
            }
        }
        // Restored fragments are rebuilt inside super.onCreate, so the factory has to be set
        // before this call.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity)
        // The token and settings come from the Flutter preferences file, which ApiHelper and the
        // socket read too.
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val apiHelper = ApiHelper.create(this, "api.service.example", prefs)
        callsApiManager = CallsApiManager(this, apiHelper)
        contactApiManager = ContactApiManager(this, apiHelper)
        queuesApiManager = QueuesApiManager(this, apiHelper)
        // The !! throws if obtain gives null, which ends the screen's creation.
        webSocketManager = WebSocketManager.obtain(prefs)!!
        // Socket events arrive at the ChannelEventListener methods below.
        webSocketManager.setEventListener(this)

        callsAdapter = CallsAdapter(this)
        val listView = findViewById<ListView>(R.id.call_list_view)
        listView.adapter = callsAdapter
        // Stores the SIP call id rather than the row, so the selection follows the call when rows
        // shift.
        listView.setOnItemClickListener { _, _, position, _ -> selectedCallId = callsAdapter.getItem(position).id }
        statusText = findViewById(R.id.call_status_text)
        speakerButton = findViewById(R.id.call_speaker_button)
        attendedLayout = findViewById(R.id.call_attended_layout)

        findViewById<Button>(R.id.call_answer_button).setOnClickListener { answer() }
        findViewById<Button>(R.id.call_hangup_button).setOnClickListener { hangUp() }
        findViewById<Button>(R.id.call_hold_button).setOnClickListener { toggleHold() }
        findViewById<Button>(R.id.call_record_button).setOnClickListener { toggleRecording() }
        // The button's label changes only in onSpeakerChanged.
        speakerButton.setOnClickListener { service?.toggleSpeaker() }
        findViewById<Button>(R.id.call_dialpad_button).setOnClickListener {
            // Each tap shows a new dial pad that has this screen as its callback.
            DialPadFragment(this).show(supportFragmentManager, "dialpad")
        }
        findViewById<Button>(R.id.call_transfer_button).setOnClickListener { showTransfer() }
        // Both buttons end an attended transfer. Their layout is shown only after
        // onAttendedTransfer succeeds.
        findViewById<Button>(R.id.call_transfer_confirm_button).setOnClickListener { finishAttended(true) }
        findViewById<Button>(R.id.call_transfer_cancel_button).setOnClickListener { finishAttended(false) }

        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback comes
        // later, not during this call.
        bindService(Intent(this, SipService::class.java), connection, Context.BIND_AUTO_CREATE)
        // The list requests and the events socket carry the stored token as it is, so a valid one
        // is made sure of first.
        GlobalScope.launch(Dispatchers.IO) {
            // If isConnected is false, nothing is fetched and tokenChecked stays false, so the
            // socket never connects while this screen lives.
            if (apiHelper.isConnected()) {
                // onStart reads tokenChecked on the UI thread. If the screen has already started,
                // onStart has already passed, so the connect happens here; otherwise onStart does
                // it.
                runOnUiThread {
                    tokenChecked = true
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) webSocketManager.connect()
                }
                // The results come back through the ClientCallback methods below.
                callsApiManager.getCalls()
                contactApiManager.fetchUsers()
                queuesApiManager.fetchQueues()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Covers each return to the foreground after the token check.
        if (tokenChecked) webSocketManager.connect()
    }

    override fun onStop() {
        // Paired with onStart, so socket events arrive only while the screen is visible.
        webSocketManager.disconnect()
        super.onStop()
    }

    override fun onDestroy() {
        // Events already posted read screen when they run. Clearing it before unbinding makes them
        // find null and do nothing.
        service?.getListener()?.screen = null
        unbindService(connection)
        super.onDestroy()
    }

    /**
     * The call that the buttons act on: the tapped one while it lives, else the first.
     */
    private fun currentCall(): SipCall? {
        // For example, with calls 3 and 5 and selectedCallId 5 this gives 5; once call 5 ends it
        // gives 3.
        val calls = service?.getCalls().orEmpty()
        return calls.firstOrNull { it.id == selectedCallId } ?: calls.firstOrNull()
    }

    /**
     * The PBX's call whose line index is the SIP call's id.
     */
    private fun pbxCallOf(call: SipCall?): CallInfo? = call?.let { pbxCalls.firstOrNull { pbx -> pbx.lineIndex == it.id } }

    /**
     * Empty when there is no SIP call or no PBX call with its line index.
     */
    private fun currentChannel(): String = pbxCallOf(currentCall())?.localId.orEmpty()

    private fun refreshCalls() {
        val calls = service?.getCalls().orEmpty()
        for (call in calls) {
            val pbxCall = pbxCallOf(call)
            // A SIP call with no matching PBX call gets all three flags set to false.
            call.isOnHold = pbxCall?.isOnHold == true
            call.isRecording = pbxCall?.isRecorded == true
            // isRinging takes the PBX's transferred flag.
            call.isRinging = pbxCall?.isTransferred == true
        }
        // Run after every SIP or PBX change, so the rows always reflect the latest of both.
        callsAdapter.updateCalls(calls)
    }

    private fun answer() {
        val sipService = service ?: return
        val calls = sipService.getCalls().orEmpty()
        // Uses the tapped call only while it is still incoming, and otherwise the first incoming
        // call. With none, nothing happens. For example, if the tapped call 3 is confirmed and
        // call 5 is incoming, call 5 is answered.
        val call = calls.firstOrNull { it.id == selectedCallId && it.inviteState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING }
            ?: calls.firstOrNull { it.inviteState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING } ?: return
        val param = CallOpParam(true)
        // A 200 OK status is what answers the call.
        param.statusCode = pjsip_status_code.PJSIP_SC_OK
        call.answer(param)
        sipService.answerCall(call)
    }

    private fun hangUp() {
        val sipService = service ?: return
        // With no current call the hangup is skipped, but the check below still runs.
        currentCall()?.hangup(CallOpParam(true))
        // The service stops and the screen closes only when the service lists no call.
        if (sipService.getCalls().isNullOrEmpty()) {
            sipService.endCallAndStop()
            finish()
        }
    }

    private fun toggleHold() {
        // Nothing is sent unless the current SIP call has a matching PBX call.
        val pbxCall = pbxCallOf(currentCall()) ?: return
        GlobalScope.launch(Dispatchers.Main) {
            // Asks for the opposite of the PBX's current hold flag. On success the calls are
            // fetched again, and refreshCalls copies the new flag.
            if (callsApiManager.toggleHold(!pbxCall.isOnHold, pbxCall.localId)) callsApiManager.getCalls()
        }
    }

    private fun toggleRecording() {
        val pbxCall = pbxCallOf(currentCall()) ?: return
        GlobalScope.launch(Dispatchers.Main) {
            // A recorded call is stopped by its recording id, and an unrecorded one is started by
            // its localId.
            val done = if (pbxCall.isRecorded) callsApiManager.stopRecording(pbxCall.recordingId)
            else callsApiManager.startRecording(pbxCall.localId)
            if (done) callsApiManager.getCalls()
        }
    }

    private fun showTransfer() {
        // Each show builds fresh pages through transferDialog and points the page fields at them.
        transferDialog().show(supportFragmentManager, "transfer")
    }

    // On a restore the dialog is built first; the pages that the system restores into it are
    // built after, so the fields end on those.
    private fun transferDialog() = TransferDialogFragment(listOf(
        TransferUsersFragment(users, this).also { usersFragment = it },
        TransferQueuesFragment(queues, this).also { queuesFragment = it },
        TransferDialPadFragment(this)))

    private fun finishAttended(confirm: Boolean) {
        // The channel is read on the UI thread before launching, so the request goes to the call
        // that was current at the tap.
        val channel = currentChannel()
        GlobalScope.launch(Dispatchers.Main) {
            // The confirm and cancel buttons are hidden only when the PBX accepts the request.
            if (callsApiManager.attendedTransfer(confirm, channel)) attendedLayout.visibility = View.GONE
        }
    }

    // ClientCallback: the fragments and adapters, and the managers' results.

    override fun onDigit(digit: String) {
        val channel = currentChannel()
        // Runs on the IO dispatcher, and its result is ignored.
        GlobalScope.launch(Dispatchers.IO) { callsApiManager.sendDigit(channel, digit) }
    }

    override fun onTransfer(number: String) {
        val channel = currentChannel()
        // The first argument is false here and true in onAttendedTransfer. The result is ignored
        // here.
        GlobalScope.launch(Dispatchers.Main) { callsApiManager.transferCallDirect(false, channel, number) }
    }

    override fun onAttendedTransfer(number: String) {
        val channel = currentChannel()
        GlobalScope.launch(Dispatchers.Main) {
            // Only a successful start shows the confirm and cancel buttons.
            if (callsApiManager.transferCallDirect(true, channel, number)) attendedLayout.visibility = View.VISIBLE
        }
    }

    override fun onWaitOnUser(userId: String) {
        val channel = currentChannel()
        // Asks the PBX to hold the current call for the given user.
        GlobalScope.launch(Dispatchers.Main) { callsApiManager.putCallOnWait(channel, userId) }
    }

    override fun onCalls(calls: List<CallInfo>) {
        // Results can arrive off the main thread, so the state and views change only on the UI
        // thread.
        runOnUiThread {
            pbxCalls = calls
            refreshCalls()
        }
    }

    /**
     * Contacts are not used by this screen.
     */
    override fun onContacts(contacts: List<Contact>) {
    }

    override fun onUsers(users: List<User>) {
        runOnUiThread {
            // Stored first, so pages built later start with the new list, and then passed to the
            // page being shown.
            this.users = users
            usersFragment?.updateUsers(users)
        }
    }

    override fun onQueues(queues: List<Queue>) {
        runOnUiThread {
            this.queues = queues
            queuesFragment?.updateQueues(queues)
        }
    }

    // ChannelEventListener: the PBX's live events.

    override fun onCallsUpdated(calls: List<CallInfo>) = onCalls(calls)

    override fun onQueueUpdated(queue: Queue) {
        runOnUiThread {
            // Only a queue already in the list changes; an unknown queueId is ignored. The Queue
            // object shared with the page is edited in place before the page is told.
            queues.firstOrNull { it.queueId == queue.queueId }?.let {
                it.memberAvailable = queue.memberAvailable
                it.memberTotal = queue.memberTotal
                queuesFragment?.updateQueues(queues)
            }
        }
    }

    override fun onUserStatusChanged(userId: String, status: String) {
        runOnUiThread {
            // Only a known user changes, and its object is edited in place and shared with the
            // users page. An unknown userId is ignored.
            users.firstOrNull { it.userId == userId }?.let {
                it.status = status
                usersFragment?.updateUsers(users)
            }
        }
    }

    // CallListener.Screen: the service's events.

    override fun onCallAdded(callId: Int, number: String) = refreshCalls()

    override fun onRegistrationChanged(state: Int) {
        // Any state other than 1 or 0 shows as not registered.
        statusText.text = when (state) {
            1 -> "Registered"
            0 -> "Registering"
            else -> "Not registered"
        }
    }

    /**
     * The flag is not used; the list is simply redrawn from the service's current calls.
     */
    override fun onEngineStateChanged(started: Boolean) = refreshCalls()

    /**
     * The state value is not used; any change redraws the list.
     */
    override fun onCallStateChanged(state: Int) = refreshCalls()

    override fun onSpeakerChanged(speakerOn: Boolean) {
        // The label follows the speaker state that the service reports.
        speakerButton.text = if (speakerOn) "Speaker on" else "Speaker off"
    }
}
