package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import com.pasarkuota.apk.R;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.TransactionHistoryAdapter;
import app.config.PpobProduct;
import app.config.TransactionItem;

/**
 * One product (site path /produk/...; Integer extra "id", the voucher's): its name, price and
 * description, its recent buyers, and a buy button to the order page.
 */
public class ProductDetailsActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because this screen calls request directly, not loadPage.
        setContentView(R.layout.product_details_activity);
        // A missing extra sends id 0.
        request("product_details", Collections.singletonMap("id", String.valueOf(getIntent().getIntExtra("id", 0))), true,
                this::showProduct);
    }

    private void showProduct(JSONObject answer) throws JSONException {
        JSONObject results = answer.getJSONObject("results");
        PpobProduct product = PpobProduct.fromJson(context, results);
        ((TextView) findViewById(R.id.name)).setText(product.getName());
        ((TextView) findViewById(R.id.provider)).setText(product.getProviderName());
        ((TextView) findViewById(R.id.price)).setText(product.getPriceText());
        ((TextView) findViewById(R.id.description)).setText(results.optString("description"));
        // The listener holds this product, so the buy button acts only once the answer has
        // arrived.
        findViewById(R.id.buy).setOnClickListener(v -> startActivity(appData.createOrderIntent()
                .putExtra("product_id", product.getProductCode()).putExtra("provider_id", product.getProviderId())));
        // transactions is required; when it is missing this throws after the fields above are
        // already filled.
        JSONArray transactions = results.getJSONArray("transactions");
        TransactionHistoryAdapter adapter = new TransactionHistoryAdapter();
        for (int i = 0; i < transactions.length(); i++) {
            adapter.addItem(TransactionItem.fromJson(transactions.getJSONObject(i)));
        }
        showList(adapter);
    }
}
