/*
 * A stand-in for the app's server (for the tests and the start command): the signed-in user's own
 * screens. "get" requests notifications (as page items; it marks them read), edit_profile
 * (requests[edit_profile][name|email|phone]), convert_pulsa_rates and convert_pulsa
 * (requests[convert_pulsa][provider_id|phone|amount]: a request to turn airtime into balance at the
 * operator's rate, waiting for the airtime; the stand-in receives none, so none is credited).
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import org.json.JSONArray;
import org.json.JSONObject;

class ProfileApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        server.request("notifications", this::notifications);
        server.request("edit_profile", this::editProfile);
        server.request("convert_pulsa_rates", this::rates);
        server.request("convert_pulsa", this::convert);
    }

    private JSONObject notifications(Call call) throws Exception {
        JSONArray notifications = call.user.getJSONArray("notifications");
        if (notifications.length() == 0) {
            throw new Refusal("Belum ada notifikasi.");
        }
        JSONArray items = new JSONArray();
        for (int i = notifications.length() - 1; i >= 0; i--) {
            JSONObject notification = notifications.getJSONObject(i).put("read", true);
            items.put(new JSONObject().put("label", notification.getString("title"))
                    .put("summary", notification.getString("message")).put("url", notification.optString("url")));
        }
        return ok(new JSONObject().put("items", items));
    }

    private JSONObject editProfile(Call call) throws Exception {
        String name = call.param("name").trim();
        String email = call.param("email").trim();
        String phone = AuthApi.normalizePhone(call.param("phone"));
        if (name.isEmpty()) {
            throw new Refusal("Nama wajib diisi.");
        }
        if (!email.matches(AuthApi.EMAIL)) {
            throw new Refusal("Alamat email tidak valid.");
        }
        if (!phone.matches(AuthApi.PHONE)) {
            throw new Refusal("Nomor HP tidak valid.");
        }
        for (String field : new String[]{"email", "phone"}) {
            JSONObject owner = call.data.userBy(field, field.equals("email") ? email : phone);
            if (owner != null && owner != call.user) {
                throw new Refusal(field.equals("email") ? "Email sudah dipakai akun lain." : "Nomor HP sudah dipakai akun lain.");
            }
        }
        call.user.put("name", name).put("email", email).put("phone", phone);
        return AccountApi.account(call).put("message", "Profil berhasil disimpan.");
    }

    /** The operators whose airtime is taken, with the rate (percent of it paid as balance). */
    private JSONObject rates(Call call) throws Exception {
        JSONObject settings = (JSONObject) call.data.seed("convert_pulsa");
        JSONObject providers = (JSONObject) call.data.seed("providers");
        JSONArray rates = settings.getJSONArray("rates");
        JSONArray results = new JSONArray();
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            results.put(new JSONObject().put("provider_id", rate.getInt("provider_id"))
                    .put("provider_name", providers.getString(String.valueOf(rate.getInt("provider_id"))))
                    .put("rate", rate.getInt("rate")).put("min", settings.getLong("min")).put("max", settings.getLong("max")));
        }
        return ok(results);
    }

    private JSONObject convert(Call call) throws Exception {
        JSONObject settings = (JSONObject) call.data.seed("convert_pulsa");
        JSONObject rate = null;
        for (int i = 0; i < settings.getJSONArray("rates").length(); i++) {
            if (String.valueOf(settings.getJSONArray("rates").getJSONObject(i).getInt("provider_id")).equals(call.param("provider_id"))) {
                rate = settings.getJSONArray("rates").getJSONObject(i);
            }
        }
        if (rate == null) {
            throw new Refusal("Operator tidak dilayani.");
        }
        String provider = ((JSONObject) call.data.seed("providers")).getString(call.param("provider_id"));
        String phone = AuthApi.normalizePhone(call.param("phone"));
        if (!phone.matches(AuthApi.PHONE) || !isOf(call.data, phone, rate.getInt("provider_id"))) {
            throw new Refusal("Nomor " + call.param("phone") + " bukan nomor " + provider + ".");
        }
        long amount = call.param("amount").matches("\\d{1,9}") ? Long.parseLong(call.param("amount")) : 0;
        if (amount < settings.getLong("min") || amount > settings.getLong("max")) {
            throw new Refusal("Jumlah pulsa harus " + BackendData.rupiah(settings.getLong("min")) + " sampai "
                    + BackendData.rupiah(settings.getLong("max")) + ".");
        }
        long receive = amount * rate.getInt("rate") / 100;
        JSONArray conversions = call.data.list(call.user, "pulsa_conversions");
        JSONObject conversion = new JSONObject().put("id", conversions.length() + 1).put("provider_id", rate.getInt("provider_id"))
                .put("phone", phone).put("amount", amount).put("receive", receive).put("destination", rate.getString("number"))
                .put("status", "WP").put("date", BackendData.now());
        conversions.put(conversion);
        return ok(conversion).put("message", "Kirim pulsa " + provider + " " + BackendData.rupiah(amount) + " dari " + phone + " ke "
                + rate.getString("number") + ". Saldo " + BackendData.rupiah(receive) + " masuk setelah pulsa kami terima.");
    }

    /** Whether the number's prefix is one of this operator's (seed "validators"). */
    private static boolean isOf(BackendData data, String phone, int providerId) throws Exception {
        JSONArray validators = (JSONArray) data.seed("validators");
        for (int i = 0; i < validators.length(); i++) {
            JSONObject validator = validators.getJSONObject(i);
            for (int j = 0; j < validator.getJSONArray("providers").length(); j++) {
                if (validator.getJSONArray("providers").getInt(j) == providerId && phone.matches(validator.getString("regex") + ".*")) {
                    return true;
                }
            }
        }
        return false;
    }
}
