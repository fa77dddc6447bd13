package com.w38s;

import android.os.Bundle;

import com.pasarkuota.apk.R;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ProductListAdapter;
import app.config.PpobProduct;

/**
 * Every product of a home-screen section (extras "title" and "product", its voucher ids as
 * List.toString(), e.g. "[3, 7, 12]"); a tap opens the order page of that product and provider.
 */
public class ProductChoicesActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because this screen calls request directly, not loadPage, which would set it.
        setContentView(R.layout.page_activity);
        setTitle(getIntent().getStringExtra("title"));
        // vouchers_by_id takes the ids each after a comma: ",3,7,12".
        String ids = String.valueOf(getIntent().getStringExtra("product")).replaceAll("[\\[\\] ]", "").replaceAll("^,*", ",");
        // "^,*" swaps any leading commas, or none, for exactly one. A missing extra becomes the
        // text "null" and is sent as ",null".
        request("vouchers_by_id", Collections.singletonMap("id", ids), true, this::showProducts);
    }

    private void showProducts(JSONObject answer) throws JSONException {
        JSONArray results = answer.getJSONArray("results");
        ProductListAdapter adapter = new ProductListAdapter(this);
        for (int i = 0; i < results.length(); i++) {
            adapter.addItem(PpobProduct.fromJson(context, results.getJSONObject(i)));
        }
        // The order intent carries this product's code and provider.
        adapter.setOnItemClickListener((list, position, product) -> startActivity(appData.createOrderIntent()
                .putExtra("product_id", product.getProductCode()).putExtra("provider_id", product.getProviderId())));
        showList(adapter);
    }
}
