package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pasarkuota.apk.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.LogoutHelper;

/**
 * The account screen (site paths /akun/profil and /user/logout): the account the server holds, with
 * editing the profile and logging out.
 */
public class AccountActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        // context was set by BaseActivity.onCreate, which super.onCreate has already run.
        findViewById(R.id.editProfile).setOnClickListener(v -> startActivity(new Intent(context, EditProfileActivity.class)));
        findViewById(R.id.logout).setOnClickListener(v -> LogoutHelper.showLogoutConfirm(context));
    }

    /** Loaded on each return, so an edited profile shows. */
    @Override
    protected void onResume() {
        super.onResume();
        request("account", null, true, this::showAccount);
    }

    private void showAccount(JSONObject answer) throws JSONException {
        // A missing key throws JSONException out of the listener, and the fields set before it
        // stay filled.
        JSONObject account = answer.getJSONObject("results");
        ((TextView) findViewById(R.id.name)).setText(account.getString("name"));
        ((TextView) findViewById(R.id.username)).setText(account.getString("username"));
        ((TextView) findViewById(R.id.email)).setText(account.getString("email"));
        ((TextView) findViewById(R.id.phone)).setText(account.getString("phone"));
        ((TextView) findViewById(R.id.balance)).setText(account.getString("balance_str"));
    }
}
