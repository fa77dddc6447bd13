package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A top-up of the balance: {id, amount (text), payment (the method's name), status (text),
 * status_code (WP waiting for payment, IP in process, OK success, CL canceled, GL failed), date}.
 */
public class Deposit extends StatusCode {
    private int id;
    private String amount;
    private String payment;
    private String status;
    private String date;

    /**
     * Every key is required: a missing one throws JSONException and the whole deposit fails to
     * parse.
     */
    public static Deposit fromJson(JSONObject json) throws JSONException {
        Deposit deposit = new Deposit();
        deposit.id = json.getInt("id");
        deposit.amount = json.getString("amount");
        deposit.payment = json.getString("payment");
        deposit.status = json.getString("status");
        // Feeds the inherited StatusCode checks; an unknown code matches none of them.
        deposit.statusCode = json.getString("status_code");
        deposit.date = json.getString("date");
        return deposit;
    }

    public int getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getPayment() {
        return payment;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }
}
