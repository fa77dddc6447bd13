/*
 * A stand-in for the app's server (for the tests and the start command): proving the account's phone number, e-mail
 * address and identity card (verification; the codes it "sends" are printed), and resetting a forgotten password
 * (forgot-password; the new password it "e-mails" is printed).
 */
package backend;

import static backend.BackendServer.ok;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;

class SigninApi implements BackendServer.Area {
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(BackendServer server) {
        server.endpoint("verification", true, this::verification);
        server.endpoint("forgot-password", false, this::forgotPassword);
    }

    /** type phone or email: without "code" sends a code to it, with it checks the code; type ktp: number and photo. */
    private JSONObject verification(Call call) throws Exception {
        String type = call.param("type");
        JSONObject verified = call.user.getJSONObject("verified");
        if (!verified.has(type)) {
            throw new Refusal("Jenis verifikasi tidak dikenal.");
        }
        if (verified.getBoolean(type)) {
            throw new Refusal("Data ini sudah terverifikasi.");
        }
        if (type.equals("ktp")) {
            return ktp(call, verified);
        }
        String name = type.equals("phone") ? "Nomor HP" : "Email";
        JSONObject codes = call.user.optJSONObject("verification_codes");
        if (codes == null) {
            codes = new JSONObject();
            call.user.put("verification_codes", codes);
        }
        if (!call.params.containsKey("code")) {
            String code = String.format("%05d", random.nextInt(100000));
            codes.put(type, code);
            System.out.println("backend: kode verifikasi " + type + " untuk " + call.user.getString("username") + ": " + code);
            return ok(new JSONObject().put("message", "Kode verifikasi telah dikirim ke " + call.user.getString(type) + "."));
        }
        if (!codes.has(type)) {
            throw new Refusal("Kirim kode verifikasi terlebih dahulu.");
        }
        if (!codes.getString(type).equals(call.param("code"))) {
            throw new Refusal("Kode verifikasi salah.");
        }
        codes.remove(type);
        verified.put(type, true);
        return ok(new JSONObject().put("message", name + " berhasil diverifikasi."));
    }

    /** A 16-digit NIK and a JPEG or PNG photo (Base64) of the card. */
    private JSONObject ktp(Call call, JSONObject verified) throws Exception {
        String number = call.param("ktp_number").trim();
        if (!number.matches("\\d{16}")) {
            throw new Refusal("NIK harus 16 angka.");
        }
        byte[] photo;
        try {
            photo = Base64.getMimeDecoder().decode(call.param("ktp_photo"));
        } catch (IllegalArgumentException e) {
            photo = new byte[0];
        }
        boolean jpeg = photo.length > 3 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8;
        boolean png = photo.length > 8 && photo[1] == 'P' && photo[2] == 'N' && photo[3] == 'G';
        if (!jpeg && !png) {
            throw new Refusal("Foto KTP harus berupa gambar JPG atau PNG.");
        }
        call.user.put("ktp", new JSONObject().put("number", number).put("photo_bytes", photo.length));
        verified.put("ktp", true);
        return ok(new JSONObject().put("message", "KTP berhasil diverifikasi."));
    }

    /** The account by username or e-mail gets a new password, "sent" to its e-mail address. */
    private JSONObject forgotPassword(Call call) throws Exception {
        String account = call.param("username").trim();
        JSONObject user = call.data.user(account);
        if (user == null) {
            user = call.data.userBy("email", account);
        }
        if (user == null) {
            throw new Refusal("Akun tidak ditemukan.");
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        user.put("password", password.toString());
        String email = user.getString("email");
        System.out.println("backend: password baru untuk " + user.getString("username") + " dikirim ke " + email + ": " + password);
        return ok(new JSONObject().put("message", "Password baru telah dikirim ke email "
                + email.replaceAll("(?<=^.).*(?=@)", "***") + "."));
    }
}
