package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.Map;

import util.ToastHelper;

/**
 * Resetting a forgotten password (LoginActivity's link, site path /user/forgot-password): the user names the account
 * by username or e-mail, the server sends a new password to the account's e-mail, and the login screen opens.
 */
public class PasswordActivity extends BaseActivity {
    private TextInputEditText accountInput;
    private TextInputLayout accountLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);
        accountInput = findViewById(R.id.username);
        // The grandparent is taken as the TextInputLayout, since the Material field nests its
        // EditText in an inner frame.
        accountLayout = (TextInputLayout) accountInput.getParent().getParent();
        findViewById(R.id.button).setOnClickListener(v -> resetPassword());
    }

    private void resetPassword() {
        // A null text counts as empty and so fails the length check.
        String account = accountInput.getText() == null ? "" : accountInput.getText().toString().trim();
        // Fewer than 4 characters after trimming is refused without a request.
        if (account.length() < 4) {
            accountLayout.setError(getString(R.string.error_username_length));
            return;
        }
        accountLayout.setError(null);
        Map<String, String> params = dataStore.buildRequestParams();
        // The stored session is left out, so the account is named only by the username sent.
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("username", account);
        callApi("forgot-password", params, R.string.processing, false, json -> {
            if (json.getBoolean("success")) {
                ToastHelper.make(context, json.getJSONObject("results").getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            } else {
                accountLayout.setError(json.getString("message"));
            }
        });
    }
}
