/*
 * Turns one call record from the PBX JSON feed into a flat snapshot. The constructor reads the
 * top-level flags (direction, hold, recording, transfer) and parses every element of the required
 * "local" array into LocalChannel objects. It takes the leg whose state is "6" as the local leg,
 * then spreads the keys of each "remote" entry into three separate lists. Getters expose the
 * results, and a few setters let the local-leg fields and line index change after construction.
 * Missing or JSON-null optional keys fall back to defaults, while a missing "local" or "remote"
 * array, or a non-object "recording" or "atxfer" value, makes the constructor throw JSONException.
 */
package app.pbx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallInfo {

    // Constants

    // DIRECTIONS
    private static final String DIRECTION_OUT = "OUT";
    private static final String DIRECTION_IN = "IN";
    private static final String DIRECTION_UNKNOWN = "UNKNOWN";

    // STATUS
    private static final String CODE_0 = "0";
    private static final String CODE_1 = "1";
    private static final String CODE_2 = "2";
    private static final String CODE_3 = "3";
    private static final String CODE_4 = "4";
    private static final String CODE_5 = "5";
    private static final String CODE_6 = "6";
    private static final String CODE_7 = "7";
    private static final String CODE_8 = "8";
    private static final String CODE_9 = "9";
    private static final String CODE_10 = "10";
    private static final String CODE_11 = "11";

    // Companion

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    // Properties

    private String callId = "";
    /**
     * Stays empty unless the JSON carries a non-null pbx_user_id.
     */
    private String pbxUserId = "";

    /**
     * The local* fields and lineIndex describe the single leg picked from localChannels; they keep
     * these defaults when no leg has state "6".
     */
    private String localId = "";
    private String localAccountId = "0";
    private String localState = "";
    private List<LocalChannel> localChannels = new ArrayList();

    /**
     * These lists are filled independently from the remote entries' keys, so they need not line up
     * by index: a remote entry without a name adds a number but no name.
     */
    private List<String> remoteNumbers = new ArrayList();
    private List<String> remoteNames = new ArrayList();
    private List<String> remoteContactIds = new ArrayList();

    /**
     * -1 means no line; otherwise it is the integer parsed from the chosen leg's pjsip call id.
     */
    private int lineIndex = -1;
    private String direction = DIRECTION_UNKNOWN; // in, out or unknown
    private boolean onHold = false;
    private boolean recorded = false;
    private String recordingId = "";
    private boolean transferred = false;
    private String transferExtension = "";

    // Getters

    public String getLocalId() {
        return localId;
    }

    public String getLocalState() {
        return localState;
    }

    /**
     * The list getters return the internal list itself, so a caller that changes it changes this
     * call's state.
     */
    public List<String> getRemoteContactIds() {
        return remoteContactIds;
    }

    public String getTransferExtension() {
        return transferExtension;
    }

    //==============================================================================================
    public String getCallId() {
        return callId;
    }

    public List<String> getRemoteNames() {
        return remoteNames;
    }

    /**
     * Joins with comma and space, e.g. ["Ann", "Bob"] gives "Ann, Bob"; an empty list gives an
     * empty string.
     */
    public String getRemoteNamesText() {
        return String.join(", ", remoteNames);
    }

    public List<String> getRemoteNumbers() {
        return remoteNumbers;
    }

    public String getRemoteNumbersText() {
        return String.join(", ", remoteNumbers);
    }

    //==============================================================================================

    public int getLineIndex() {
        return lineIndex;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public boolean isTransferred() {
        return transferred;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isRecorded() {
        return recorded;
    }

    // Setters

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLocalState(String localState) {
        this.localState = localState;
    }

    public void setLocalAccountId(String localAccountId) {
        this.localAccountId = localAccountId;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    //==============================================================================================
    // Constructor

    public CallInfo(String callId, JSONObject jsonObject) throws JSONException {
        Object obj;
        JSONObject remoteObject;
        Iterator<String> keys;
        String key;
        List<String> remoteIds;
        String str;

        // Vars
        this.callId = callId;
        // isNull is true both for an absent key and for JSON null, so either case leaves pbxUserId
        // empty; once it returns false, opt yields a non-null value and the null guard is only a
        // fallback.
        if (!jsonObject.isNull("pbx_user_id")) {
            Object object = jsonObject.opt("pbx_user_id");
            pbxUserId = object == null ? null : object.toString();
            if (pbxUserId == null) {
                pbxUserId = "";
            }
        }
        // Resets the same defaults the field initialisers set; localAccountId starts as "0" here.
        localId = "";
        localAccountId = CODE_0;
        localState = "";
        localChannels = new ArrayList();
        remoteNumbers = new ArrayList();
        remoteNames = new ArrayList();
        remoteContactIds = new ArrayList();
        lineIndex = -1;

        int localIndex = 0;

        // Direction
        if (!jsonObject.isNull("direction")) {
            Object object = jsonObject.opt("direction");
            str = object == null ? null : object.toString();
            if (str == null) str = "";
        } else {
            str = DIRECTION_UNKNOWN;
        }
        direction = str;

        // Only presence is tested, so any non-null value counts as on hold, including false or 0.
        onHold = !jsonObject.isNull("hold");

        // A non-null recording must be a JSON object or getJSONObject throws; the call is marked
        // recorded even when that object has no id, leaving recordingId empty.
        if (jsonObject.isNull("recording")) {
            recorded = false;
            recordingId = "";
        } else {
            recorded = true;
            JSONObject recordingObject = jsonObject.getJSONObject("recording");
            obj = recordingObject.opt("id");
            str = obj == null ? null : obj.toString();
            if (str == null) str = "";
            recordingId = str;
        }

        // Transfer
        if (jsonObject.isNull("atxfer")) {
            transferred = false;
            transferExtension = "";
        } else {
            transferred = true;
            JSONObject transferObj = jsonObject.getJSONObject("atxfer");
            obj = transferObj.opt("extension_called");
            str = obj == null ? null : obj.toString();
            if (str == null) str = "";
            transferExtension = str;
        }

        // Local array ================================================================================

        JSONArray localArray = jsonObject.getJSONArray("local");

        int length = localArray.length();
        // Visits indices 0 to length-1 once each; e.g. for length 2 it parses index 0, sees next
        // index 1 < 2, parses index 1, then stops because 2 >= 2. A non-object element throws.
        if (length > 0) {
            while (true) {
                int nextLocalIndex = localIndex + 1;
                localChannels.add(new LocalChannel(localArray.getJSONObject(localIndex)));
                if (nextLocalIndex >= length) {
                    break;
                }
                localIndex = nextLocalIndex;
            }
        }

        // There is no break, so when several legs are in state "6" the last one wins; if none is,
        // localId stays empty, localAccountId stays "0" and lineIndex stays -1.
        if (!localChannels.isEmpty()) {
            for (LocalChannel localChannel : localChannels) {
                if (CODE_6.equals(localChannel.getState())) {
                    setLocalId(localChannel.getChannelId());
                    setLocalAccountId(localChannel.getAccountId());
                    setLocalState(localChannel.getState());
                    // An empty pjsip call id gives -1 and "3" gives 3, while non-numeric text
                    // makes Integer.parseInt throw NumberFormatException out of the constructor.
                    setLineIndex((localChannel.getSipCallId().length() > 0) ? Integer.parseInt(localChannel.getSipCallId()) : -1);
                }
            }
        } else {
            // Only an empty local array sets localAccountId to an empty string; a non-empty array
            // with no state "6" leg leaves it at "0".
            localId = "";
            localAccountId = "";
            localState = "";
        }

        // Remote array ===============================================================================

        JSONArray remoteArray = jsonObject.getJSONArray("remote");

        int remoteLength = remoteArray.length();
        if (remoteLength > 0) {
            int remoteIndex = 0;
            while (true) {
                int nextRemoteIndex = remoteIndex + 1;
                remoteObject = remoteArray.getJSONObject(remoteIndex);
                keys = remoteObject.keys();
                // Keys other than the four below are ignored. Both pbx_user_id and pbx_contact_id
                // go to remoteContactIds, so an entry with both adds two ids. JSON null is not
                // skipped here: opt returns JSONObject.NULL, whose text is "null".
                while (keys.hasNext()) {
                    key = keys.next();
                    if (key != null) {
                        switch (key) {
                            case "number":
                                remoteIds = remoteNumbers;
                                Object remoteNumberObj = remoteObject.opt(key);
                                String remoteNumber = remoteNumberObj == null ? null : remoteNumberObj.toString();
                                if (remoteNumber == null) remoteNumber = "";
                                remoteIds.add(remoteNumber);
                                break;
                            case "name":
                                remoteIds = remoteNames;
                                Object remoteNameObj = remoteObject.opt(key);
                                String remoteName = remoteNameObj == null ? null : remoteNameObj.toString();
                                if (remoteName == null) remoteName = "";
                                remoteIds.add(remoteName);
                                break;
                            case "pbx_user_id":
                            case "pbx_contact_id":
                                remoteIds = remoteContactIds;
                                Object remoteContactIdObj = remoteObject.opt(key);
                                String remoteContactId = remoteContactIdObj == null ? null : remoteContactIdObj.toString();
                                if (remoteContactId == null) remoteContactId = "";
                                remoteIds.add(remoteContactId);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (nextRemoteIndex >= remoteLength) {
                    break;
                }
                remoteIndex = nextRemoteIndex;
            }
        }


    }
}
