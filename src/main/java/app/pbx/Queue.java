/*
 * Represents one call queue parsed from JSON. It reads id, name and pbx_queue_number as text, and
 * member_total and member_available as long counts. The counts have setters so they can be updated
 * after parsing, and the selected flag is set only through setSelected.
 */
package app.pbx;

import org.json.JSONObject;

public final class Queue {

    // Properties

    private String queueId = "";
    private String name = "";
    private String number = "";
    /**
     * Both counts stay 0 when their keys are absent or JSON null.
     */
    private long memberTotal = 0;
    private long memberAvailable = 0;

    private boolean selected = false; // not a JSON prop

    // Getters and setters

    public String getQueueId() {
        return queueId;
    }

    public long getMemberAvailable() {
        return memberAvailable;
    }

    public long getMemberTotal() {
        return memberTotal;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMemberAvailable(long memberAvailable) {
        this.memberAvailable = memberAvailable;
    }

    public void setMemberTotal(long memberTotal) {
        this.memberTotal = memberTotal;
    }

    //==============================================================================================
    // Constructor

    public Queue(JSONObject jsonObject) {
        // The text fields default to empty when their key is absent or JSON null.
        if (!jsonObject.isNull("id")) {
            Object obj = jsonObject.opt("id");
            queueId = obj == null ? null : obj.toString();
            if (queueId == null) queueId = "";
        }

        if (!jsonObject.isNull("name")) {
            Object obj = jsonObject.opt("name");
            name = obj == null ? null : obj.toString();
            if (name == null) name = "";
        }

        if (!jsonObject.isNull("pbx_queue_number")) {
            Object obj = jsonObject.opt("pbx_queue_number");
            number = obj == null ? null : obj.toString();
            if (number == null) number = "";
        }

        // Long.parseLong works on the value's text, so 5 and "5" both give 5, while "5.0", an
        // empty string or other non-integer text throws NumberFormatException out of the
        // constructor.
        if (!jsonObject.isNull("member_total")) {
            Object obj = jsonObject.opt("member_total");
            String str = obj == null ? null : obj.toString();
            memberTotal = str == null ? 0L : Long.parseLong(str);
        }

        if (!jsonObject.isNull("member_available")) {
            Object obj = jsonObject.opt("member_available");
            String str = obj == null ? null : obj.toString();
            memberAvailable = str == null ? 0L : Long.parseLong(str);
        }
    }
}
