package com.w38s;

import android.os.Bundle;
import android.widget.EditText;

import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;

/**
 * Editing the profile (app path /in-app/edit-profile): name, e-mail and phone, saved through the
 * server.
 */
public class EditProfileActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);
        findViewById(R.id.save).setOnClickListener(v -> save());
        // The fields are filled from the server. A save made before the reply arrives sends
        // whatever has been typed.
        request("account", null, true, this::showProfile);
    }

    private void showProfile(JSONObject answer) throws JSONException {
        JSONObject account = answer.getJSONObject("results");
        ((EditText) findViewById(R.id.name)).setText(account.getString("name"));
        ((EditText) findViewById(R.id.email)).setText(account.getString("email"));
        ((EditText) findViewById(R.id.phone)).setText(account.getString("phone"));
    }

    private void save() {
        // A null map means a field failed its check, and nothing is sent.
        Map<String, String> fields = readFields(R.id.nameLayout, R.id.emailLayout, R.id.phoneLayout);
        if (fields != null) {
            hideKeyboard();
            // true closes the screen after the message. AccountActivity reloads on resume, so the
            // edit shows there.
            request("edit_profile", fields, false, answer -> AlertHelper.showMessage(context, answer.getString("message"), true));
        }
    }
}
