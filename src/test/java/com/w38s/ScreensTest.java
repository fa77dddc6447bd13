package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.TestimonialAdapter;
import app.adapter.TransactionHistoryAdapter;
import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;
import app.config.Testimonial;
import app.config.TransactionItem;
import loading.LoadingDialog;
import util.AppDatabaseHelper;

/** The account, content and product screens, each opened as the app opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi").withImages();
    private AppDataStore store;

    @Before
    public void setUp() {
        store = FreshStore.onActivity();
    }

    /** The Intent the app started last (through AppDataStore.handleUrl or a screen). */
    static Intent started() {
        // getNextStartedActivity takes the Intent off the queue, so each call returns the next
        // start, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen of this Intent and waits until its content has loaded. */
    static Activity open(Intent intent) throws Exception {
        // Only explicit Intents can be opened here, because the class is taken from the component
        // name.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        settle();
        return activity;
    }

    /** Waits until the loading dialog is gone: the answer is shown, or the app's message. */
    static void settle() {
        // Only the latest dialog is checked. An alert shown over the loading dialog, or no dialog
        // at all, counts as settled.
        TestBackend.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Follows a site path through the app's router, as a link or a menu entry does, and opens its screen. */
    private Activity route(String path) throws Exception {
        // handleUrl starts a screen instead of returning one; route picks up that Intent and opens
        // it.
        store.handleUrl(path);
        return open(started());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String page(Activity activity) {
        // Pages are loaded as data with a base URL, not by URL, so only that last load is read.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** The list's rows, laid out. */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // RecyclerView has no view holders before a measure and layout pass. The 480 x 2000 px
        // size is meant to fit the few rows the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String row(Activity activity, int position, int id) {
        return ((TextView) list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The positions at which the adapter reports rows inserted from now on. */
    static List<Integer> inserted(RecyclerView.Adapter<?> adapter) {
        // Only the start of each inserted range is recorded. Inserts made before registration are
        // not seen.
        List<Integer> positions = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                positions.add(positionStart);
            }
        });
        return positions;
    }

    /** The view of the list's row at this position, bound again to the rows at those positions, as scrolling reuses it. */
    private static View rebound(Activity activity, int position, int... positions) {
        RecyclerView list = list(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        for (int next : positions) {
            // Binds the same holder to each position in turn, so the last position is what it
            // shows, as after scrolling.
            list.getAdapter().bindViewHolder(holder, next);
        }
        return holder.itemView;
    }

    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, such as dismissing the dialog or starting the next screen,
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountShowsTheUserAndLogoutClearsTheLocalDataForLogin() throws Exception {
        SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A stored favourite that logout must delete.
        db.execSQL("insert into favorites (product_id, provider_id, voucher_id) values (?, ?, ?)", new Object[]{"pulsa", 1, 101});
        Activity account = route("/akun/profil");
        assertEquals("Akun", account.getTitle().toString());
        assertEquals("Budi Santoso", text(account, R.id.name));
        assertEquals("budi@example.com", text(account, R.id.email));
        assertEquals("Rp150.000", text(account, R.id.balance));

        account.findViewById(R.id.logout).performClick();
        pressOk();
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exactly these flags, so the back key cannot return to the signed-out account.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", store.getToken());
        assertEquals(0, DatabaseUtils.queryNumEntries(new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "favorites"));
        // After logout, startup finds no session and goes to the intro.
        Activity restart = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editProfileRefusesAnEmptyFieldAndSavesTheProfile() throws Exception {
        Activity edit = route("/in-app/edit-profile");
        assertEquals("081234567890", text(edit, R.id.phone));
        ((EditText) edit.findViewById(R.id.name)).setText(" ");
        edit.findViewById(R.id.save).performClick();
        assertEquals("Wajib", ((TextInputLayout) edit.findViewById(R.id.nameLayout)).getError().toString());
        assertNull(((TextInputLayout) edit.findViewById(R.id.phoneLayout)).getError());
        // The latest dialog is the dismissed loading one from opening; sending a request would
        // have shown a new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ((EditText) edit.findViewById(R.id.name)).setText("Budi S.");
        edit.findViewById(R.id.save).performClick();
        settle();
        assertEquals("Profil berhasil disimpan.", alertMessage());
        assertEquals("Budi S.", server.data().user("budi").getString("name"));
        pressOk();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void convertPulsaSendsTheRequestAndShowsWhereToSendTheCredit() throws Exception {
        Activity convert = route("/in-app/convert-pulsa");
        ((EditText) convert.findViewById(R.id.phone)).setText("0812-3456-7890");
        ((EditText) convert.findViewById(R.id.amount)).setText("50000");
        convert.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("Kirim pulsa Telkomsel Rp50.000 dari 081234567890 ke 081100002222. Saldo Rp42.500 masuk setelah pulsa kami terima.",
                alertMessage());
        // With this data, the backend credits Rp42.500 for Rp50.000 of credit sent.
        assertEquals(42500, server.data().user("budi").getJSONArray("pulsa_conversions").getJSONObject(0).getLong("receive"));
    }

    @Test
    public void aBlogPostOpensFromTheList() throws Exception {
        Activity blog = route("/blog");
        assertEquals("5 Tips Hemat Kuota Internet", row(blog, 0, R.id.label));
        list(blog).findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity post = open(started());
        assertEquals("Cara Beli Token PLN", post.getTitle().toString());
        assertTrue(page(post).contains("Pilih Token PLN, masukkan nomor meter"));
    }

    @Test
    public void anUnknownBlogSlugShowsTheErrorAndClosesTheScreen() throws Exception {
        // An unknown slug shows the backend's message, and pressing OK closes the screen.
        Activity post = route("/blog/tidak-ada");
        assertEquals("Artikel tidak ditemukan.", alertMessage());
        pressOk();
        assertTrue(post.isFinishing());
    }

    @Test
    public void faqTermsAndContactShowTheirPagesAndAContactEntryOpensItsLink() throws Exception {
        assertTrue(page(route("/faq")).contains("Bagaimana cara mengisi saldo?"));
        Activity tos = open(new Intent(RuntimeEnvironment.getApplication(), TosActivity.class));
        assertEquals("Syarat dan Ketentuan", tos.getTitle().toString());
        assertTrue(page(tos).contains("Transaksi yang sudah berhasil tidak dapat dibatalkan."));

        Activity contact = route("/akun/contact-us");
        assertTrue(page(contact).contains("setiap hari pukul 08.00 sampai 22.00"));
        list(contact).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // A wa.me link is an implicit VIEW Intent, so it is checked but not opened.
        assertEquals("https://wa.me/6281100001111", whatsapp.getDataString());
    }

    @Test
    public void notificationsAreListedAndMarkedRead() throws Exception {
        Activity info = route("/akun/notifikasi");
        assertEquals("Deposit berhasil", row(info, 0, R.id.label));
        assertEquals("Akun Anda sudah aktif. Selamat bertransaksi!", row(info, 2, R.id.summary));
        // Opening the list marks every notification read on the backend.
        assertFalse(server.data().user("budi").getJSONArray("notifications").toString().contains("\"read\":false"));
    }

    @Test
    public void testimonialsShowMembersAndGuests() throws Exception {
        Activity testimonials = route("/testimonial");
        // Guest rows show "Tamu" in place of a name.
        assertEquals("Tamu", row(testimonials, 0, R.id.user));
        assertEquals("Pulsa masuk cepat walau tanpa daftar akun.", row(testimonials, 0, R.id.message));
        assertEquals("Budi Santoso", row(testimonials, 1, R.id.user));
        // Member numbers are shown masked: the first four and last four digits are kept.
        assertEquals("0812****7890", row(testimonials, 1, R.id.phoneNumber));
    }

    @Test
    public void aTestimonialOrBuyerAddedToTheListIsInsertedAtItsEndAndAMemberRowDropsTheGuestLook() throws Exception {
        // One guest record builds both a Testimonial and a TransactionItem, so both adapters get
        // the same guest row.
        JSONObject guest = new JSONObject().put("member", false).put("user_name", "").put("phone_number", "0856****3333")
                .put("message", "Cepat.").put("date", "2025-01-16 09:00:00");
        Activity testimonials = route("/testimonial");
        TestimonialAdapter adapter = (TestimonialAdapter) list(testimonials).getAdapter();
        List<Integer> inserted = inserted(adapter);
        adapter.addItem(Testimonial.fromJson(guest));
        // Two testimonials are already listed, so the new one goes in at position 2, the end. The
        // product list has one buyer, so its new row goes in at 1.
        assertEquals(List.of(2), inserted);
        // Holder 0 is rebound to member row 1, so the guest tint on the left view must be cleared.
        assertNull(rebound(testimonials, 0, 1).findViewById(R.id.left).getBackgroundTintList());

        Activity product = route("/produk/data/telkomsel/telkomsel-data-5-gb-201");
        TransactionHistoryAdapter buyers = (TransactionHistoryAdapter) list(product).getAdapter();
        inserted = inserted(buyers);
        buyers.addItem(TransactionItem.fromJson(guest));
        assertEquals(List.of(1), inserted);
        // The member row 0 is bound to the new guest row, then back to itself, and must lose the
        // guest tint.
        assertNull(rebound(product, 0, 1, 0).findViewById(R.id.left).getBackgroundTintList());
    }

    @Test
    public void aMenuPageEntryOpensItsLink() throws Exception {
        Activity menu = route("/in-app/menu-list-page/tagihan");
        assertEquals("Bayar Tagihan", menu.getTitle().toString());
        list(menu).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent order = started();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        assertEquals("pln", order.getStringExtra("product_id"));

        route("/in-app/menu-list-page/tidak-ada");
        // An unknown menu page still opens its screen but shows the backend's message.
        assertEquals("Halaman tidak ditemukan.", alertMessage());
    }

    @Test
    public void productDetailsShowTheBuyersAndBuyOpensTheOrderPage() throws Exception {
        Activity product = route("/produk/data/telkomsel/telkomsel-data-5-gb-201");
        assertEquals("Telkomsel Data 5 GB / 30 hari", text(product, R.id.name));
        assertEquals("Rp52.000", text(product, R.id.price));
        assertEquals("Budi Santoso", row(product, 0, R.id.user));
        product.findViewById(R.id.buy).performClick();
        Intent order = started();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        // The path /produk/data/telkomsel/... gives product_id "data" and provider_id 1. The
        // default 0 would mean the extra is missing.
        assertEquals("data", order.getStringExtra("product_id"));
        assertEquals(1, order.getIntExtra("provider_id", 0));
    }
}
