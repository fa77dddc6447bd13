package com.w38s;

import static com.w38s.ScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.ProviderPagerAdapter;
import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;
import loading.LoadingDialog;

/** The balance history and the balance transfer, opened as the app routes their site paths, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi");
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        // Replaces the rule's store with one on an Activity, as the app's first screen makes it,
        // because handleUrl starts screens from that context.
        store = FreshStore.onActivity();
        server.saveConfig(store);
    }

    private Activity route(String path) {
        store.handleUrl(path);
        // Opens whatever screen the route started.
        return open(started());
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(BalanceActivity.class, intent).setup().get();
    }

    /** The list of the tab at this position, once made. */
    private static RecyclerView list(Activity activity, int tab) {
        // Null until the tab's fragment has a view.
        return (RecyclerView) ((ProviderPagerAdapter) ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter()).createFragment(tab).getView();
    }

    /** The rows of the tab at this position, once loaded: "description | signed amount | type". */
    private static String rows(Activity activity, int tab, int count) {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // false switches the page at once, without a smooth scroll.
        pager.setCurrentItem(tab, false);
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        TestBackend.waitFor(() -> {
            // The layout is measured and laid out by hand on each pass, so the list binds its
            // rows. 2000 px is tall enough for the rows read here.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 2000);
            RecyclerView list = list(activity, tab);
            // Waits until the count is exactly the one asked for. An empty tab is asked for with
            // 0.
            return list != null && list.getAdapter().getItemCount() == count;
        });
        RecyclerView list = list(activity, tab);
        for (int i = 0; i < count; i++) {
            // The view holder is null for a row outside the laid-out 2000 px.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            text.append(MoneyScreensTest.text(row, R.id.provider)).append(" | ").append(MoneyScreensTest.text(row, R.id.price))
                    .append(" | ").append(MoneyScreensTest.text(row, R.id.status)).append("\n");
        }
        return text.toString();
    }

    @Test
    public void historyShowsTheLedgerByTabAndTheBalance() {
        Activity balance = route("/akun/riwayat-saldo");
        // Credits show with + and debits with -. Rupiah amounts are grouped with dots.
        assertEquals("Terima saldo dari siti (patungan pulsa) | +Rp2.000 | Kredit\n"
                + "Pembelian Telkomsel Data 5 GB / 30 hari ke 081234567890 (#1001) | -Rp52.000 | Debet\n"
                + "Deposit transfer bank | +Rp200.000 | Kredit\n", rows(balance, 0, 3));
        assertEquals("Rp150.000", ((TextView) balance.findViewById(R.id.accountBalance)).getText().toString());
        // The server's bottom menu replaces the default one (and is kept for the next start), the balance item checked.
        Menu menu = ((BottomNavigationView) balance.findViewById(R.id.navigation_bottom)).getMenu();
        // The server's menu has four items.
        assertEquals(4, menu.size());
        assertTrue(menu.findItem(R.id.navb_saldo).isChecked());
        assertTrue(store.getPrefs().getString("custom_bottom_menu", "").contains("riwayat-transaksi"));
        // Tab 1 lists debits only and tab 2 lists credits only.
        assertEquals("Pembelian Telkomsel Data 5 GB / 30 hari ke 081234567890 (#1001) | -Rp52.000 | Debet\n", rows(balance, 1, 1));
        assertEquals("Terima saldo dari siti (patungan pulsa) | +Rp2.000 | Kredit\n"
                + "Deposit transfer bank | +Rp200.000 | Kredit\n", rows(balance, 2, 2));
    }

    @Test
    public void aRecreatedHistoryBuildsItsTabsAnew() {
        store.handleUrl("/akun/riwayat-saldo");
        ActivityController<BalanceActivity> controller = Robolectric.buildActivity(BalanceActivity.class, started()).setup();
        String shown = rows(controller.get(), 0, 3);
        // The recreated screen must build its tabs again and show the same rows.
        controller.recreate();
        assertEquals(shown, rows(controller.get(), 0, 3));
    }

    /** The open dialog's view of this id (the send sheet, the filter sheet, the PIN sheet). */
    private static <T extends View> T field(int id) {
        // Idling first shows a sheet that the last action opened.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The calendar of the open date picker (the AlertDialog's custom view). */
    private static CalendarView calendar() {
        // The date picker's calendar is the only child of the dialog's custom frame.
        return (CalendarView) ((ViewGroup) field(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Picks a day on the open date picker, as a tap on the calendar does. */
    private static CalendarView pick(int year, int month, int day) throws Exception {
        CalendarView calendar = calendar();
        // CalendarView offers no public way to fire its listener. The private delegate holds it,
        // so reflection calls what a tap would, and these field names tie the test to the platform
        // class.
        Object delegate = declared(CalendarView.class, "mDelegate").get(calendar);
        CalendarView.OnDateChangeListener listener = (CalendarView.OnDateChangeListener)
                declared(delegate.getClass(), "mOnDateChangeListener").get(delegate);
        // Callers pass months 1 to 12. CalendarView months start at 0, so January is 0.
        listener.onSelectedDayChange(calendar, year, month - 1, day);
        return calendar;
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static long day(String date) throws Exception {
        // Uses the same pattern the sheet shows. The result is local midnight in milliseconds,
        // matching getMinDate.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(date).getTime();
    }

    /** Opens the filter sheet from the toolbar's filter action. */
    private static Dialog openFilter(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ((View) activity.findViewById(R.id.badge).getParent()).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static int badge(Activity activity) {
        return activity.findViewById(R.id.badge).getVisibility();
    }

    @Test
    public void theDateFilterTakesPastDaysInOrderAndRestartsTheHistoryWithThem() throws Exception {
        Activity balance = route("/akun/riwayat-saldo");
        assertEquals(View.GONE, badge(balance));
        Dialog sheet = openFilter(balance);
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.sDate1).performClick();
        CalendarView from = calendar();
        // No future day can be picked.
        assertTrue(Math.abs(from.getMaxDate() - System.currentTimeMillis()) < 60000);
        pick(2025, 1, 10);
        sheet.findViewById(R.id.sDate2).performClick();
        // The end cannot be before the start.
        assertEquals(day("10-01-2025"), pick(2025, 1, 11).getMinDate());
        assertEquals("11-01-2025", ((TextView) sheet.findViewById(R.id.sDate2)).getText().toString());
        sheet.findViewById(R.id.sButton1).performClick();

        // Applying the filter finishes the history and starts a new one, with the dates as
        // dd-MM-yyyy extras.
        Intent filtered = started();
        assertTrue(balance.isFinishing());
        assertEquals("10-01-2025", filtered.getStringExtra("s_from_date"));
        assertEquals("11-01-2025", filtered.getStringExtra("s_to_date"));
        Activity shown = open(filtered);
        assertEquals("Pembelian Telkomsel Data 5 GB / 30 hari ke 081234567890 (#1001) | -Rp52.000 | Debet\n", rows(shown, 0, 1));
        // There are no credits in that range, so tab 2 is empty.
        assertEquals("", rows(shown, 2, 0));

        sheet = openFilter(shown);
        // The badge shows while a filter is on.
        assertEquals(View.VISIBLE, badge(shown));
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(R.id.sButton2).performClick();
        Intent cleared = started();
        // Clearing sends empty strings, not absent extras.
        assertEquals("", cleared.getStringExtra("s_from_date"));
        assertEquals("", cleared.getStringExtra("s_to_date"));
        // Unfiltered, all three rows come back.
        rows(open(cleared), 0, 3);
    }

    /** Fills the open send sheet and sends it. */
    private static void send(String user, String amount, String password) {
        ((TextView) field(R.id.user)).setText(user);
        ((TextView) field(R.id.amount)).setText(amount);
        ((TextView) field(R.id.password)).setText(password);
        ((View) field(R.id.button)).performClick();
        ScreensTest.settle();
    }

    @Test
    public void sendingToAnotherUserDropsTheBalanceAndCreditsTheRecipient() throws Exception {
        Activity balance = route("/akun/transfer-saldo");
        ((TextView) field(R.id.note)).setText("arisan");
        send("siti", "10000", "rahasia1");
        assertEquals("Saldo Rp10.000 berhasil dikirim ke Siti Rahma (siti).", LoginActivityTest.toast());
        assertTrue(balance.isFinishing());
        // The balance of 150000 minus the 10000 sent leaves 140000.
        assertEquals(140000, server.data().user("budi").getLong("balance"));

        int sheets = ShadowDialog.getShownDialogs().size();
        Activity again = open(started());
        // Started again for the new balance and history, without the send sheet this time.
        assertEquals(sheets, ShadowDialog.getShownDialogs().size());
        // Tab 1 now holds two debits, with the new transfer first.
        assertEquals("Kirim saldo ke siti (arisan) | -Rp10.000 | Debet\n", rows(again, 1, 2).split("(?<=\n)")[0]);
        assertEquals("Rp140.000", ((TextView) again.findViewById(R.id.accountBalance)).getText().toString());

        store.setUsername("siti");
        store.setToken(server.data().createSession("siti"));
        // For the recipient, the credit is the newest of four rows.
        assertTrue(rows(route("/akun/riwayat-saldo"), 0, 4).startsWith("Terima saldo dari budi (arisan) | +Rp10.000 | Kredit\n"));
    }

    @Test
    public void sendingMoreThanTheBalanceShowsTheServersRefusal() throws Exception {
        Activity balance = route("/akun/transfer-saldo");
        send("siti", "200000", "rahasia1");
        assertEquals("Saldo Anda tidak mencukupi (saldo Rp150.000).", ScreensTest.alertMessage());
        assertFalse(balance.isFinishing());
        // The refusal leaves the recipient's 25000 untouched.
        assertEquals(25000, server.data().user("siti").getLong("balance"));
    }

    /** Types the PIN on the PIN sheet, which hands it on 300 ms after the last digit. */
    private static void enterPin(String pin) {
        ((TextView) field(R.id.otp_view)).setText(pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ScreensTest.settle();
    }

    @Test
    public void withPinTransactionsTheTransferIsConfirmedByThePin() throws Exception {
        store.getPrefs().edit().putBoolean("pref_use_pin_trx", true).apply();
        Activity balance = route("/akun/riwayat-saldo");
        balance.findViewById(R.id.balance).performClick();
        // With PIN transactions the password field's layout is hidden, and the password is sent
        // empty.
        assertEquals(View.GONE, ((View) ((View) field(R.id.password)).getParent().getParent()).getVisibility());
        // A phone number works as the recipient, and it reaches the account whose 25000 becomes
        // 35000 below.
        send("085712345678", "10000", "");
        enterPin("654321");
        assertEquals("PIN transaksi salah.", ScreensTest.alertMessage());

        balance.findViewById(R.id.balance).performClick();
        send("085712345678", "10000", "");
        enterPin("123456");
        assertTrue(balance.isFinishing());
        // 25000 plus 10000 is 35000, so only the transfer with the right PIN went through.
        assertEquals(35000, server.data().user("siti").getLong("balance"));
    }

    @Test
    public void theSheetChecksItsFieldsAndGroupsTheAmount() {
        Activity balance = route("/akun/transfer-saldo");
        TextView amount = field(R.id.amount);
        amount.setText("1500000");
        // The amount is grouped as typed. Appending regroups it: 15000001 shows as 15.000.001.
        assertEquals("1.500.000", amount.getText().toString());
        amount.append("1");
        assertEquals("15.000.001", amount.getText().toString());

        // All three fields are invalid at once, and each shows its own error.
        send("sit", "10", "rahas");
        assertEquals(balance.getString(R.string.error_phone), ((TextInputLayout) ((View) field(R.id.user)).getParent().getParent()).getError());
        assertEquals(balance.getString(R.string.password_length_helper),
                ((TextInputLayout) ((View) field(R.id.password)).getParent().getParent()).getError());
        assertEquals(balance.getString(R.string.error_transfer_amount), LoginActivityTest.toast());
        // No loading dialog means no request was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
    }

    @Test
    public void theButtonsOpenTheTopUpAndSendMoneyScreensAndNoSessionOpensLogin() {
        Activity balance = route("/akun/riwayat-saldo");
        balance.findViewById(R.id.addBalance).performClick();
        assertEquals(DepositActivity.class.getName(), started().getComponent().getClassName());
        balance.findViewById(R.id.send).performClick();
        assertEquals(SMActivity.class.getName(), started().getComponent().getClassName());

        // An empty token counts as no session, so the screen finishes and login opens.
        store.setToken("");
        assertTrue(route("/akun/riwayat-saldo").isFinishing());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }
}
