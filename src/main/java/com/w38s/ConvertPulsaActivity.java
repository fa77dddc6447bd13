package com.w38s;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;

/**
 * Converting phone credit to balance (app path /in-app/convert-pulsa): the operator, the number the
 * credit comes from and its amount go to the server, whose answer tells where to send it.
 */
public class ConvertPulsaActivity extends PageActivity {
    /**
     * This list runs parallel to the spinner: entry i is the id of the i-th name shown.
     */
    private final List<String> providerIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convert_pulsa_activity);
        findViewById(R.id.submit).setOnClickListener(v -> submit());
        request("convert_pulsa_rates", null, true, this::showProviders);
    }

    /** Each operator with the share of the credit paid as balance. */
    private void showProviders(JSONObject answer) throws JSONException {
        JSONArray results = answer.getJSONArray("results");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject provider = results.getJSONObject(i);
            providerIds.add(provider.getString("provider_id"));
            // getInt truncates, so a rate of 85.5 shows as "(85%)".
            names.add(provider.getString("provider_name") + " (" + provider.getInt("rate") + "%)");
        }
        ((Spinner) findViewById(R.id.provider)).setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
    }

    private void submit() {
        // A null map means a field failed its check, and nothing is sent.
        Map<String, String> fields = readFields(R.id.phoneLayout, R.id.amountLayout);
        if (fields != null) {
            hideKeyboard();
            // The id is found by spinner position, which relies on providerIds keeping the
            // adapter's order.
            fields.put("provider_id", providerIds.get(((Spinner) findViewById(R.id.provider)).getSelectedItemPosition()));
            // true closes this screen once the message is dismissed.
            request("convert_pulsa", fields, false, answer -> AlertHelper.showMessage(context, answer.getString("message"), true));
        }
    }
}
