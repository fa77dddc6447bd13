package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.TransactionDetailAdapter;
import app.checkout.AlertHelper;
import app.config.DetailItem;
import util.ApiClient;

/**
 * A transaction (extras "id", and "data": the transaction-details answer its caller already has): its status and
 * its rows as the server gives them. Pulling down asks the server again.
 */
public class TransactionDetailsActivity extends BaseActivity {
    int id;
    TextView statusView;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    final ArrayList<DetailItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details_activity);
        // 0 when the extra is missing, and the request then asks for transaction 0.
        id = getIntent().getIntExtra("id", 0);
        statusView = findViewById(R.id.status);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this::load);
        String data = getIntent().getStringExtra("data");
        // The caller's answer is shown at once with no request; only when there is none, or it
        // holds an error, is the server asked.
        if (data == null || show(data) != null) {
            load();
        }
    }

    private void load() {
        refreshLayout.setRefreshing(true);
        app.requestTransactionDetails(new ApiClient(this), id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                String error = show(response);
                // An answer that arrives but cannot be shown is reported like a connection
                // failure.
                if (error != null) {
                    onError(error);
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                refreshLayout.setRefreshing(false);
                // items.isEmpty() tells showMessage whether any rows are on screen yet.
                AlertHelper.showMessage(context, message, items.isEmpty());
            }
        });
    }

    /**
     * Shows the transaction of a transaction-details answer (and keeps the balance its account part gives);
     * returns the error instead when it holds none.
     */
    private String show(String response) {
        try {
            JSONObject answer = new JSONObject(response);
            // When the whole answer failed, it is read as the details answer itself, so its
            // message is the one returned.
            JSONObject details = answer.getBoolean("success") ? answer.getJSONObject("transaction_details") : answer;
            if (!details.getBoolean("success")) {
                return details.getString("message");
            }
            JSONObject account = answer.optJSONObject("account");
            // The balance is stored only when the account part exists and succeeded; without it
            // the screen still shows.
            if (account != null && account.optBoolean("success")) {
                app.getPrefs().edit().putString("balance_str", account.getJSONObject("results").getString("balance_str")).apply();
            }
            JSONObject results = details.getJSONObject("results");
            setTitle(getString(R.string.transaction) + " #" + results.getInt("id"));
            statusView.setText(results.getString("status_str"));
            JSONArray rows = results.getJSONArray("details");
            // Cleared just before refilling, so a refresh replaces the rows instead of adding to
            // them; an error before this point leaves the old rows.
            items.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                HashMap<String, Object> params = new HashMap<>();
                JSONObject rowParams = row.optJSONObject("params");
                // A row without params gets an empty map.
                for (Iterator<String> keys = rowParams == null ? null : rowParams.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, rowParams.get(key));
                }
                items.add(new DetailItem(row.getString("label"), row.getString("value"), params));
            }
            recyclerView.setAdapter(new TransactionDetailAdapter(items, results.optString("price_str")));
            return null;
        } catch (JSONException e) {
            // Any missing or mistyped field becomes the returned error.
            return e.getMessage();
        }
    }
}
