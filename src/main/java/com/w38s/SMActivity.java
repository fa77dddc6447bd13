package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONArray;

import app.adapter.NextPageListener;
import app.adapter.StatusHistoryAdapter;
import app.checkout.PinDialogHelper;
import app.config.StatusHistoryItem;
import util.ToastHelper;

/**
 * Sending money from the balance to a bank account (site path /akun/kirim-uang): the form (bank,
 * account number and name, amount; confirmed with the password, or with the transaction PIN when PIN
 * transactions are on) and, below it, what was sent before, newest first. After a transfer the screen
 * starts again, as the balance screen does.
 */
public class SMActivity extends PageActivity {
    /**
     * Lives as long as the screen: each history page is appended to this one adapter.
     */
    private final StatusHistoryAdapter adapter = new StatusHistoryAdapter();
    /**
     * The scroll listener asks for the next page through loadHistory.
     */
    private final NextPageListener nextPage = new NextPageListener(this::loadHistory);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity);
        // With PIN transactions on, the password field is hidden and the PIN dialog confirms
        // instead.
        if (appData.isPinTrxEnabled()) {
            findViewById(R.id.passwordLayout).setVisibility(View.GONE);
        }
        findViewById(R.id.button).setOnClickListener(v -> submit());
        showList(adapter);
        ((RecyclerView) findViewById(R.id.recyclerView)).addOnScrollListener(nextPage);
        // Pages count from 1.
        loadHistory(1);
    }

    private void loadHistory(int page) {
        // false: a failed history page leaves the form usable.
        requestPage("send_money_history", page, false, nextPage, answer -> {
            JSONArray results = answer.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                adapter.addItem(StatusHistoryItem.fromJson(results.getJSONObject(i)));
            }
            // The answer's page count goes to the scroll listener.
            nextPage.loaded(answer.getInt("pages"));
        });
    }

    private void submit() {
        boolean pin = appData.isPinTrxEnabled();
        // With PIN on, the hidden password field is left out of the check, since it is never
        // filled then.
        Map<String, String> fields = pin
                ? readFields(R.id.bankLayout, R.id.accountNumberLayout, R.id.accountNameLayout, R.id.amountLayout)
                : readFields(R.id.bankLayout, R.id.accountNumberLayout, R.id.accountNameLayout, R.id.amountLayout, R.id.passwordLayout);
        if (fields == null) {
            return;
        }
        if (!pin) {
            send(fields);
            return;
        }
        new PinDialogHelper(this).setListener(new PinDialogHelper.PinListener() {
            @Override
            public void onPinSubmitted(PinDialogHelper pinDialogHelper, String pin) {
                pinDialogHelper.dismissDialog();
                // The PIN is added to the map readFields returned and sent under the key pin.
                fields.put("pin", pin);
                send(fields);
            }

            @Override
            public void onPinCancelled(PinDialogHelper pinDialogHelper) {
                pinDialogHelper.dismissDialog();
            }
        }).showDialog();
    }

    private void send(Map<String, String> fields) {
        // false: a refused transfer keeps the screen and what was typed.
        request("send_money", fields, false, answer -> {
            ToastHelper.make(context, answer.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
            // Restarting with the same Intent empties the form and reloads the history from page
            // 1.
            startActivity(getIntent());
            finish();
        });
    }
}
