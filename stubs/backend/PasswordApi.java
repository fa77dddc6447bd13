/*
 * A stand-in for the app's server (for the tests and the start command): changing the password. The
 * change-password endpoint takes the current password and the new one (6 to 32 characters, as at
 * register); login takes the new one from then on.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import org.json.JSONObject;

class PasswordApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        server.endpoint("change-password", true, this::changePassword);
    }

    private JSONObject changePassword(Call call) throws Exception {
        if (!call.param("password").equals(call.user.getString("password"))) {
            throw new Refusal("Password sekarang salah.");
        }
        String password = call.param("new_password");
        if (password.length() < 6 || password.length() > 32) {
            throw new Refusal("Password baru harus 6 sampai 32 karakter.");
        }
        call.user.put("password", password);
        return new JSONObject().put("success", true).put("message", "Password baru disimpan.");
    }
}
