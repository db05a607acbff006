/*
 * Wraps a PBX REST API behind a single shared instance that all callers reach through
 * Factory.create. Each method first checks the token through UnifiedApiClient.ensureValidToken,
 * then issues one GET, POST or DELETE on a path built by UnifiedApiClient.paths. Read methods
 * parse the JSON reply into CallInfo, Contact, Queue or User objects and return an empty or
 * partial list on failure. Action methods reduce the reply to a Boolean by comparing it with
 * "ERROR", or discard it. All calls block the calling thread, so callers such as CallsApiManager
 * move them onto a background dispatcher.
 */
package app.api

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.pbx.CallInfo
import app.pbx.Contact
import app.pbx.Queue
import app.pbx.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton helper that performs the REST calls through [UnifiedApiClient].
 * Every request returns the string "ERROR" on failure.
 */
class ApiHelper private constructor(
    ctx: Context, 
    baseUrl: String, 
    preferences: SharedPreferences
) {
    private val TAG = ApiHelper::class.java.simpleName
    private val client = UnifiedApiClient(ctx, baseUrl, preferences)

    /**
     * Sends profile id "0" through setProfileOverride, the same override request used for any
     * other profile.
     */
    fun clearOverride() {
        setProfileOverride("0")
    }

    /**
     * Reports only the outcome of the token check and sends no API request of its own.
     */
    fun isConnected(): Boolean {
        return client.ensureValidToken()
    }

    /**
     * Posts the digit as a single "digit" form pair to the channel's DTMF path. The reply is
     * ignored, and nothing is sent when the token check fails.
     */
    fun sendDigit(channelId: String, digit: String) {
        if (client.ensureValidToken()) {
            val params = ArrayList<NameValuePair>()
            params.add(NameValuePair("digit", digit))
            client.post(UnifiedApiClient.paths.dtmfPath(channelId), params)
        }
    }

    /**
     * Posts with no form parameters to the path built from the profile id and action segment. The
     * reply is discarded, so callers cannot tell whether the request succeeded.
     */
    private fun sendOverride(id: String, rest: String) {
        if (client.ensureValidToken()) {
            client.post(UnifiedApiClient.paths.profilePath(id, rest), null)
        }
    }

    /**
     * Expects an object whose "calls" member maps each call key to a call object, e.g.
     * {"calls":{"a1":{...}}} gives one CallInfo built from "a1". The GET is inside the try, so
     * request and parse exceptions both yield the calls parsed so far.
     */
    fun getCalls(): List<CallInfo> {
        val ar = ArrayList<CallInfo>()
        try {
            val value = client.get("/user/calls", null)
            if (value != "ERROR") {
                val json = JSONObject(value)
                val calls = json.getJSONObject("calls")
                for (key in calls.keys()) {
                    ar.add(CallInfo(key, calls.getJSONObject(key)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "$e")
        }
        return ar
    }

    /**
     * limit=9999 asks for the whole contact list in one request. Here the GET is outside the try,
     * so only parsing errors are caught.
     */
    fun getContacts(): List<Contact> {
        val ar = ArrayList<Contact>()
        val response = client.get("/user/contacts?limit=9999", null)
        if (response != "ERROR") {
            try {
                val json = JSONObject(response)
                val array = json.getJSONArray("contacts")
                val total = array.length()
                for (i in 0 until total) {
                    ar.add(Contact(array.getJSONObject(i)))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "$e")
            }
        }
        // Sorts by contactName. compareValues places a null name before any non-null one.
        return ar.sortedWith(object : Comparator<Contact> {
            override fun compare(lhs: Contact, rhs: Contact) = 
                compareValues(lhs.contactName, rhs.contactName)
        })
    }

    /**
     * Unlike calls and contacts, the queue reply is parsed as a bare top-level JSON array.
     */
    fun getQueues(): List<Queue> {
        val ar = ArrayList<Queue>()
        val response = client.get("/company/queues", null)
        if (response != "ERROR") {
            try {
                val array = JSONArray(response)
                val total = array.length()
                for (i in 0 until total) {
                    ar.add(Queue(array.getJSONObject(i)))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "getQueues ERROR $e")
            }
        }
        return ar
    }

    fun getUsers(): List<User> {
        val ar = ArrayList<User>()
        try {
            val value = client.get("/company/users", null)
            if (value != "ERROR") {
                val array = JSONArray(value)
                val total = array.length()
                for (i in 0 until total) {
                    val obj = array.getJSONObject(i)
                    // isNull is true for both a missing "id" key and an explicit JSON null, so
                    // both kinds of entry are skipped.
                    if (!obj.isNull("id")) {
                        ar.add(User(obj))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "$e")
        }
        
        // Orders users by firstName and breaks ties by lastName through ChainedComparator.
        val c = ChainedComparator(object : Comparator<User> {
            override fun compare(lhs: User, rhs: User) = 
                compareValues(lhs.firstName, rhs.firstName)
        })
        return ar.sortedWith(c)
    }

    /**
     * Returns true only when the token is valid and the POST reply is anything other than "ERROR";
     * thrown exceptions map to false.
     */
    fun putCallWaitOnUser(channelId: String, userId: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                val str = client.post(UnifiedApiClient.paths.waitOnPath(channelId, userId), null)
                // Logs the raw reply at error level even when the request succeeds.
                Log.e(TAG, "putCallWaitOnUser response $str")
                if (str == "ERROR") {
                    return false
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "putCallWaitOnUser ERROR $e")
                return false
            }
        }
        return false
    }

    fun setProfileOverride(profileId: String) {
        sendOverride(profileId, "override")
    }

    fun startRecording(channelId: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                val str = client.post(UnifiedApiClient.paths.recordPath(channelId), null)
                if (str == "ERROR") {
                    return false
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "startRecording ERROR $e")
                return false
            }
        }
        return false
    }

    fun stopRecording(recordingId: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                val str = client.post(UnifiedApiClient.paths.stopRecordingPath(recordingId), null)
                if (str == "ERROR") {
                    return false
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "startRecording ERROR $e")
                return false
            }
        }
        return false
    }

    /**
     * Holding and resuming share one path: toHold=true POSTs to it, and false sends DELETE to it.
     */
    fun toggleHold(toHold: Boolean, channelId: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                return if (client.ensureValidToken()) {
                    val str = if (toHold) {
                        client.post(UnifiedApiClient.paths.holdPath(channelId), null)
                    } else {
                        client.delete(UnifiedApiClient.paths.holdPath(channelId), null)
                    }
                    str != "ERROR"
                } else false
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "$e")
                return false
            }
        }
        return false
    }

    /**
     * Both branches send the target number as the "exten" form pair. toUser selects atxferPath,
     * otherwise transferPath.
     */
    fun transferCall(toUser: Boolean, channelId: String, number: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                val params = ArrayList<NameValuePair>()
                params.add(NameValuePair("exten", number))
                val path = if (toUser) {
                    UnifiedApiClient.paths.atxferPath(channelId)
                } else {
                    UnifiedApiClient.paths.transferPath(channelId)
                }
                val str = client.post(path, params)
                Log.e(TAG, "transferCall response $str")
                if (str == "ERROR") {
                    return false
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "transferCall ERROR $e")
                return false
            }
        }
        return false
    }

    /**
     * Sends DELETE to the channel's atxfer cancel path and reports success when the reply is not
     * "ERROR".
     */
    fun transferCallAttendedCancel(channelId: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                val str = client.delete(UnifiedApiClient.paths.atxferCancelPath(channelId), null)
                Log.e(TAG, "transferCallAttendedCancel response $str")
                return str != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "transferCallAttendedCancel ERROR $e")
                return false
            }
        }
        return false
    }

    /**
     * Sends POST to the channel's atxfer transfer path; success has the same meaning as in the
     * cancel call.
     */
    fun transferCallAttendedConfirm(channelId: String): Boolean {
        if (client.ensureValidToken()) {
            try {
                val str = client.post(UnifiedApiClient.paths.atxferTransferPath(channelId), null)
                Log.e(TAG, "transferCallAttendedConfirm response $str")
                return str != "ERROR"
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "transferCallAttendedConfirm ERROR $e")
                return false
            }
        }
        return false
    }

    /**
     * Only the first call to create builds the instance. Later calls return that instance and do
     * not use their arguments, so the first context, base URL and preferences stay in effect.
     */
    companion object Factory {
        @SuppressLint("StaticFieldLeak")
        private var instance: ApiHelper? = null
        
        fun create(
            context: Context, 
            baseUrl: String, 
            preferences: SharedPreferences
        ): ApiHelper {
            if (instance == null) instance = ApiHelper(context, baseUrl, preferences)
            return instance as ApiHelper
        }
    }

    /**
     * Compares with first, and when it returns 0 falls back to lastName. For example, "Ann Lee"
     * and "Ann Kim" tie on first name, so "Ann Kim" sorts first.
     */
    class ChainedComparator(private val first: Comparator<User>) : Comparator<User> {
        override fun compare(employee1: User, employee2: User): Int {
            val firstComparison = first.compare(employee1, employee2)
            return if (firstComparison != 0) firstComparison else 
                compareValues(employee1.lastName, employee2.lastName)
        }
    }
}
