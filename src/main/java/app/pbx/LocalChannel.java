/*
 * Holds one local leg of a call as four strings read from id, state, pjsip_callid and
 * pbx_account_id, each left empty when the key is absent or JSON null. CallInfo selects the leg
 * whose state equals "6" and parses its sip call id as an integer line index.
 */
package app.pbx;

import org.json.JSONObject;

public final class LocalChannel {

    private String channelId = "";
    private String accountId = "";
    private String sipCallId = "";
    private String state = "";

    // Getters

    public String getChannelId() {
        return channelId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public String getState() {
        return state;
    }

    //==============================================================================================
    // Constructors

    public LocalChannel(JSONObject jsonObject) {
        if (!jsonObject.isNull("id")) {
            Object obj = jsonObject.opt("id");
            channelId = obj == null ? null : obj.toString();
            if (channelId == null) channelId = "";
        }
        // A numeric JSON state such as 6 becomes "6" through toString, so it still matches
        // CallInfo's string comparison.
        if (!jsonObject.isNull("state")) {
            Object obj = jsonObject.opt("state");
            state = obj == null ? null : obj.toString();
            if (state == null) state = "";
        }
        // This value must be empty or plain integer text, since CallInfo passes any non-empty
        // value to Integer.parseInt.
        if (!jsonObject.isNull("pjsip_callid")) {
            Object obj = jsonObject.opt("pjsip_callid");
            sipCallId = obj == null ? null : obj.toString();
            if (sipCallId == null) sipCallId = "";
        }
        if (!jsonObject.isNull("pbx_account_id")) {
            Object obj = jsonObject.opt("pbx_account_id");
            accountId = obj == null ? null : obj.toString();
            if (accountId == null) accountId = "";
        }
    }
}
