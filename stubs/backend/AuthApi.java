/*
 * A stand-in for the app's server (for the tests and the start command): signing in and registering.
 * login (with its OTP step), sign-with-google, register-terms, pre-register (send and check a code the
 * stand-in issues; it prints each code it "sends") and register.
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuthApi implements BackendServer.Area {
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    static final String PHONE = "08\\d{7,13}";

    @Override
    public void register(BackendServer server) {
        server.endpoint("login", false, this::login);
        server.endpoint("sign-with-google", false, this::signInWithGoogle);
        server.endpoint("register-terms", false, this::terms);
        server.endpoint("pre-register", false, this::preRegister);
        server.endpoint("register", false, this::register);
    }

    /** Digits only, 628... as 08... (as the app sends it at register). */
    static String normalizePhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return digits.startsWith("628") ? "0" + digits.substring(2) : digits;
    }

    private static JSONObject signedIn(BackendData data, String username) throws JSONException {
        return ok(new JSONObject().put("otp", "").put("token", data.createSession(username)));
    }

    /** username + password; a user whose security asks for an OTP gets it sent, then sends it as password. */
    private JSONObject login(Call call) throws Exception {
        JSONObject user = call.data.user(call.param("username"));
        if (user == null) {
            throw new Refusal("Username atau password salah.");
        }
        String username = user.getString("username");
        String password = call.param("password");
        String code = call.data.loginCode(username);
        if (code != null && code.equals(password)) {
            call.data.clearLoginCode(username);
            return signedIn(call.data, username);
        }
        if (!user.getString("password").equals(password)) {
            throw new Refusal(code != null && password.matches("\\d{5}") ? "Kode OTP salah." : "Username atau password salah.");
        }
        String channel = user.getJSONObject("security").getString("otp");
        if (channel.isEmpty() || channel.equals("none")) {
            return signedIn(call.data, username);
        }
        call.data.newLoginCode(username);
        return ok(new JSONObject().put("otp", channel).put("otp_value", user.getString(channel.equals("email") ? "email" : "phone")));
    }

    /** A known email signs its user in; an unknown one gets a token proving the email, for register. */
    private JSONObject signInWithGoogle(Call call) throws Exception {
        String email = call.param("email").trim();
        if (call.param("token").isEmpty() || !email.matches(EMAIL)) {
            throw new Refusal("Masuk dengan Google gagal, silakan coba lagi.");
        }
        JSONObject user = call.data.userBy("email", email);
        if (user == null) {
            return ok(new JSONObject().put("username", "").put("email", email).put("token", call.data.newProof("email", email)));
        }
        String username = user.getString("username");
        return ok(new JSONObject().put("username", username).put("email", user.getString("email"))
                .put("token", call.data.createSession(username)));
    }

    private JSONObject terms(Call call) throws Exception {
        return new JSONObject().put("success", true).put("recaptcha_key", call.data.seed("recaptcha_key"));
    }

    /** Without "code": sends a code to the phone (WhatsApp) or email. With it: checks the code once. */
    private JSONObject preRegister(Call call) throws Exception {
        boolean whatsapp = call.params.containsKey("phone");
        String type = whatsapp ? "whatsapp" : "email";
        String field = whatsapp ? "phone" : "email";
        String identity = whatsapp ? normalizePhone(call.param("phone")) : call.param("email").trim();
        if (!call.params.containsKey("code")) {
            if (!identity.matches(whatsapp ? PHONE : EMAIL)) {
                throw new Refusal(whatsapp ? "Nomor WhatsApp tidak valid." : "Alamat email tidak valid.");
            }
            if (call.data.userBy(field, identity) != null) {
                throw new Refusal(whatsapp ? "Nomor WhatsApp sudah terdaftar." : "Email sudah terdaftar.");
            }
            return ok(new JSONObject().put(field, identity).put("token", call.data.newCodeSession(type, identity))
                    .put("message", "Kode verifikasi telah dikirim ke " + (whatsapp ? "WhatsApp " : "email ") + identity + "."));
        }
        JSONObject session = call.data.codeSession(call.param("token"));
        if (session == null || !session.getString("type").equals(type) || !session.getString("identity").equals(identity)) {
            throw new Refusal("Sesi verifikasi tidak valid, silakan kirim ulang kode.");
        }
        if (session.getBoolean("used")) {
            throw new Refusal("Kode verifikasi sudah digunakan.");
        }
        if (!session.getString("code").equals(call.param("code"))) {
            throw new Refusal("Kode verifikasi salah.");
        }
        session.put("used", true);
        return ok(new JSONObject().put("token", call.data.newProof(type, identity)).put(field, identity));
    }

    /** Creates a user whose email or phone was proven (pre-register or sign-with-google). */
    private JSONObject register(Call call) throws Exception {
        String username = call.param("username").trim();
        String email = call.param("email").trim();
        String phone = normalizePhone(call.param("phone"));
        String password = call.param("password");
        String pin = call.param("pin");
        // 16 at most: the app's login form takes no longer name.
        if (!username.matches("\\w{4,16}")) {
            throw new Refusal("Username harus 4 sampai 16 huruf, angka atau garis bawah.");
        }
        if (password.length() < 6 || password.length() > 32) {
            throw new Refusal("Password harus 6 sampai 32 karakter.");
        }
        if (!email.matches(EMAIL)) {
            throw new Refusal("Alamat email tidak valid.");
        }
        if (!phone.matches(PHONE)) {
            throw new Refusal("Nomor HP tidak valid.");
        }
        if (!pin.matches("(\\d{4,6})?")) {
            throw new Refusal("PIN harus 4 sampai 6 angka.");
        }
        if (call.data.user(username) != null) {
            throw new Refusal("Username sudah digunakan.");
        }
        if (call.data.userBy("email", email) != null) {
            throw new Refusal("Email sudah terdaftar.");
        }
        if (call.data.userBy("phone", phone) != null) {
            throw new Refusal("Nomor HP sudah terdaftar.");
        }
        boolean emailVerified = call.data.hasProof(call.param("email_token"), "email", email);
        boolean phoneVerified = call.data.hasProof(call.param("phone_token"), "whatsapp", phone);
        if (!emailVerified && !phoneVerified) {
            throw new Refusal("Verifikasi email atau nomor WhatsApp Anda terlebih dahulu.");
        }
        call.data.dropProof(call.param("email_token"));
        call.data.dropProof(call.param("phone_token"));
        call.data.addUser(new JSONObject().put("username", username).put("password", password).put("name", username)
                .put("email", email).put("phone", phone).put("balance", 0).put("pin", pin)
                .put("security", new JSONObject().put("otp", "none").put("login_notify", false).put("password_verify", "no"))
                .put("verified", new JSONObject().put("phone", phoneVerified).put("email", emailVerified).put("ktp", false))
                .put("notifications", new JSONArray()));
        return new JSONObject().put("success", true).put("message", "Pendaftaran berhasil, silakan masuk.");
    }
}
