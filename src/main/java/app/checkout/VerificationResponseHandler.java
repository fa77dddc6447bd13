/*
 * Parses the server reply to the verification-code request and passes the result to the
 * ForgotPinRequester's listener. The loading dialog is dismissed first on every path. A reply
 * counts as sent only when both the top-level and the settings success flags are true. Every other
 * shape, including a reply that is not valid JSON, ends in onVerificationError.
 */
package app.checkout;

import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;

class VerificationResponseHandler implements ApiClient.ApiCallback {
    final LoadingDialog loadingDialog;
    final ForgotPinRequester requester;

    VerificationResponseHandler(ForgotPinRequester requester, LoadingDialog loadingDialog) {
        this.requester = requester;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            String confirmMessage = "";
            // Trace: {"success":true,"settings":{"success":true}} has no message, so the fixed
            // default text is sent. {"success":true,"settings":{"success":false}} reports an empty
            // string as the error.
            if (json.getBoolean("success")) {
                if (json.has("settings")) {
                    if (json.getJSONObject("settings").getBoolean("success")) {
                        if (json.getJSONObject("settings").has("message")) {
                            confirmMessage = json.getJSONObject("settings").getString("message");
                        } else {
                            confirmMessage = "Silakan masukkan kode verifikasi yang telah kami kirim ke email kamu.";
                        }
                        requester.listener.onVerificationSent(confirmMessage);
                    } else {
                        if (json.getJSONObject("settings").has("message")) {
                            confirmMessage = json.getJSONObject("settings").getString("message");
                        }
                        requester.listener.onVerificationError(confirmMessage);
                    }
                } else {
                    requester.listener.onVerificationError("No configuration file!");
                }
            } else {
                // A false top-level flag requires a "message" key. If it is missing, getString
                // throws, and the exception's message is reported instead.
                requester.listener.onVerificationError(json.getString("message"));
            }
        } catch (JSONException e) {
            // Also covers a missing "success" key or "settings" flag, or a body that is not JSON.
            requester.listener.onVerificationError(e.getMessage());
        }
    }

    @Override
    public void onError(String message) {
        loadingDialog.dismiss();
        // Transport errors pass the client's message through unchanged.
        requester.listener.onVerificationError(message);
    }
}
