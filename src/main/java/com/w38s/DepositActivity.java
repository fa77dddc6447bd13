package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

import app.adapter.DepositListAdapter;
import app.adapter.NextPageListener;
import app.config.Deposit;
import app.config.PaymentMethod;
import util.ToastHelper;

/**
 * Topping up the balance (site path /akun/deposit): a new deposit request (amount and one of the
 * enabled payment methods the store holds, the balance itself aside) and the deposits made before,
 * newest first; a tap on one opens its details. A new request opens its details (how to pay it) over
 * this screen, started again.
 */
public class DepositActivity extends PageActivity {
    /**
     * This list runs parallel to the spinner's names: spinner position i is payments.get(i).
     */
    private final ArrayList<PaymentMethod> payments = new ArrayList<>();
    private final DepositListAdapter adapter = new DepositListAdapter();
    private final NextPageListener nextPage = new NextPageListener(this::load);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        // getPaymentMethods yields untyped objects, and each one is cast to PaymentMethod.
        for (Object method : appData.getPaymentMethods()) {
            PaymentMethod payment = (PaymentMethod) method;
            if (payment.isEnabled() && !payment.getCode().equals("balance")) {
                payments.add(payment);
                names.add(payment.getName());
            }
        }
        ((Spinner) findViewById(R.id.payment)).setAdapter(names);
        findViewById(R.id.button).setOnClickListener(v -> submit());
        showList(adapter);
        ((RecyclerView) findViewById(R.id.recyclerView)).addOnScrollListener(nextPage);
        load(1);
    }

    private void load(int page) {
        requestPage("deposits", page, page == 1, nextPage, answer -> {
            JSONArray results = answer.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                // Items are appended, so the list keeps the server's order across pages.
                adapter.addItem(Deposit.fromJson(results.getJSONObject(i)));
            }
            // The reply's page count goes to nextPage, which calls load for the later pages.
            nextPage.loaded(answer.getInt("pages"));
        });
    }

    private void submit() {
        Map<String, String> fields = readFields(R.id.amountLayout);
        if (fields == null) {
            return;
        }
        int selected = ((Spinner) findViewById(R.id.payment)).getSelectedItemPosition();
        // With no selection (-1, an empty spinner), an empty code is sent instead of indexing the
        // list.
        fields.put("payment", selected < 0 ? "" : payments.get(selected).getCode());
        request("deposit_request", fields, false, answer -> {
            ToastHelper.make(context, answer.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
            // This screen restarts first, so the fresh list sits under the details screen that
            // opens next. Back then returns to the updated list.
            startActivity(getIntent());
            finish();
            startActivity(new Intent(context, DepositDetailsActivity.class).putExtra("id", answer.getJSONObject("results").getInt("id")));
        });
    }
}
