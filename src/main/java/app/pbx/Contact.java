/*
 * Parses one contact record. It reads id and name as text, then turns each element of the "fields"
 * array into a ContactField. It keeps only fields with a non-blank value and a type equal to the
 * number, mobile, work or home string from ContactField.companion. Any exception while reading the
 * fields is caught and logged, so that part never aborts construction.
 */
package app.pbx;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Contact {

    private String contactId = "";
    private String contactName = "";
    /**
     * Only the filtered phone-type fields end up here, in array order; email and other types are
     * dropped.
     */
    private List<ContactField> contactFields = new ArrayList();

    // Getters

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    //==============================================================================================
    // Constructor

    public Contact(JSONObject jsonObject) {
        if (!jsonObject.isNull("id")) {
            Object obj = jsonObject.opt("id");
            contactId = obj == null ? null : obj.toString();
            if (contactId == null) contactId = "";
        }

        if (!jsonObject.isNull("name")) {
            Object obj = jsonObject.opt("name");
            contactName = obj == null ? null : obj.toString();
            if (contactName == null) contactName = "";
        }

        // A missing "fields" array or a non-object element lands in the catch; fields added before
        // the failure are kept.
        try {
            JSONArray fieldsArray = jsonObject.getJSONArray("fields");

            int length = fieldsArray.length();

            int i = 0;
            if (length > 0) {
                while (true) {
                    int i2 = i + 1;
                    JSONObject fieldObj = fieldsArray.getJSONObject(i);

                    ContactField contactField = new ContactField(fieldObj);

                    // isBlank treats empty and whitespace-only strings alike, so a value of "  "
                    // is skipped. Type matching is exact and case-sensitive, so "Mobile" would not
                    // match "mobile".
                    if (!StringsKt.isBlank(contactField.getFieldValue())
                            && !StringsKt.isBlank(contactField.getFieldType())) {

                        if (contactField.getFieldType().equals(ContactField.companion.getNumberType())
                                || contactField.getFieldType().equals(ContactField.companion.getMobileType())
                                || contactField.getFieldType().equals(ContactField.companion.getWorkType())
                                || contactField.getFieldType().equals(ContactField.companion.getHomeType())) {
                            contactFields.add(contactField);
                        }
                    }

                    if (i2 >= length) {
                        break;
                    }
                    i = i2;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Contact", "ERROR");
        }

    }
}
