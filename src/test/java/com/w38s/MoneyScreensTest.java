package com.w38s;

import static com.w38s.LoginActivityTest.toast;
import static com.w38s.ScreensTest.alertMessage;
import static com.w38s.ScreensTest.inserted;
import static com.w38s.ScreensTest.open;
import static com.w38s.ScreensTest.settle;
import static com.w38s.ScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;
import backend.BackendServer;

/** Transactions, deposits and send money, each opened by its site path as the app routes it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {
    /**
     * Every test starts with "budi" signed in and product images available.
     */
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi").withImages();
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        store = FreshStore.onActivity();
        // Seeds the payment methods the deposit screen offers.
        store.savePayments((JSONArray) server.data().seed("payments"));
    }

    private Activity route(String path) throws Exception {
        // Routes the path as the app does; started() then yields the intent this started.
        store.handleUrl(path);
        return open(started());
    }

    /** The row at this position of the screen's list, laid out. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A RecyclerView makes no rows until measured and laid out; off-screen positions give a
        // null holder, so callers scroll first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    @Test
    public void transactionsListTheOrdersAndATapOpensItsDetails() throws Exception {
        Activity transactions = route("/akun/riwayat-transaksi");
        View order = row(transactions, 0);
        assertEquals("Telkomsel", text(order, R.id.provider));
        assertEquals("Telkomsel Data 5 GB / 30 hari", text(order, R.id.voucher));
        assertEquals("081234567890", text(order, R.id.phoneNumber));
        assertEquals("Rp52.000", text(order, R.id.price));
        assertEquals("Sukses", text(order, R.id.status));

        order.performClick();
        Intent details = started();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1001, details.getIntExtra("id", 0));
        TextView status = Robolectric.buildActivity(TransactionDetailsActivity.class, details).setup().get().findViewById(R.id.status);
        TestBackend.waitFor(() -> status.getText().toString().equals("Sukses"));
    }

    @Test
    public void aTopUpRequestOpensItsPaymentAndAppearsInTheDepositList() throws Exception {
        Activity deposit = route("/akun/deposit");
        Spinner payment = deposit.findViewById(R.id.payment);
        // The balance cannot pay a top-up and bank transfer is disabled: QRIS is the one method offered.
        assertEquals(1, payment.getCount());
        assertEquals("QRIS", payment.getSelectedItem());
        type(deposit, R.id.amountLayout, "50000");
        deposit.findViewById(R.id.button).performClick();
        // The request completes off the main thread; settle() waits for its answer.
        settle();
        assertEquals("Permintaan deposit Rp50.000 dibuat.", toast());
        assertTrue(deposit.isFinishing());

        // The details of the new request, over this screen started again.
        Activity details = open(started());
        // Order matters: the details screen is started before the deposit list.
        Activity list = open(started());
        assertEquals("Rp50.000", ((TextView) details.findViewById(R.id.amount)).getText().toString());
        // The payer is asked for Rp50.500 while Rp50.000 is credited, 500 more than the balance
        // gains.
        assertEquals("Pindai kode QR dengan aplikasi pembayaran: bayar Rp50.500 agar saldo Rp50.000 masuk ke akun Anda.",
                ((TextView) details.findViewById(R.id.instructions)).getText().toString());

        View request = row(list, 0);
        assertEquals("Rp50.000", text(request, R.id.amount));
        assertEquals("QRIS", text(request, R.id.payment));
        assertEquals("Menunggu pembayaran", text(request, R.id.status));
        request.performClick();
        Intent again = started();
        assertEquals(DepositDetailsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Menunggu pembayaran", ((TextView) open(again).findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aTopUpUnderTheMinimumIsRefusedWithTheServersMessage() throws Exception {
        Activity deposit = route("/akun/deposit");
        type(deposit, R.id.amountLayout, "5000");
        deposit.findViewById(R.id.button).performClick();
        settle();
        assertEquals("Jumlah minimal Rp10.000.", alertMessage());
        // A refused top-up stores no deposit.
        assertEquals(0, server.data().list(server.data().user("budi"), "deposits").length());
    }

    @Test
    public void sendMoneyDebitsTheBalanceAndListsTheTransfer() throws Exception {
        Activity send = route("/akun/kirim-uang");
        type(send, R.id.bankLayout, "BCA");
        type(send, R.id.accountNumberLayout, "1234567890");
        type(send, R.id.accountNameLayout, "Budi Santoso");
        type(send, R.id.amountLayout, "20000");
        type(send, R.id.passwordLayout, "rahasia1");
        send.findViewById(R.id.button).performClick();
        settle();
        assertEquals("Kiriman Rp20.000 ke BCA 1234567890 sedang diproses.", toast());
        // The starting balance of 150000 less the 20000 sent leaves 130000.
        assertEquals(130000, server.data().user("budi").getLong("balance"));

        View sent = row(open(started()), 0);
        assertEquals("Rp20.000", text(sent, R.id.amount));
        assertEquals("1234567890 - Budi Santoso", text(sent, R.id.account));
        assertEquals("BCA", text(sent, R.id.bank));
        assertEquals("PROSES", text(sent, R.id.status));
    }

    @Test
    public void sendMoneyNeedsEveryFieldAndTheRightPassword() throws Exception {
        Activity send = route("/akun/kirim-uang");
        type(send, R.id.bankLayout, "BCA");
        type(send, R.id.amountLayout, "20000");
        send.findViewById(R.id.button).performClick();
        // Empty account number and password show "required".
        assertEquals(send.getString(R.string.required), ((TextInputLayout) send.findViewById(R.id.accountNumberLayout)).getError());
        assertEquals(send.getString(R.string.required), ((TextInputLayout) send.findViewById(R.id.passwordLayout)).getError());
        // The bank field was filled, so it shows no error.
        assertNull(((TextInputLayout) send.findViewById(R.id.bankLayout)).getError());

        type(send, R.id.accountNumberLayout, "1234567890");
        type(send, R.id.accountNameLayout, "Budi Santoso");
        type(send, R.id.passwordLayout, "salah123");
        send.findViewById(R.id.button).performClick();
        settle();
        assertEquals("Password salah.", alertMessage());
        // A wrong password leaves the balance at 150000.
        assertEquals(150000, server.data().user("budi").getLong("balance"));
    }

    @Test
    public void aLongHistoryLoadsItsNextPageAtTheEndOfTheListAlsoAfterAFailedOne() throws Exception {
        JSONArray sent = server.data().list(server.data().user("budi"), "send_money");
        // 21 transfers added, one more than a page holds; the newest, Rp21.000, is listed first.
        for (int i = 1; i <= 21; i++) {
            sent.put(new JSONObject().put("amount", "Rp" + i + ".000").put("bank", "BCA").put("account_number", "1234567890")
                    .put("account_name", "Budi").put("status", "SUKSES").put("date", "2025-01-01 10:00:00"));
        }
        Activity send = route("/akun/kirim-uang");
        assertEquals("Rp21.000", text(row(send, 0), R.id.amount));
        RecyclerView list = send.findViewById(R.id.recyclerView);
        // Only the first page of 20 is loaded at start.
        assertEquals(20, list.getAdapter().getItemCount());
        List<Integer> inserted = inserted(list.getAdapter());
        // A refused page is asked for again at the next scroll to the end.
        String token = store.getToken();
        // A stale token makes the next-page request refused.
        store.setToken("stale");
        list.scrollToPosition(19);
        row(send, 19);
        settle();
        assertEquals(BackendServer.SESSION_REFUSED, alertMessage());
        store.setToken(token);
        // Scrolling away and back to the end triggers the load again; staying at the end would
        // not.
        list.scrollToPosition(0);
        row(send, 0);
        list.scrollToPosition(19);
        row(send, 19);
        settle();
        assertEquals(21, list.getAdapter().getItemCount());
        // One insertion at position 20: the page was appended, not the list rebuilt.
        assertEquals(List.of(20), inserted);
        list.scrollToPosition(20);
        assertEquals("Rp1.000", text(row(send, 20), R.id.amount));
    }
}
