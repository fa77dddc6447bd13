package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Money sent to a bank account: {amount (text), account_number, account_name, bank, date, status
 * (SUKSES, PROSES or GAGAL)}.
 */
public class StatusHistoryItem {
    private String amount;
    private String accountNumber;
    private String accountName;
    private String bank;
    private String date;
    private String status;

    /**
     * All six keys are required; status stays the server's text and is not mapped to StatusCode.
     */
    public static StatusHistoryItem fromJson(JSONObject json) throws JSONException {
        StatusHistoryItem item = new StatusHistoryItem();
        // amount is display text, not a number.
        item.amount = json.getString("amount");
        item.accountNumber = json.getString("account_number");
        item.accountName = json.getString("account_name");
        item.bank = json.getString("bank");
        item.date = json.getString("date");
        item.status = json.getString("status");
        return item;
    }

    public String getAmount() {
        return amount;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getBank() {
        return bank;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
