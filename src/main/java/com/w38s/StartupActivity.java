package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.pasarkuota.apk.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.LogoutHelper;
import app.checkout.PinDialogHelper;
import util.ApiClient;
import util.ToastHelper;

/**
 * The launcher, and where sign-in and the verification screen restart the app (with no extras). Without a
 * stored session it stores the server's config (which sign-in and registration read) and opens the intro,
 * also when that request fails. With one it first applies the app lock (Settings' PIN app switch: the
 * stored app PIN, or the fingerprint where that is switched on too, the PIN after a failed or cancelled
 * prompt), then stores the server's config, products, main page and payments, which HomeActivity reads from
 * the store, and opens Home; a session the server refuses is cleared after its message and sign-in opens
 * (LogoutHelper). It finishes after handing on; cancelling the lock closes it.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing username or token counts as no session, so the lock is never asked for.
        if (appData.getUsername().isEmpty() || appData.getToken().isEmpty()) {
            loadConfig();
        } else if (!appData.isPinAppEnabled()) {
            load();
        } else if (appData.getPrefs().getBoolean("pref_fingerprint", false)) {
            askFingerprint();
        } else {
            askPin();
        }
    }

    private void askFingerprint() {
        new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                askPin();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                load();
            }
        }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.finger_print))
                .setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setNegativeButtonText(getString(R.string.pin)).build());
    }

    private void askPin() {
        new PinDialogHelper(this).setListener(new PinDialogHelper.PinListener() {
            @Override
            public void onPinSubmitted(PinDialogHelper helper, String pin) {
                helper.dismissDialog();
                // Checked against the stored app PIN; a wrong one asks again, with no limit on
                // tries.
                if (pin.equals(appData.getPinApp())) {
                    load();
                } else {
                    ToastHelper.make(context, getString(R.string.wrong_pin), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    askPin();
                }
            }

            @Override
            public void onPinCancelled(PinDialogHelper helper) {
                helper.dismissDialog();
                // Cancelling closes this screen without loading anything.
                finish();
            }
        }).showDialog();
    }

    private void load() {
        Map params = appData.buildRequestParams();
        // Four answers in one request, each under its own name in the reply.
        params.put("requests[0]", "config");
        params.put("requests[1]", "products");
        params.put("requests[2]", "main_page");
        params.put("requests[3]", "payments");
        new ApiClient(this).request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The session is refused: the user data is cleared when the message is
                    // dismissed, however it is dismissed.
                    if (!json.getBoolean("success")) {
                        new AlertBuilder(context).setMessage(json.getString("message")).setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener(dialog -> LogoutHelper.clearUserData(context, dialog, DialogInterface.BUTTON_POSITIVE)).show();
                        return;
                    }
                    // saveConfig receives the whole reply.
                    appData.saveConfig(json);
                    // Each part is required; Home opens only after all four are saved, though a
                    // missing one leaves the earlier ones stored.
                    appData.saveProducts(json.getJSONObject("products").getJSONArray("results"));
                    appData.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                    appData.savePayments(json.getJSONObject("payments").getJSONArray("results"));
                    open(HomeActivity.class);
                } catch (JSONException e) {
                    // Malformed data shows its message and closes the screen.
                    AlertHelper.showMessage(context, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                AlertHelper.showMessage(context, message, true);
            }
        });
    }

    private void loadConfig() {
        Map params = appData.buildRequestParams();
        params.put("requests[0]", "config");
        new ApiClient(this).request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A refused config is ignored; the intro opens either way.
                    if (json.getBoolean("success")) {
                        appData.saveConfig(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                open(IntroActivity.class);
            }

            @Override
            public void onError(String message) {
                open(IntroActivity.class);
            }
        });
    }

    private void open(Class screen) {
        startActivity(new Intent(this, screen));
        // Finishing keeps this screen out of the back stack behind Home or the intro.
        finish();
    }
}
