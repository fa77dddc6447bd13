/*
 * A stand-in for the app's server (for the tests and the start command): the signed-in user's account.
 * "get" requests account and unread_notification_count, and the my_verification endpoint, all from the
 * user's record.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        server.request("account", AccountApi::account);
        server.request("unread_notification_count", this::unreadCount);
        server.endpoint("my_verification", true, this::verifications);
    }

    static JSONObject account(Call call) throws Exception {
        JSONObject user = call.user;
        return ok(new JSONObject().put("username", user.getString("username")).put("name", user.getString("name"))
                .put("email", user.getString("email")).put("phone", user.getString("phone"))
                .put("balance", user.getLong("balance")).put("balance_str", BackendData.rupiah(user.getLong("balance"))));
    }

    /** Answered as "result" (singular): the app reads it so. */
    private JSONObject unreadCount(Call call) throws Exception {
        JSONArray notifications = call.user.getJSONArray("notifications");
        int unread = 0;
        for (int i = 0; i < notifications.length(); i++) {
            if (!notifications.getJSONObject(i).getBoolean("read")) {
                unread++;
            }
        }
        return new JSONObject().put("success", true).put("result", unread);
    }

    private JSONObject verifications(Call call) throws Exception {
        JSONObject verified = call.user.getJSONObject("verified");
        return ok(new JSONObject().put("required", call.data.seed("verification_required")).put("verifications", new JSONObject()
                .put("phone", new JSONObject().put("verified", verified.getBoolean("phone")).put("data", call.user.getString("phone")))
                .put("email", new JSONObject().put("verified", verified.getBoolean("email")).put("data", call.user.getString("email")))
                .put("ktp", new JSONObject().put("verified", verified.getBoolean("ktp")).put("data", ""))));
    }
}
