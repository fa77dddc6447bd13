package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's account (account_details.results); only its security options are read.
 */
public class UserAccount {
    private Security security;

    public static UserAccount fromJson(JSONObject json) throws JSONException {
        UserAccount account = new UserAccount();
        // security is required; without it the whole account fails with JSONException.
        JSONObject security = json.getJSONObject("security");
        // otp is kept as the server's text; login_notify must be a boolean or "true"/"false".
        account.security = new Security(security.getString("otp"), security.getBoolean("login_notify"),
                security.getString("password_verify").equals("yes"));
        return account;
    }

    public Security getSecurity() {
        return security;
    }

    /** OTP channel at login (email, sms, none), login notification, order verification by password. */
    public static class Security {
        private final String otp;
        private final boolean loginNotify;
        private final boolean orderVerify;

        Security(String otp, boolean loginNotify, boolean orderVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.orderVerify = orderVerify;
        }

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
