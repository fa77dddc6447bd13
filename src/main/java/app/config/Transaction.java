package app.config;

import android.content.Context;

import com.pasarkuota.apk.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of TransactionListAdapter: a transaction of the user (as transaction_details describes it,
 * with its product's image), or an entry of the balance history.
 */
public class Transaction extends StatusCode {
    private int id;
    private String imageUrl;
    private String provider;
    private String voucher;
    private String phoneNumber;
    private String accountNumber;
    private String price;
    private String date;
    private String status;

    /**
     * Reads {id, image, provider_name, voucher_name, phone, customer_id, amount_str, date, status_str,
     * status}; the image is made absolute, or null when there is none (Picasso refuses an empty one).
     */
    public static Transaction fromJson(Context context, JSONObject json) throws JSONException {
        Transaction transaction = new Transaction();
        transaction.id = json.getInt("id");
        // optString gives "" for a missing image, so missing and empty both end as null.
        String image = json.optString("image");
        transaction.imageUrl = image.isEmpty() ? null : AppDataStore.getInstance(context).ensureAbsoluteUrl(image);
        transaction.provider = json.getString("provider_name");
        transaction.voucher = json.getString("voucher_name");
        // phone and customer_id may be absent and then become "".
        transaction.phoneNumber = json.optString("phone");
        transaction.accountNumber = json.optString("customer_id");
        transaction.price = json.getString("amount_str");
        transaction.date = json.getString("date");
        transaction.status = json.getString("status_str");
        // status_str is the display text; status is the code the StatusCode checks read.
        transaction.statusCode = json.getString("status");
        return transaction;
    }

    /**
     * Reads an entry of balance_mutations {id, type (debet|kredit), amount_str, balance_str,
     * description, date}: its description, the balance after it, the signed amount and its type.
     */
    public static Transaction fromMutation(Context context, JSONObject json) throws JSONException {
        Transaction transaction = new Transaction();
        // Any type other than exactly "debet" counts as a credit.
        boolean debit = json.getString("type").equals("debet");
        transaction.id = json.getInt("id");
        // The transaction row's fields are reused: the description takes the provider slot, the
        // balance after the entry the voucher slot.
        transaction.provider = json.getString("description");
        // The balance label, a space and balance_str, e.g. "50.000" gives that label followed by "
        // 50.000".
        transaction.voucher = context.getString(R.string.balance) + " " + json.getString("balance_str");
        // Empty, not null, so the row shows no number.
        transaction.phoneNumber = "";
        transaction.accountNumber = "";
        // A debit with amount_str "5.000" shows "-5.000"; a credit shows "+5.000".
        transaction.price = (debit ? "-" : "+") + json.getString("amount_str");
        transaction.date = json.getString("date");
        // statusCode stays "", so a mutation matches none of the status checks; imageUrl stays
        // null.
        transaction.status = context.getString(debit ? R.string.debit : R.string.credit);
        return transaction;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getProvider() {
        return provider;
    }

    public String getVoucher() {
        return voucher;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getPrice() {
        return price;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
