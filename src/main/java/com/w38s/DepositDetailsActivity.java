package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import com.pasarkuota.apk.R;

import java.util.Collections;

import org.json.JSONObject;

/**
 * A deposit (extra "id", as DepositListAdapter sends it): its amount, payment method, status, date
 * and how to pay it.
 */
public class DepositDetailsActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_details_activity);
        // A missing extra sends id 0. All five values are read as strings, and a missing key
        // throws JSONException and stops filling the rest.
        request("deposit", Collections.singletonMap("id", String.valueOf(getIntent().getIntExtra("id", 0))), true, answer -> {
            JSONObject deposit = answer.getJSONObject("results");
            ((TextView) findViewById(R.id.amount)).setText(deposit.getString("amount"));
            ((TextView) findViewById(R.id.payment)).setText(deposit.getString("payment"));
            ((TextView) findViewById(R.id.status)).setText(deposit.getString("status"));
            ((TextView) findViewById(R.id.date)).setText(deposit.getString("date"));
            ((TextView) findViewById(R.id.instructions)).setText(deposit.getString("instructions"));
        });
    }
}
