package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;
import util.ToastHelper;

/**
 * Verifying the account's phone number (opened by VerificationsActivity with extra "verification_data", its
 * my_verification results): the server sends a code to the number, the user types it back, then the screen returns.
 * EmailVerificationActivity does the same for the e-mail address.
 */
public class PhoneVerificationActivity extends BaseActivity {
    /** The verification this screen does: its key in verification_data's "verifications" and the "type" sent. */
    protected String type = "phone";
    private TextInputEditText codeInput;
    private TextInputLayout codeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code_verification_activity);
        ((TextView) findViewById(R.id.title)).setText(type.equals("phone") ? R.string.phone_verification : R.string.email_verification);
        try {
            // A missing extra, malformed JSON or a missing key ends in the catch below.
            JSONObject data = new JSONObject(getIntent().getStringExtra("verification_data"));
            ((TextView) findViewById(R.id.target)).setText(data.getJSONObject("verifications").getJSONObject(type).getString("data"));
        } catch (JSONException | NullPointerException e) {
            // String.valueOf, since getMessage may be null.
            AlertHelper.showMessage(context, String.valueOf(e.getMessage()), true);
            // Returning leaves both buttons without listeners, so nothing is sent while the screen
            // closes.
            return;
        }
        codeInput = findViewById(R.id.code);
        codeLayout = (TextInputLayout) codeInput.getParent().getParent();
        findViewById(R.id.sendButton).setOnClickListener(v -> send(null));
        findViewById(R.id.verifyButton).setOnClickListener(v -> onVerifyClick());
    }

    private void onVerifyClick() {
        String code = codeInput.getText() == null ? "" : codeInput.getText().toString().trim();
        // The code must be exactly 5 characters after trimming; anything else is refused without a
        // request.
        if (code.length() != 5) {
            codeLayout.setError(getString(R.string.wrong_otp_code));
            return;
        }
        codeLayout.setError(null);
        send(code);
    }

    /** Without a code: has the server send one. With it: has the server check it. */
    private void send(String code) {
        Map<String, String> params = appData.buildRequestParams();
        params.put("type", type);
        // One request name does both steps; only the presence of code tells them apart.
        if (code != null) {
            params.put("code", code);
        }
        callApi("verification", params, R.string.processing, false, json -> {
            if (!json.getBoolean("success")) {
                // A failed send shows a dialog and keeps the screen; a failed check marks the code
                // field.
                if (code == null) {
                    AlertHelper.showMessage(context, json.getString("message"), false);
                } else {
                    codeLayout.setError(json.getString("message"));
                }
            } else if (code == null) {
                ((TextView) findViewById(R.id.message)).setText(json.getJSONObject("results").getString("message"));
                // The code field and the verify button are made visible only after a code was
                // sent.
                codeLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.verifyButton).setVisibility(View.VISIBLE);
                codeInput.requestFocus();
            } else {
                ToastHelper.make(context, json.getJSONObject("results").getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                // RESULT_OK tells the opener the verification succeeded.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
