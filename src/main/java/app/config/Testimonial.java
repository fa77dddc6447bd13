package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer's testimonial: {member, user_name, phone_number, message, date}.
 */
public class Testimonial {
    private boolean member;
    private String userName;
    private String phoneNumber;
    private String message;
    private String date;

    /**
     * Every key is required; member must be a boolean or the text "true" or "false", else
     * JSONException.
     */
    public static Testimonial fromJson(JSONObject json) throws JSONException {
        Testimonial testimonial = new Testimonial();
        testimonial.member = json.getBoolean("member");
        testimonial.userName = json.getString("user_name");
        testimonial.phoneNumber = json.getString("phone_number");
        testimonial.message = json.getString("message");
        // The date is kept as text in the server's format.
        testimonial.date = json.getString("date");
        return testimonial;
    }

    public boolean isMember() {
        return member;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
