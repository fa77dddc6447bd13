package app.checkout;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppDataStore;
import loading.LoadingDialog;
import util.ApiClient;
import util.ToastHelper;

/**
 * The PIN setup dialog. launchChat continues a forgotten PIN: the message (the code was sent) above
 * the verification code and the new PIN, saved as setting "pin" with the code. show changes the PIN:
 * the current PIN and the new one, saved as setting "pin" with the current PIN.
 */
public class ChatLauncher {
    private final Activity activity;

    public ChatLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launchChat(String message) {
        // Both dialogs use the same layout. show() turns the code field into the current PIN.
        View view = View.inflate(activity, R.layout.pin_reset_dialog, null);
        EditText code = view.findViewById(R.id.code);
        EditText newPin = view.findViewById(R.id.newPin);
        new AlertBuilder(activity)
                .setTitleRes(R.string.forgot_pin)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> savePin("verification_code", code.getText().toString(), newPin.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void show() {
        View view = View.inflate(activity, R.layout.pin_reset_dialog, null);
        EditText current = view.findViewById(R.id.code);
        current.setHint(R.string.current_pin);
        // A numeric password field, so the digits are masked.
        current.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText newPin = view.findViewById(R.id.newPin);
        new AlertBuilder(activity)
                .setTitleRes(R.string.change_pin)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> savePin("pin", current.getText().toString(), newPin.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** field: verification_code (the code sent for a forgotten PIN) or pin (the current PIN). */
    private void savePin(String field, String code, String pin) {
        // Not cancelable, so the user waits for the server's answer.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        AppDataStore prefs = AppDataStore.getInstance(activity);
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "pin");
        params.put("requests[settings][value]", pin);
        // The key is chosen by the caller, for example "requests[settings][verification_code]" for
        // a forgotten PIN.
        params.put("requests[settings][" + field + "]", code);
        params.put("requests[settings][refresh]", "0");
        new ApiClient(activity).request(prefs.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // On success the outcome sits under "settings". Otherwise the top-level object
                    // carries success and message itself.
                    JSONObject settings = json.getBoolean("success") ? json.getJSONObject("settings") : json;
                    boolean saved = settings.getBoolean("success");
                    // The app lock (StartupActivity) compares with its own copy of the PIN.
                    if (saved && prefs.isPinAppEnabled()) {
                        prefs.setPinApp(pin);
                    }
                    ToastHelper.make(activity, settings.getString("message"), Toast.LENGTH_LONG,
                            saved ? ToastHelper.SUCCESS : ToastHelper.ERROR).show();
                } catch (JSONException e) {
                    // An unreadable answer is shown like a failed request.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ToastHelper.make(activity, message, Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            }
        });
    }
}
