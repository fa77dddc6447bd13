package com.w38s.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.pasarkuota.apk.R;
import com.w38s.BaseActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import loading.LoadingDialog;
import util.ApiClient;
import util.ToastHelper;

/**
 * Changing the password (app path /in-app/settings/change-password): the current password and the
 * new one, sent to change-password; the screen closes once the server has taken it.
 */
public class PasswordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_password);
        setContentView(R.layout.activity_password);
        EditText password = findViewById(R.id.password);
        EditText newPassword = findViewById(R.id.new_password);
        findViewById(R.id.save).setOnClickListener(v -> save(password.getText().toString(), newPassword.getText().toString()));
    }

    private void save(String password, String newPassword) {
        hideKeyboard();
        // Not cancelable, so it stays up until onSuccess or onError dismisses it.
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        dialog.show();
        // The common request params first, then the two passwords added to them.
        Map<String, String> params = appData.buildRequestParams();
        params.put("password", password);
        params.put("new_password", newPassword);
        new ApiClient(this).request(appData.buildApiUrl("change-password"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    boolean changed = json.getBoolean("success");
                    // The server's message is shown either way; the screen closes only when
                    // success is true.
                    ToastHelper.make(context, json.getString("message"), Toast.LENGTH_LONG, changed ? ToastHelper.SUCCESS : ToastHelper.ERROR).show();
                    if (changed) finish();
                } catch (JSONException e) {
                    // An unreadable answer is shown as an error toast with the parse message.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                ToastHelper.make(context, message, Toast.LENGTH_LONG, ToastHelper.ERROR).show();
            }
        });
    }
}
