package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recent purchase of a product: {member, user_name, display_number, phone_number, date}.
 */
public class TransactionItem {
    private boolean member;
    private String userName;
    private String displayNumber;
    private String phoneNumber;
    private String date;

    /**
     * display_number is optional and becomes "" when absent; every other key is required.
     */
    public static TransactionItem fromJson(JSONObject json) throws JSONException {
        TransactionItem item = new TransactionItem();
        item.member = json.getBoolean("member");
        item.userName = json.getString("user_name");
        item.displayNumber = json.optString("display_number");
        item.phoneNumber = json.getString("phone_number");
        item.date = json.getString("date");
        return item;
    }

    public boolean isMember() {
        return member;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDate() {
        return date;
    }
}
