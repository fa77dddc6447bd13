package app.checkout;

import android.app.Activity;
import android.content.Intent;

import com.pasarkuota.apk.R;
import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.PpobProduct;

/**
 * The products a check transaction offers (its details' product_choices: title, items of vouchers): picking one
 * starts its order flow; closing the list opens the check transaction.
 */
public class ProductChoiceDialog {
    private final Activity activity;
    private final int transactionId;
    private final JSONObject productChoices;

    public ProductChoiceDialog(Activity activity, int transactionId, JSONObject productChoices) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.productChoices = productChoices;
    }

    public void show() {
        // productChoices must hold an "items" array; optJSONArray gives null without one, and
        // length() would throw.
        JSONArray items = productChoices.optJSONArray("items");
        String[] names = new String[items.length()];
        for (int i = 0; i < items.length(); i++) {
            // Label "name - price_str". optString gives "" for a missing key.
            names[i] = items.optJSONObject(i).optString("name") + " - " + items.optJSONObject(i).optString("price_str");
        }
        new AlertBuilder(activity)
                .setTitle(productChoices.optString("title", activity.getString(R.string.choose_product)))
                .setItems(names, (dialog, which) -> order(items.optJSONObject(which)))
                .setNegativeButton(R.string.close, (dialog, which) -> activity.startActivity(
                        new Intent(activity, TransactionDetailsActivity.class).putExtra("id", transactionId)))
                .setCancelable(false)
                .show();
    }

    private void order(JSONObject item) {
        try {
            OrderFlow flow = new OrderFlow(activity);
            // A voucher that fromJson cannot read is reported in a message, and the screen stays
            // open.
            flow.setVoucher(PpobProduct.fromJson(activity, item));
            flow.showOrderFlow();
        } catch (JSONException e) {
            AlertHelper.showMessage(activity, e.getMessage(), false);
        }
    }
}
