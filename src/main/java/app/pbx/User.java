/*
 * Represents one PBX user parsed from JSON. id, extension, name, surname, status and pbx_avatar_id
 * become strings, each left empty when absent or JSON null. Status can be replaced later through
 * setStatus, and the selected flag is set only through setSelected. The companion hands out
 * several numeric codes as string literals, e.g. getCode16() returns "16", so comparisons against
 * them need equals.
 */
package app.pbx;

import org.json.JSONObject;

public final class User {

    // Companion

    public static final class Companion {
        private Companion() {
        }

        private static final String AVATAR_PREFIX = "user-avatar-";
        private static final String ID_MINUS_ONE = "-1";
        private static final String ID_MINUS_TWO = "-2";

        private static final String CODE_0 = "0";
        private static final String CODE_1 = "1";
        private static final String CODE_2 = "2";
        private static final String CODE_4 = "4";
        private static final String CODE_8 = "8";
        private static final String CODE_9 = "9";
        private static final String CODE_16 = "16";
        private static final String CODE_17 = "17";

        public String getCode2() {
            return CODE_2;
        }

        public String getCode16() {
            return CODE_16;
        }

        public String getCode1() {
            return CODE_1;
        }

        public String getCode17() {
            return CODE_17;
        }

        public String getCode8() {
            return CODE_8;
        }

        public String getCode9() {
            return CODE_9;
        }
    }

    public static final Companion companion = new Companion();

    // Properties

    private String userId = "";
    private String firstName = "";
    private String lastName = "";
    /**
     * The "0" initialiser never survives construction: JSON without a status sets it to an empty
     * string instead.
     */
    private String status = "0";
    private String avatarId = "";

    /**
     * Final, so each branch of the constructor must assign it exactly once; it has no setter.
     */
    private final String extension;

    private boolean selected = false; // not a JSON prop

    // Getters

    public String getAvatarId() {
        return avatarId;
    }

    public String getExtension() {
        return extension;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getStatus() {
        return status;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isSelected() {
        return selected;
    }

    // Setters

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Accepts any string, including null, with no check.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    //==============================================================================================
    // Constructor

    public User(JSONObject jsonObject) {
        if (!jsonObject.isNull("id")) {
            Object obj = jsonObject.opt("id");
            userId = obj == null ? null : obj.toString();
            if (userId == null) userId = "";
        }

        // A numeric extension such as 101 is stored as "101".
        if (!jsonObject.isNull("extension")) {
            Object obj = jsonObject.opt("extension");
            String str = obj == null ? null : obj.toString();
            extension = str == null ? "" : str;
        } else {
            extension = "";
        }

        // name maps to firstName and surname maps to lastName.
        if (!jsonObject.isNull("name")) {
            Object obj = jsonObject.opt("name");
            firstName = obj == null ? null : obj.toString();
            if (firstName == null) firstName = "";
        }

        if (!jsonObject.isNull("surname")) {
            Object obj = jsonObject.opt("surname");
            lastName = obj == null ? null : obj.toString();
            if (lastName == null) lastName = "";
        }

        // For example, {"status": 2} gives "2", while a missing status key gives "", not "0". The
        // "0" fallback applies only if opt returned null after isNull returned false.
        if (!jsonObject.isNull("status")) {
            Object obj = jsonObject.opt("status");
            status = obj == null ? null : obj.toString();
            if (status == null) status = "0";
        } else {
            status = "";
        }

        // Set in both branches, so avatarId is empty rather than null when no avatar id is given.
        if (!jsonObject.isNull("pbx_avatar_id")) {
            Object obj = jsonObject.opt("pbx_avatar_id");
            avatarId = obj == null ? null : obj.toString();
            if (avatarId == null) avatarId = "";
        } else {
            avatarId = "";
        }
    }
}
