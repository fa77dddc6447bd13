package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import org.json.JSONArray;

import app.adapter.NextPageListener;
import app.adapter.TransactionListAdapter;
import app.config.Transaction;

/**
 * The user's transactions (site path /akun/riwayat-transaksi), newest first, with their product's
 * image when product images are shown; a tap opens the transaction's details.
 */
public class TransactionsActivity extends PageActivity {
    private TransactionListAdapter adapter;
    private final NextPageListener nextPage = new NextPageListener(this::load);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_activity);
        adapter = new TransactionListAdapter(appData.isProductImageShown());
        adapter.setOnItemClickListener((view, index, transaction) ->
                startActivity(new Intent(context, TransactionDetailsActivity.class).putExtra("id", transaction.getId())));
        showList(adapter);
        ((RecyclerView) findViewById(R.id.recyclerView)).addOnScrollListener(nextPage);
        // Pages count from 1.
        load(1);
    }

    private void load(int page) {
        // Each page's results are appended to the same adapter.
        requestPage("transactions", page, page == 1, nextPage, answer -> {
            JSONArray results = answer.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                adapter.addItem(Transaction.fromJson(context, results.getJSONObject(i)));
            }
            // pages, the total count, goes to nextPage only after this page's items are added.
            nextPage.loaded(answer.getInt("pages"));
        });
    }
}
