/*
 * A stand-in for the app's server (for the tests and the start command): the settings screen.
 * "get" requests account_details and settings (action get: the seed "settings" list with the user's
 * values as defaultValue; action set: stores one value, checking the PIN where the item asks for it;
 * the app's PIN switches pref_use_pin_trx and pref_use_pin_app always do; key
 * request_pin_verification_code issues a PIN reset code, key pin sets a new PIN with that code or the
 * current PIN), and the update-security endpoint.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SettingsApi implements BackendServer.Area {
    private static final List<String> PIN_SWITCHES = Arrays.asList("pref_use_pin_trx", "pref_use_pin_app");

    @Override
    public void register(BackendServer server) {
        server.request("account_details", this::accountDetails);
        server.request("settings", this::settings);
        server.endpoint("update-security", true, this::updateSecurity);
    }

    /** The account, with its security settings and verifications. */
    private JSONObject accountDetails(Call call) throws Exception {
        JSONObject answer = AccountApi.account(call);
        answer.getJSONObject("results").put("security", new JSONObject(call.user.getJSONObject("security").toString()))
                .put("verified", new JSONObject(call.user.getJSONObject("verified").toString()));
        return answer;
    }

    private JSONObject settings(Call call) throws Exception {
        if (call.param("action").equals("set")) {
            return set(call);
        }
        if (!call.param("action").isEmpty() && !call.param("action").equals("get")) {
            throw new Refusal("Aksi tidak dikenal: " + call.param("action"));
        }
        return ok(screen(call.data, call.user));
    }

    /** The seed list, each item's defaultValue the user's value, an item with "requires" enabled only while that switch is on. */
    private static JSONArray screen(BackendData data, JSONObject user) throws JSONException {
        JSONArray screen = new JSONArray(data.seed("settings").toString());
        for (int i = 0; i < screen.length(); i++) {
            JSONArray items = screen.get(i) instanceof JSONObject ? screen.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!item.has("key")) {
                    continue;
                }
                String value = value(data, user, item);
                boolean flag = item.getString("type").equals("switch") || item.getString("type").equals("checkbox");
                item.put("defaultValue", flag ? Boolean.parseBoolean(value) : value);
                if (item.has("requires")) {
                    item.put("enable", item.getBoolean("enable") && Boolean.parseBoolean(value(data, user, find((JSONArray) data.seed("settings"), item.getString("requires")))));
                }
            }
        }
        return screen;
    }

    private static String value(BackendData data, JSONObject user, JSONObject item) throws JSONException {
        String value = data.setting(user, item.getString("key"));
        return value != null ? value : String.valueOf(item.get("defaultValue"));
    }

    /** The settings item of this key in this list, or null. */
    private static JSONObject find(JSONArray screen, String key) throws JSONException {
        for (int i = 0; i < screen.length(); i++) {
            JSONArray items = screen.get(i) instanceof JSONObject ? screen.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).optString("key").equals(key)) {
                    return items.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONObject set(Call call) throws Exception {
        String key = call.param("key");
        String value = call.param("value");
        if (key.equals("request_pin_verification_code")) {
            call.data.newPinResetCode(call.user);
            return new JSONObject().put("success", true).put("message", "Kode verifikasi untuk mengatur ulang PIN sudah dikirim ke email "
                    + call.user.getString("email").replaceAll("(?<=^.).*(?=@)", "***") + ".");
        }
        if (key.equals("pin")) {
            return newPin(call, value);
        }
        boolean pinChecked;
        String title;
        if (PIN_SWITCHES.contains(key)) {
            if (!value.matches("[01]")) {
                throw new Refusal("Nilai tidak valid.");
            }
            pinChecked = true;
            title = key.equals("pref_use_pin_trx") ? "PIN transaksi" : "PIN aplikasi";
        } else {
            JSONObject item = find((JSONArray) call.data.seed("settings"), key);
            if (item == null || item.getString("type").equals("url")) {
                throw new Refusal("Pengaturan tidak dikenal: " + key);
            }
            JSONObject shown = find(screen(call.data, call.user), key);
            if (!shown.getBoolean("enable")) {
                throw new Refusal(item.getString("title") + " tidak bisa diubah saat ini.");
            }
            if (!valid(item, value)) {
                throw new Refusal("Nilai " + item.getString("title") + " tidak valid.");
            }
            pinChecked = item.optBoolean("pinVerification");
            title = item.getString("title");
        }
        if (pinChecked && !call.param("pin").equals(call.user.optString("pin"))) {
            throw new Refusal("PIN salah.");
        }
        call.data.putSetting(call.user, key, value);
        JSONObject answer = new JSONObject().put("success", true)
                .put("message", PIN_SWITCHES.contains(key) ? title + (value.equals("1") ? " diaktifkan." : " dinonaktifkan.") : title + " disimpan.");
        return call.param("refresh").equals("1") ? answer.put("results", screen(call.data, call.user)) : answer;
    }

    /** A new PIN, allowed by the code of request_pin_verification_code (verification_code) or by the current PIN (pin). */
    private static JSONObject newPin(Call call, String value) throws Exception {
        String code = call.param("verification_code");
        if (code.isEmpty() ? !call.param("pin").equals(call.user.optString("pin")) : !code.equals(call.user.optString("pin_reset_code"))) {
            throw new Refusal(code.isEmpty() ? "PIN salah." : "Kode verifikasi salah.");
        }
        int length = ((JSONObject) call.data.seed("config")).getInt("max_pin_length");
        if (!value.matches("\\d{4," + length + "}")) {
            throw new Refusal("PIN harus 4 sampai " + length + " angka.");
        }
        call.user.put("pin", value).remove("pin_reset_code");
        return new JSONObject().put("success", true).put("message", "PIN baru disimpan.");
    }

    private static boolean valid(JSONObject item, String value) throws JSONException {
        switch (item.getString("type")) {
            case "switch":
            case "checkbox":
                return value.equals("true") || value.equals("false");
            case "editText":
                return value.matches(item.optString("pattern", ".{0,100}"));
            case "multiSelectList":
                for (String part : value.split(",")) {
                    if (!part.isEmpty() && !option(item, part)) {
                        return false;
                    }
                }
                return true;
            default:
                return option(item, value);
        }
    }

    private static boolean option(JSONObject item, String value) throws JSONException {
        JSONArray options = item.getJSONArray("items");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("value").equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** otp email|sms|none, login_notify 1|0, password_verify yes|no, all three at once. */
    private JSONObject updateSecurity(Call call) throws Exception {
        String otp = call.param("otp");
        if (!otp.matches("email|sms|none") || !call.param("login_notify").matches("[01]")
                || !call.param("password_verify").matches("yes|no")) {
            throw new Refusal("Pengaturan keamanan tidak valid.");
        }
        call.user.getJSONObject("security").put("otp", otp).put("login_notify", call.param("login_notify").equals("1"))
                .put("password_verify", call.param("password_verify"));
        return new JSONObject().put("success", true).put("message", "Pengaturan keamanan disimpan.");
    }
}
