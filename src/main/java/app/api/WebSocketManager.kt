/*
 * Keeps a single websocket to the events host and routes its pushed events to a
 * ChannelEventListener. connect opens the socket and sends an authenticate frame carrying the
 * stored bearer token. It then keeps only frames that start with "a[" and dispatches queue,
 * usercalls and userstatus events to the listener. The socket field is shared by connect,
 * disconnect and the close and end callbacks, and a null socket means a later connect may open a
 * new one. Events arriving before setEventListener is called are parsed and then dropped.
 */
package app.api

import android.content.SharedPreferences
import android.util.Log
import app.pbx.CallInfo
import app.pbx.Queue
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebSocketManager(private val preferences: SharedPreferences) {
    private val tag = WebSocketManager::class.java.simpleName
    private val host: String
    private val serverId: String
    private val sessionId: String
    private var url: String
    private var socket: WebSocket? = null
    private val lock = ReentrantLock()
    private var eventListener: ChannelEventListener? = null

    init {
        host = HOST_URL
        // randomDigits gives three digits and randomId gives eight characters, so the URL has the
        // shape host/042/k3x_9a0b/websocket.
        serverId = randomDigits()
        sessionId = randomId()

        url = "$host/$serverId/$sessionId/websocket"
    }

    fun setEventListener(eventListener: ChannelEventListener) {
        this.eventListener = eventListener
    }

    fun connect() {
        // A socket is only stored after the authenticate frame is sent, so a connect still in
        // progress does not block a second call here; the later socket closes itself below.
        if (socket != null) return

        try {
            // tryLock does not wait: if another thread holds the lock, this call returns without
            // connecting.
            if (lock.tryLock()) {
                AsyncHttpClient.getDefaultInstance().websocket(url, arrayOf<String>(), lambda@ { ex, webSocket ->
                    if (ex != null) {
                        Log.e(tag, "WebSocket connect error: ${ex.printStackTrace()}")
                        return@lambda
                    }
                    if (socket != null) {
                        webSocket.close()
                        return@lambda
                    }
                    try {
                        // The frame is the event array serialised as a string inside an outer
                        // array, the same nesting processApiEvent unwraps:
                        // ["[\"authenticate\",{\"authorization\":\"Bearer …\"}]"].
                        val outerArray = JSONArray()
                        outerArray.put("authenticate")
                        val innerObject = JSONObject()
                        innerObject.put("authorization", "Bearer " + preferences.getString("flutter.auth_token_key", ""))
                        outerArray.put(innerObject)
                        val arr = JSONArray()
                        arr.put(outerArray.toString())
                        webSocket.send(arr.toString())
                        // socket is set only after send returns, so a JSONException leaves it null
                        // and a later connect can try again.
                        socket = webSocket
                    } catch (e: JSONException) {
                        Log.e(tag, "EXEPTION: ${e.printStackTrace()}")
                        webSocket.close()
                        return@lambda
                    }
                    // Both the close and end callbacks clear socket, which lets the next connect
                    // open a fresh connection.
                    webSocket.setClosedCallback { e: Exception? ->
                        Log.e(tag, "WebSocket CLOSED ${e?.printStackTrace()}")
                        socket?.close()
                        socket = null
                    }
                    socket?.setEndCallback { e: Exception? ->
                        Log.e(tag, "WebSocket ENDED ${e?.printStackTrace()}")
                        socket?.close()
                        socket = null
                    }
                    socket?.setDataCallback { _, _ -> }
                    socket?.setStringCallback { message ->
                        if (message.startsWith("a[")) {
                            processApiEvent(message)
                        }
                    }
                })
                // The lock is released once websocket() returns, which can happen before the
                // connect callback runs.
                lock.unlock()
                Log.i(tag, "CONNECTED!")
            }
        } catch (e: Exception) {
            Log.e(tag, "websocket connect error: ${e.printStackTrace()}")
        }
    }

    fun disconnect() {
        try {
            // If connect currently holds the lock, disconnect returns without closing anything.
            if (lock.tryLock()) {
                if (socket != null) {
                    socket!!.close()
                }
                socket = null
                lock.unlock()
                Log.i(tag, "DISCONNECTED!")
            }
        } catch (e: Exception) {
            Log.e(tag, "websocket disconnect error: ${e.printStackTrace()}")
        }
    }

    private fun processApiEvent(rawBody: String) {
        try {
            // Messages arrive as a["..."]: the wrapper's first string is the encoded event array.
            val json = JSONArray(rawBody.substring(1)).getString(0)
            // For a["[\"queue\",{…}]"], substring(1) yields ["[\"queue\",{…}]"], getString(0)
            // yields [\"queue\",{…}], and index 0 gives the event name "queue".
            val jsonArray = JSONArray(json)
            val event = jsonArray.getString(0)
            val eventBody = jsonArray.getJSONObject(1)

            if (eventBody != null) {
                // Event names match regardless of case, and names other than these three are
                // ignored.
                when (event.lowercase(Locale.ENGLISH)) {
                    "queue" -> processQueueEvent(eventBody)
                    "usercalls" -> processCallsEvent(eventBody)
                    "userstatus" -> processUserStatusEvent(eventBody)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "processApiEvent ERROR: ${e.printStackTrace()}")
        }
    }

    private fun processUserStatusEvent(message: JSONObject) {
        // isNull is true both for a missing key and for a JSON null, and opt(...).toString() turns
        // a numeric id 17 into "17".
        val userId = if (!message.isNull("pbx_user_id")) message.opt("pbx_user_id") else null
        val userIdStr = userId?.toString() ?: ""
        val status = if (!message.isNull("status")) message.opt("status") else null
        val statusStr = status?.toString() ?: ""

        if (userIdStr.isBlank() || statusStr.isBlank()) return
        eventListener?.onUserStatusChanged(userIdStr, statusStr)
    }

    private fun processCallsEvent(message: JSONObject) {
        val calls: MutableList<CallInfo> = ArrayList()
        // If calls is missing or an empty array, the listener still gets an empty list. If reading
        // one entry throws, the entries already added are kept and delivered.
        if (message.has("calls") && message["calls"].toString() != "[]") {
            try {
                val callsObj = message.getJSONObject("calls")
                val agentKeys: Iterator<String> = callsObj.keys()

                while (agentKeys.hasNext()) {
                    val agentKey = agentKeys.next()
                    val call = callsObj.getJSONObject(agentKey)
                    // Each key of the calls object is passed to CallInfo along with that key's
                    // call object.
                    calls.add(CallInfo(agentKey, call))
                }
            } catch (e: Exception) {
                Log.e(tag, "processCallsEvent ERROR: ${e.printStackTrace()}")
            }
        }

        eventListener?.onCallsUpdated(calls)
    }

    /**
     * Synchronized on this instance, so two queue events are never built and delivered at the same
     * time.
     */
    @Synchronized
    private fun processQueueEvent(update: JSONObject) {
        try {
            val queueJson = update.getJSONObject("queue")
            val queue = Queue(queueJson)
            eventListener?.onQueueUpdated(queue)
        } catch (e: Exception) {
            Log.e(tag, "processQueueMessage ERROR: ${e.printStackTrace()}")
        }
    }

    private fun randomDigits(): String {
        var s = ""
        var i = 0
        // The post-increment runs the loop for i = 0, 1 and 2, appending three digits from 0 to 9.
        while (i++ <= 2) {
            s += (Math.random() * 10).toInt()
        }
        return s
    }

    private fun randomId(): String {
        val charset = "abcdefghijklmnopqrstuvwxyz0123456789_".toCharArray()
        var s = ""
        val rnd = SecureRandom()
        var i = 0
        // The loop runs for i = 0 through 7, giving eight characters drawn from the 37-character
        // set.
        while (i++ <= 7) {
            s += charset[rnd.nextInt(charset.size)]
        }
        return s
    }

    companion object {
        private const val HOST_URL = "https://events.example"

        private var instance: WebSocketManager? = null

        /**
         * The first call creates the instance. Later calls return that same instance and ignore
         * the preferences passed in.
         */
        fun obtain(preferences: SharedPreferences): WebSocketManager? {
            if (instance == null) {
                instance = WebSocketManager(preferences)
            }
            return instance
        }
    }
}
