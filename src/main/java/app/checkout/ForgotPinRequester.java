/*
 * Asks the user to confirm a forgot-PIN request and, on confirmation, sends a settings call asking
 * the server for a verification code. A listener must be set through setListener before
 * showConfirm; without one, only an error toast appears and no dialog opens. The request shows a
 * loading dialog that cannot be cancelled. It passes that dialog and this requester to
 * VerificationResponseHandler, which dismisses the dialog and reports the result through the
 * listener field.
 */
package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.pasarkuota.apk.R;

import java.util.Map;

import loading.LoadingDialog;

import app.config.AppDataStore;

import util.ApiClient;
import util.ToastHelper;

public class ForgotPinRequester {
    private final Activity activity;
    /**
     * Package-visible so VerificationResponseHandler can call it once the response arrives.
     */
    ForgotPinListener listener;

    public ForgotPinRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts from the store's common request params and adds a settings "set" action for the key
     * request_pin_verification_code, with an empty value and refresh 0. The request goes to the
     * store's "get" API URL.
     */
    private void requestVerificationCode(DialogInterface dialogInterface, int which) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        AppDataStore prefs = AppDataStore.getInstance(activity);
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "request_pin_verification_code");
        params.put("requests[settings][value]", "");
        params.put("requests[settings][refresh]", "0");
        new ApiClient(activity).request(prefs.buildApiUrl("get"),
                params, new VerificationResponseHandler(this, loadingDialog));
    }

    private static void cancelForgot(DialogInterface dialogInterface, int which) {}

    public ForgotPinRequester setListener(ForgotPinListener listener) {
        this.listener = listener;
        return this;
    }

    public void showConfirm() {
        if (listener != null) {
            // The message comes from the stored config under forgot_pin_message and falls back to
            // the bundled string. The cast assumes the stored value is a String.
            new AlertBuilder(activity)
                    .setTitleRes(R.string.forgot_pin)
                    .setMessage((String) AppDataStore.getInstance(activity).getConfigValue("forgot_pin_message", activity.getString(R.string.forgot_pin_message)))
                    .setPositiveButton(R.string.send_verification_code, (dialog, which) -> requestVerificationCode(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> cancelForgot(dialog, which))
                    .show();
        } else {
            ToastHelper.make(activity, "Event listener is required!", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }

    public interface ForgotPinListener {
        void onVerificationSent(String message);
        void onVerificationError(String error);
    }
}
