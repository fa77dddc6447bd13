package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;
import com.w38s.AccountActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppDataStore;
import app.config.PpobProduct;
import app.config.TestBackend;
import loading.LoadingDialog;
import util.AppDatabaseHelper;

/**
 * Drives OrderFlow sheets hosted by AccountActivity against the test backend. Each step finds
 * views on whichever dialog is currently the latest one shown.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    @Rule
    public final TestBackend server = new TestBackend();
    private AccountActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(AccountActivity.class);
    }

    /**
     * Fails with the id when the stored vouchers lack it, rather than passing null to the flow.
     */
    static PpobProduct voucher(AppDataStore store, String product, int id) {
        for (Object voucher : store.getVouchers(product)) {
            if (((PpobProduct) voucher).getVoucherId() == id) {
                return (PpobProduct) voucher;
            }
        }
        throw new AssertionError("no voucher " + id);
    }

    static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper runs the posted work, such as swapping one sheet for the next, before
     * the caller asserts.
     */
    static void click(int id) {
        sheet().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(int id, String text) {
        ((EditText) sheet().findViewById(id)).setText(text);
    }

    static String text(int id) {
        return ((TextView) sheet().findViewById(id)).getText().toString();
    }

    /**
     * The 400 ms is the same wait PinDialogHelperTest needs before a full PIN is reported as
     * submitted.
     */
    static void enterPin(String pin) {
        type(R.id.otp_view, pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private OrderFlow flow(AppDataStore store, String product, int voucherId) {
        OrderFlow flow = new OrderFlow(activity);
        flow.setVoucher(voucher(store, product, voucherId));
        return flow;
    }

    /**
     * The order completes off the main thread, and the activity finishing is the signal that the
     * details screen was started.
     */
    private Intent startedDetails() {
        TestBackend.waitFor(activity::isFinishing);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        return details;
    }

    private JSONObject recorded(Intent details) throws Exception {
        // The transaction is looked up by the "id" extra. A missing extra looks up "0".
        return server.data().transaction(server.data().user("budi"), String.valueOf(details.getIntExtra("id", 0)));
    }

    @Test
    public void buyingWithThePinOpensTheTransactionTheStandInRecorded() throws Exception {
        AppDataStore store = StoredShop.load(server, "pulsa");
        store.getPrefs().edit().putBoolean("pref_use_pin_trx", true).apply();
        flow(store, "pulsa", 101).showOrderFlow();
        // The phone is typed with +62, spaces and dashes, and is expected back as 081298765432.
        type(R.id.phoneNumber, "+62 812-9876-5432");
        click(R.id.next);
        assertEquals("Telkomsel", text(R.id.providerName));
        assertEquals("081298765432", text(R.id.phoneNumber));
        click(R.id.buttonBuy);
        enterPin("123456");

        Intent details = startedDetails();
        // No receiver for the token action may remain registered once the flow has finished.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.w38s.TOKEN_RECEIVER")).isEmpty());
        assertEquals("081298765432", recorded(details).getString("phone"));
        assertEquals(101, recorded(details).getInt("voucher_id"));
        // The 11500 price is taken from the 150000 balance, leaving 138500, which is stored as
        // "Rp138.500".
        assertEquals(150000 - 11500, server.data().user("budi").getLong("balance"));
        TransactionDetailsActivity screen = Robolectric.buildActivity(TransactionDetailsActivity.class, details).setup().get();
        assertEquals("Dalam proses", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals("Rp138.500", store.getPrefs().getString("balance_str", ""));
    }

    @Test
    public void aWrongPinAndAnEmptyPhoneGiveTheAppsErrorsACancelledPinClosesTheProcessingDialog() throws Exception {
        AppDataStore store = StoredShop.load(server, "pulsa");
        store.getPrefs().edit().putBoolean("pref_use_pin_trx", true).apply();
        flow(store, "pulsa", 101).showOrderFlow();
        click(R.id.next);
        TextInputLayout phoneLayout = (TextInputLayout) sheet().findViewById(R.id.phoneNumber).getParent().getParent();
        // Pressing next with an empty phone number shows the app's message on the field's
        // TextInputLayout, two parents up from the EditText.
        assertEquals("Nomor HP wajib diisi.", phoneLayout.getError().toString());

        type(R.id.phoneNumber, "081298765432");
        click(R.id.next);
        // Kept because the error alert and the loading dialog later replace the latest dialog.
        Dialog details = sheet();
        click(R.id.buttonBuy);
        enterPin("111111");
        // LoadingDialog is itself an AlertDialog, so it is excluded here to wait for the real
        // error.
        TestBackend.waitFor(() -> sheet() instanceof AlertDialog && !(sheet() instanceof LoadingDialog));
        assertEquals("PIN transaksi salah.", ((TextView) sheet().findViewById(android.R.id.message)).getText().toString());
        // A rejected PIN charges nothing and adds no transaction.
        assertEquals(150000, server.data().user("budi").getLong("balance"));
        assertEquals(1, server.data().list(server.data().user("budi"), "transactions").length());

        // With the location permission the processing dialog shows before the PIN: cancelling the PIN closes it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clicked on the kept sheet, because the latest dialog is now the error alert.
        details.findViewById(R.id.buttonBuy).performClick();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof LoadingDialog && dialog.isShowing()));
        click(R.id.close);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof LoadingDialog && dialog.isShowing()));
    }

    @Test
    public void aBillCheckLeadsToASecondFlowThatPaysTheBill() throws Exception {
        AppDataStore store = StoredShop.load(server, "pln");
        flow(store, "pln", 311).showOrderFlow();
        type(R.id.customerId, "123456789012");
        click(R.id.next);
        // A bill product shows the check label on the buy button first.
        assertEquals(activity.getString(R.string.cek_now), text(R.id.buttonBuy));
        click(R.id.buttonBuy);

        // The sheet built after the check is recognised by its voucher label, which starts with
        // "Bayar".
        TestBackend.waitFor(() -> sheet().findViewById(R.id.voucher) != null && text(R.id.voucher).startsWith("Bayar"));
        LinearLayout bill = sheet().findViewById(R.id.checkerResultView);
        // Six result rows, the last of which is the total.
        assertEquals(6, bill.getChildCount());
        assertEquals("Total bayar", ((TextView) bill.getChildAt(5).findViewById(R.id.text)).getText().toString());
        assertEquals("Rp64.500", text(R.id.paymentAmount));
        click(R.id.buttonBuy);

        Intent details = startedDetails();
        // The order is recorded on voucher 312, not on the 311 that was checked, and 64500 is
        // taken from the balance.
        assertEquals(312, recorded(details).getInt("voucher_id"));
        assertEquals(150000 - 64500, server.data().user("budi").getLong("balance"));
    }

    @Test
    public void aCheckOffersProductChoicesThatStartTheirOwnFlow() throws Exception {
        AppDataStore store = StoredShop.load(server, "data");
        flow(store, "data", 221).showOrderFlow();
        type(R.id.phoneNumber, "081298765432");
        click(R.id.next);
        click(R.id.buttonBuy);

        // The check answers with a dialog of product choices rather than a new sheet.
        TestBackend.waitFor(() -> sheet() instanceof AlertDialog && ((AlertDialog) sheet()).getListView() != null);
        ListView choices = ((AlertDialog) sheet()).getListView();
        assertEquals("Telkomsel Data 5 GB / 30 hari - Rp52.000", choices.getAdapter().getItem(0));
        shadowOf(choices).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen product's flow starts with the same phone number already filled in.
        assertEquals("081298765432", text(R.id.phoneNumber));
        click(R.id.next);
        assertEquals("Telkomsel Data 5 GB / 30 hari", text(R.id.voucher));
    }

    @Test
    public void theCustomerCheckShowsWhatTheStandInAnswersAndStopsItsTicker() throws Exception {
        AppDataStore store = StoredShop.load(server, "pln");
        OrderFlow flow = flow(store, "pln", 301);
        flow.setCustomerId("123456789012");
        flow.showOrderFlow();
        LinearLayout rows = sheet().findViewById(R.id.checkerResultView);
        TestBackend.waitFor(() -> rows.getChildCount() > 0);
        assertEquals("Nama", ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // After the result rows appear, the poll count must not grow for 1.5 s, which shows the
        // ticker has stopped.
        int ticks = flow.pollCount;
        Thread.sleep(1500);
        assertEquals(ticks, flow.pollCount);
    }

    @Test
    public void theFavouriteAndThePaymentPickedGoWithTheOrder() throws Exception {
        AppDataStore store = StoredShop.load(server, "pulsa");
        ArrayList<String> favourites = new ArrayList<>();
        OrderFlow flow = flow(store, "pulsa", 102);
        flow.setPhone("0812-9876-5432");
        flow.setFavoriteListener((voucherId, favorite) -> favourites.add(voucherId + " " + favorite));
        flow.showOrderFlow();
        // The first tap stores a favourites row, and the second tap reports the removal, with the
        // listener getting both states in order.
        click(R.id.buttonFavorite);
        assertEquals(1, DatabaseUtils.queryNumEntries(new AppDatabaseHelper(activity).getReadableDatabase(), "favorites", "voucher_id=102", null));
        click(R.id.buttonFavorite);
        assertEquals(java.util.List.of("102 true", "102 false"), favourites);

        Dialog details = sheet();
        click(R.id.selectedPaymentLayout);
        RecyclerView methods = sheet().findViewById(R.id.recyclerView);
        // Tapping the third method leaves the picker open. Tapping the second picks QRIS and
        // updates the kept sheet.
        methods.getChildAt(2).performClick();
        assertTrue(sheet().isShowing());
        methods.getChildAt(1).performClick();
        assertEquals("QRIS", ((TextView) details.findViewById(R.id.selectedPaymentName)).getText().toString());
        details.findViewById(R.id.buttonBuy).performClick();

        JSONObject order = recorded(startedDetails());
        assertEquals("qris", order.getString("payment"));
        // A QRIS order is recorded with status WP and amount 25800, and the balance stays at
        // 150000.
        assertEquals("WP", order.getString("status"));
        assertEquals(25800, order.getLong("amount"));
        assertEquals(150000, server.data().user("budi").getLong("balance"));
    }

    @Test
    public void aShippedProductAsksAnAddressTheQuantityAndACourierAndKeepsItsFavouriteHeart() throws Exception {
        AppDataStore store = StoredShop.load(server, "perdana");
        flow(store, "perdana", 401).showOrderFlow();
        // Without a stored address, the button opens ShippingAddressActivity in add mode.
        click(R.id.button);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShippingAddressActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add", false));

        ContentValues address = new ContentValues();
        address.put("name", "Budi");
        address.put("phone", "081234567890");
        address.put("province_id", 32);
        address.put("province", "Jawa Barat");
        address.put("city_id", 3273);
        address.put("city", "Kota Bandung");
        address.put("postal_code", "40111");
        address.put("address", "Jl. Merdeka 1");
        // The address is written straight to the database so the next flow finds it.
        new AppDatabaseHelper(activity).getWritableDatabase().insert("shipping_address", null, address);
        OrderFlow flow = flow(store, "perdana", 401);
        flow.setFavoriteListener((voucherId, favorite) -> { });
        flow.showOrderFlow();
        type(R.id.quantity, "6");
        click(R.id.next);
        // The quantity must be between 1 and 5, so 6 is refused before the courier step.
        assertEquals("Jumlah antara 1 dan 5.", ((TextInputLayout) sheet().findViewById(R.id.quantity).getParent().getParent()).getError().toString());
        type(R.id.quantity, "2");
        click(R.id.next);
        ((RecyclerView) sheet().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        TestBackend.waitFor(() -> sheet() instanceof AlertDialog && sheet().findViewById(R.id.recyclerView) != null);
        ((RecyclerView) sheet().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JNE Reguler", text(R.id.courierName));
        assertEquals("2-3 hari", text(R.id.etd));
        // Quantity 2 with JNE Reguler gives a payable total of Rp67.000, which is also the
        // recorded amount.
        assertEquals("Rp67.000", text(R.id.paymentAmount));
        // The flow restarted after each step keeps the favourite heart.
        click(R.id.buttonFavorite);
        assertEquals(1, DatabaseUtils.queryNumEntries(new AppDatabaseHelper(activity).getReadableDatabase(), "favorites", "voucher_id=401", null));
        click(R.id.buttonBuy);

        JSONObject order = recorded(startedDetails());
        // Quantity and courier travel with the order.
        assertEquals(2, order.getInt("quantity"));
        assertEquals("jne", order.getJSONObject("shipping").getString("courier_id"));
        assertEquals(67000, order.getLong("amount"));
    }

    @Test
    public void anInquiryStillInProcessAfterTenTicksOpensItsDetails() throws Exception {
        AppDataStore store = StoredShop.load(server, "pln");
        OrderFlow flow = flow(store, "pln", 311);
        flow.setCustomerId("123456789012");
        flow.showOrderFlow();
        click(R.id.buttonBuy);
        // The stand-in keeps this check in process: every poll answers in process until the ticks run out.
        JSONArray transactions = server.data().list(server.data().user("budi"), "transactions");
        // Waits for the check's transaction to be added as the second entry.
        TestBackend.waitFor(() -> transactions.length() == 2);
        // The backend thread reads the same JSON, so the edit is made under its lock.
        synchronized (server.data()) {
            // A large negative poll count keeps this transaction in process for every poll the
            // flow makes.
            transactions.getJSONObject(1).put("polls", -1000);
        }
        // The ticker thread adds to the count as well: it is held at ten (the ticks run out) until the flow gives up.
        TestBackend.waitFor(() -> {
            // Math.max never lowers a count the ticker has already raised.
            flow.pollCount = Math.max(flow.pollCount, 10);
            return activity.isFinishing();
        });

        Intent details = startedDetails();
        // The details screen receives the whole in-process answer as its "data" extra.
        assertEquals("IP", recorded(details).getString("status"));
        assertTrue(new JSONObject(details.getStringExtra("data")).getJSONObject("transaction_details")
                .getJSONObject("results").getBoolean("is_in_process"));
    }
}
