/*
 * Holds one typed entry of a contact, read from the JSON keys id, field, type and either
 * pbx_contact_id or pbx_user_id. Each value defaults to an empty string when its key is absent or
 * JSON null. The companion exposes the number, mobile, home and work type strings, so Contact can
 * filter entries by exact comparison with getFieldType().
 */
package app.pbx;

import org.json.JSONObject;

public final class ContactField {

    // Companion

    public static final Companion companion = new Companion();

    public static final class Companion {

        private static final String TAG = "tag";

        private Companion() {
        }

        private static final String EMAIL = "email";
        private static final String NUMBER = "number";
        private static final String MOBILE = "mobile";
        private static final String HOME = "home";
        private static final String WORK = "work";
        private static final String EXTENSION = "extension";

        public String getHomeType() {
            return HOME;
        }

        public String getMobileType() {
            return MOBILE;
        }

        public String getNumberType() {
            return NUMBER;
        }

        public String getWorkType() {
            return WORK;
        }
    }

    // Properties

    private String fieldId = "";
    /**
     * fieldValue comes from the JSON key "field", not "value"; because of the null guards,
     * getFieldValue and getFieldType never return null.
     */
    private String fieldValue = "";
    private String fieldType = "";
    private String pbxContactId = "";
    private String pbxUserId = "";

    // Getters

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldType() {
        return fieldType;
    }

    //==============================================================================================
    // Constructors

    public ContactField(JSONObject jsonObject) {
        // isNull covers both a missing key and JSON null, and a non-string value such as 42 is
        // kept as its text "42".
        if (!jsonObject.isNull("id")) {
            Object obj = jsonObject.opt("id");
            fieldId = obj == null ? null : obj.toString();
            if (fieldId == null)
                fieldId = "";
        }

        if (!jsonObject.isNull("field")) {
            Object obj = jsonObject.opt("field");
            fieldValue = obj == null ? null : obj.toString();
            if (fieldValue == null)
                fieldValue = "";
        }

        if (!jsonObject.isNull("type")) {
            Object obj = jsonObject.opt("type");
            fieldType = obj == null ? null : obj.toString();
            if (fieldType == null)
                fieldType = "";
        }

        // The two owner ids are exclusive: when pbx_contact_id is present, pbx_user_id is not read
        // even if it is also set, so pbxUserId stays empty.
        if (!jsonObject.isNull("pbx_contact_id")) {
            Object obj = jsonObject.opt("pbx_contact_id");
            pbxContactId = obj == null ? null : obj.toString();
            if (pbxContactId == null)
                pbxContactId = "";
        } else {
            if (!jsonObject.isNull("pbx_user_id")) {
                Object obj = jsonObject.opt("pbx_user_id");
                pbxUserId = obj == null ? null : obj.toString();
                if (pbxUserId == null) {
                    pbxUserId = "";
                }
            }
        }
    }
}
