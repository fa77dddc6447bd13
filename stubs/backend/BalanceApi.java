/*
 * A stand-in for the app's server (for the tests and the start command): the balance. send-balance
 * moves balance to another user (by username or phone), confirmed by the sender's password or PIN,
 * and writes both ledgers; "get" request balance_mutations pages through the user's ledger, which
 * orders write to as well.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Refusal;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BalanceApi implements BackendServer.Area {
    private static final long MINIMUM = 1000;

    @Override
    public void register(BackendServer server) {
        server.endpoint("send-balance", true, this::send);
        server.request("balance_mutations", this::mutations);
    }

    private JSONObject send(Call call) throws Exception {
        String recipient = call.param("phone_number").trim();
        JSONObject to = call.data.user(recipient);
        if (to == null && !recipient.isEmpty()) {
            to = call.data.userBy("phone", AuthApi.normalizePhone(recipient));
        }
        if (to == null) {
            throw new Refusal("Pengguna " + recipient + " tidak ditemukan.");
        }
        if (to == call.user) {
            throw new Refusal("Tidak bisa mengirim saldo ke akun sendiri.");
        }
        long amount = amount(call.param("amount"), MINIMUM);
        confirm(call);
        String note = call.param("note").trim().isEmpty() ? "" : " (" + call.param("note").trim() + ")";
        call.data.transfer(call.user, to, amount, "Kirim saldo ke " + to.getString("username") + note,
                "Terima saldo dari " + call.user.getString("username") + note);
        return new JSONObject().put("success", true).put("message", "Saldo " + BackendData.rupiah(amount)
                + " berhasil dikirim ke " + to.getString("name") + " (" + to.getString("username") + ").");
    }

    /** type all|debet|kredit, from and to as dd-MM-yyyy (either may be empty), page from 1; newest first. */
    private JSONObject mutations(Call call) throws Exception {
        String type = call.param("type").isEmpty() ? "all" : call.param("type");
        String from = date(call.param("from"), "0000-01-01");
        String to = date(call.param("to"), "9999-12-31");
        JSONArray ledger = call.data.list(call.user, "ledger");
        JSONArray found = new JSONArray();
        for (int i = ledger.length() - 1; i >= 0; i--) {
            JSONObject entry = ledger.getJSONObject(i);
            String day = entry.getString("date").substring(0, 10);
            if ((type.equals("all") || type.equals(entry.getString("type"))) && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                found.put(new JSONObject(entry.toString()).put("amount_str", BackendData.rupiah(entry.getLong("amount")))
                        .put("balance_str", BackendData.rupiah(entry.getLong("balance"))));
            }
        }
        return BackendServer.page(call, found);
    }

    /** The amount sent (digits only), refused under the minimum. */
    static long amount(String text, long minimum) throws Refusal {
        long amount = text.matches("\\d{1,12}") ? Long.parseLong(text) : 0;
        if (amount < minimum) {
            throw new Refusal("Jumlah minimal " + BackendData.rupiah(minimum) + ".");
        }
        return amount;
    }

    /** A transfer is confirmed by the transaction PIN when one is sent, else by the password (user_password). */
    static void confirm(Call call) throws JSONException, Refusal {
        if (!call.param("pin").isEmpty() ? !call.param("pin").equals(call.user.optString("pin"))
                : !call.param("user_password").equals(call.user.getString("password"))) {
            throw new Refusal(call.param("pin").isEmpty() ? "Password salah." : "PIN transaksi salah.");
        }
    }

    /** dd-MM-yyyy as yyyy-MM-dd (comparable with the ledger's dates); empty: the given bound. */
    private static String date(String text, String bound) throws Refusal {
        if (text.trim().isEmpty()) {
            return bound;
        }
        try {
            return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("dd-MM-yyyy")).toString();
        } catch (DateTimeParseException e) {
            throw new Refusal("Tanggal " + text + " tidak valid.");
        }
    }
}
