/*
 * A stand-in for the app's server (for the tests and the start command): the money screens. "get"
 * requests transactions (the user's orders, newest first), deposits, deposit[id] and deposit_request
 * (a top-up: a pending deposit in the user's list, to be paid with one of the payment methods),
 * send_money_history and send_money (money from the balance to a bank account, confirmed by the
 * password or the transaction PIN; the ledger is debited). Lists come in pages of 20.
 */
package backend;

import static backend.BackendServer.ok;
import static backend.BackendServer.page;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MoneyApi implements BackendServer.Area {
    private static final long MINIMUM = 10000;

    @Override
    public void register(BackendServer server) {
        server.request("transactions", this::transactions);
        server.request("deposits", call -> page(call, deposits(call.data, call.user, null)));
        server.request("deposit", this::deposit);
        server.request("deposit_request", this::depositRequest);
        server.request("send_money_history", call -> page(call, newestFirst(call.data.list(call.user, "send_money"))));
        server.request("send_money", this::sendMoney);
    }

    /** Each transaction as transaction_details describes it, with its product's image. */
    private JSONObject transactions(Call call) throws Exception {
        JSONArray results = new JSONArray();
        JSONArray transactions = newestFirst(call.data.list(call.user, "transactions"));
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject transaction = OrderApi.describe(call.data, transactions.getJSONObject(i));
            results.put(transaction.put("image", CatalogApi.product(call.data, transaction.getString("product_id")).optString("image")));
        }
        return page(call, results);
    }

    /** The user's deposits (newest first), or the one of this id: {id, amount, payment, status, status_code, date, instructions}. */
    private static JSONArray deposits(BackendData data, JSONObject user, String id) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray deposits = newestFirst(data.list(user, "deposits"));
        for (int i = 0; i < deposits.length(); i++) {
            JSONObject deposit = deposits.getJSONObject(i);
            if (id == null || String.valueOf(deposit.getInt("id")).equals(id.trim())) {
                JSONObject payment = OrderApi.payment(data, deposit.getString("payment"));
                found.put(new JSONObject(deposit.toString()).put("amount", BackendData.rupiah(deposit.getLong("amount")))
                        .put("payment", payment.getString("name")).put("status", "Menunggu pembayaran").put("status_code", "WP")
                        .put("instructions", payment.getString("template") + ": bayar " + BackendData.rupiah(deposit.getLong("total"))
                                + " agar saldo " + BackendData.rupiah(deposit.getLong("amount")) + " masuk ke akun Anda."));
            }
        }
        return found;
    }

    private JSONObject deposit(Call call) throws Exception {
        JSONArray found = deposits(call.data, call.user, call.param("id"));
        if (found.length() == 0) {
            throw new Refusal("Deposit tidak ditemukan.");
        }
        return ok(found.getJSONObject(0));
    }

    /** amount (digits, Rp10.000 at least), payment (an enabled method other than the balance). */
    private JSONObject depositRequest(Call call) throws Exception {
        long amount = BalanceApi.amount(call.param("amount"), MINIMUM);
        JSONObject payment = OrderApi.payment(call.data, call.param("payment"));
        if (payment == null || payment.getBoolean("disabled") || payment.getString("id").equals("balance")) {
            throw new Refusal("Pilih metode pembayaran yang tersedia.");
        }
        // rate: a fee in percent; round: the total rounded up to a multiple of it (as orders).
        long round = Math.max(1, payment.getLong("round"));
        long total = (amount * (100 + payment.getLong("rate")) + 100 * round - 1) / (100 * round) * round;
        JSONArray deposits = call.data.list(call.user, "deposits");
        int id = deposits.length() + 1;
        deposits.put(new JSONObject().put("id", id).put("amount", amount).put("total", total)
                .put("payment", payment.getString("id")).put("date", BackendData.now()));
        return ok(deposits(call.data, call.user, String.valueOf(id)).getJSONObject(0))
                .put("message", "Permintaan deposit " + BackendData.rupiah(amount) + " dibuat.");
    }

    /** bank, account_number (6-20 digits), account_name, amount; user_password or pin. */
    private JSONObject sendMoney(Call call) throws Exception {
        String bank = call.param("bank").trim();
        String number = call.param("account_number").trim();
        String name = call.param("account_name").trim();
        if (bank.isEmpty() || name.isEmpty() || !number.matches("\\d{6,20}")) {
            throw new Refusal("Lengkapi bank, nomor rekening (6-20 angka) dan nama pemilik rekening.");
        }
        long amount = BalanceApi.amount(call.param("amount"), MINIMUM);
        BalanceApi.confirm(call);
        call.data.book(call.user, -amount, "Kirim uang ke " + bank + " " + number + " a.n. " + name);
        JSONArray sent = call.data.list(call.user, "send_money");
        sent.put(new JSONObject().put("id", sent.length() + 1).put("amount", BackendData.rupiah(amount)).put("bank", bank)
                .put("account_number", number).put("account_name", name).put("status", "PROSES").put("date", BackendData.now()));
        return new JSONObject().put("success", true).put("message", "Kiriman " + BackendData.rupiah(amount) + " ke "
                + bank + " " + number + " sedang diproses.");
    }

    private static JSONArray newestFirst(JSONArray list) throws JSONException {
        JSONArray reversed = new JSONArray();
        for (int i = list.length() - 1; i >= 0; i--) {
            reversed.put(list.get(i));
        }
        return reversed;
    }
}
