package com.w38s;

import static com.w38s.ScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.pasarkuota.apk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.checkout.ActionMenuDialog;
import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;

/** The home screen, started as the app starts it (the start's get batch stored, then Home), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Every expected name and number below ("Budi Santoso", "Rp150.000", the two unread
     * notifications) comes from this signed-in account's data.
     */
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi").withImages();
    private AppDataStore store;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        store = FreshStore.onActivity();
        // The policy sheet is turned off so it never covers the dialogs that tests read with
        // getLatestDialog. The policy tests remove this flag again.
        store.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Each call to started() moves on to the next started Intent. A test that checks one screen
     * therefore consumes it.
     */
    private static String startedClass() {
        return started().getComponent().getClassName();
    }

    /**
     * Advances the main looper by half a second, so work posted with a delay runs too. A bare
     * idle() would leave that work queued.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the start (it stores config, products, main page, payments) and returns the Intent it opens Home with. */
    private Intent start() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Peeks rather than takes, so the Intent that opens Home is still there for started() to
        // return.
        TestBackend.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        return started();
    }

    /** Home as the start opens it, once the account reply and every section are shown. */
    private HomeActivity home(Intent intent, int sections) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity home = controller.get();
        // The header is filled from the account reply, which arrives after setup.
        TestBackend.waitFor(() -> home.headerName.getText().toString().equals("Budi Santoso"));
        LinearLayout pages = home.findViewById(R.id.pages);
        // Sections are added as they are built, so this waits for at least the expected count.
        TestBackend.waitFor(() -> pages.getChildCount() >= sections);
        settle();
        // What it started so far (the notification permission request) is not what a test looks for.
        while (started() != null) {
            settle();
        }
        return home;
    }

    private HomeActivity home() {
        // The default main page has six sections, which the tests index from 0 to 5.
        return home(start(), 6);
    }

    /** Home with this main page stored in place of the stand-in's. */
    private HomeActivity home(String mainPage) throws Exception {
        Intent intent = start();
        // Stored after the start, because the start saves the backend's main page and would
        // overwrite this one.
        store.saveMainPage(new JSONArray(mainPage));
        return home(intent, new JSONArray(mainPage).length());
    }

    private static View section(HomeActivity home, int index) {
        return ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(index);
    }

    private static RecyclerView list(View section) {
        return section.findViewById(R.id.recyclerView);
    }

    private static void tap(RecyclerView list, int position) {
        // A holder exists only for a laid-out position, so the list scrolls and settles before the
        // lookup.
        list.scrollToPosition(position);
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden text views are left out, so the lists compare only what a user sees.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void showsTheStandInsAccountMenusAndSections() {
        HomeActivity home = home();

        assertEquals("081234567890", home.headerEmail.getText().toString());
        assertEquals("Rp150.000", home.topMenu.findItem(R.id.navt_saldo).getTitle().toString());
        assertEquals(2, ((BottomNavigationView) home.findViewById(R.id.navigation_top)).getBadge(R.id.navt_notifikasi).getNumber());
        assertEquals(List.of("Beranda", "Saldo", "Transaksi", "Akun"), titles(((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getMenu()));
        assertTrue(titles(home.navMenu).containsAll(List.of("Panduan", "Promo")));
        // The stand-in answers both top menus: v2 is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.topMenuV2Layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.toolbar).getVisibility());
        assertTrue(texts(home.findViewById(R.id.topMenuV2)).contains("Halo, Budi Santoso"));
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.topMenuV2Menu)).getAdapter().getItemCount());

        assertTrue(texts(section(home, 0)).get(0).startsWith("Halo Budi Santoso, isi pulsa"));
        assertEquals(2, ((RecyclerView) ((ViewGroup) section(home, 1).findViewById(R.id.carouselView)).getChildAt(0)).getAdapter().getItemCount());
        assertEquals(List.of("Kategori Produk", "Semua", "Pulsa", "Paket Data", "Token PLN", "Kartu Perdana"), texts(section(home, 2)));
        // Eleven product ids are configured but only ten are shown, the cap a product section
        // keeps.
        assertEquals(10, list(section(home, 3)).getAdapter().getItemCount());
        assertTrue(texts(section(home, 3)).containsAll(List.of("Produk Terlaris", "11", "Telkomsel 10.000", "Rp11.500")));
        assertTrue(texts(section(home, 4)).containsAll(List.of("Token Listrik", "Token PLN 20.000", "Token PLN 50.000")));
        assertEquals(server.url() + "/info/promo", shadowOf((WebView) section(home, 5).findViewById(R.id.webView)).getLastLoadedUrl());
        // The balance is also kept in preferences under balance_str, not only shown in the menu.
        assertEquals("Rp150.000", store.getPrefs().getString("balance_str", ""));
    }

    @Test
    public void aCategoryTileOpensItsOrderPageTheChipABannerAndTheWebSectionTheirLinks() {
        HomeActivity home = home();
        // Position 1 is Paket Data: "Semua" is the section's chip, not a tile, so Pulsa is
        // position 0.
        tap(list(section(home, 2)), 1);
        Intent order = started();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        assertEquals("data", order.getStringExtra("product_id"));
        assertEquals("Paket Data", order.getStringExtra("attr_title"));
        assertEquals(server.url() + "/assets/img/data.png", order.getStringExtra("attr_icon"));
        assertEquals("#1e88e5", order.getStringExtra("attr_background_color"));
        assertTrue(order.getBooleanExtra("attr_circle_icon", false));
        // Token PLN's link names its providers: the page shows their tabs and vouchers.
        tap(list(section(home, 2)), 2);
        OrderActivityV2 pln = Robolectric.buildActivity(OrderActivityV2.class, started()).setup().get();
        TabLayout tabs = pln.findViewById(R.id.tabs);
        // The providers load after setup, so the tabs appear only when their reply is in.
        TestBackend.waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("Prabayar", tabs.getTabAt(0).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment 0 is the first tab's voucher list.
        assertEquals(2, ((RecyclerView) pln.getSupportFragmentManager().getFragments().get(0).getView()).getAdapter().getItemCount());

        section(home, 2).findViewById(R.id.more).performClick();
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/info/produk", page.getStringExtra("url"));

        RecyclerView banners = (RecyclerView) ((ViewGroup) section(home, 1).findViewById(R.id.carouselView)).getChildAt(0);
        banners.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.materialCardView).performClick();
        assertEquals(server.url() + "/info/promo", started().getStringExtra("url"));

        // The web section keeps its own page and hands on each other link as it is.
        WebView web = section(home, 5).findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False lets the web view load the page itself. A trailing slash still counts as its own
        // page.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "/info/promo/"));
        // True means the app took the link over and opened a screen instead.
        assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/akun/deposit"));
        assertEquals(DepositActivity.class.getName(), startedClass());
        client.shouldOverrideUrlLoading(web, server.url() + "/in-app/order-page?product=pulsa");
        assertEquals("pulsa", started().getStringExtra("product_id"));
    }

    @Test
    public void moreTilesThanShownOpenTheWholeListInASheet() throws Exception {
        // With max_visible 3 and four contents, two tiles are shown and the third place becomes
        // "Lainnya", which opens the full list.
        HomeActivity home = home("[{\"id\":\"category\",\"title\":\"Kategori\",\"data\":{\"max_visible\":3,\"circle_icon\":false},\"contents\":"
                + ((JSONArray) server.data().seed("main_page")).getJSONObject(2).getJSONArray("contents") + "}]");
        RecyclerView tiles = list(section(home, 0));
        assertEquals(List.of("Kategori", "Pulsa", "Paket Data", "Lainnya"), texts(section(home, 0)));
        tap(tiles, 2);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ActionMenuDialog);
        RecyclerView all = sheet.findViewById(R.id.recyclerView);
        assertEquals(4, all.getAdapter().getItemCount());
        tap(all, 3);
        assertFalse(sheet.isShowing());
        Intent order = started();
        assertEquals("perdana", order.getStringExtra("product_id"));
        // The default passed here is true, so false proves the section's circle_icon setting was
        // carried into the extra.
        assertFalse(order.getBooleanExtra("attr_circle_icon", true));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        HomeActivity home = home();
        home.navMenu.performIdentifierAction(R.id.navd_faq, 0);
        assertEquals(FaqActivity.class.getName(), startedClass());
        // Server entries: one by the Contact Us label takes that item over, the others are added.
        home.navMenu.performIdentifierAction(R.id.navd_contact_us, 0);
        assertEquals(ContactUsActivity.class.getName(), startedClass());
        // Added entries have no id of their own: each is tapped as the drawer does.
        ((MenuBuilder) home.navMenu).performItemAction(home.navMenu.getItem(titles(home.navMenu).indexOf("Panduan")), 0);
        assertEquals(server.url() + "/help/panduan", started().getStringExtra("url"));
        ((MenuBuilder) home.navMenu).performItemAction(home.navMenu.getItem(titles(home.navMenu).indexOf("Pengaturan")), 0);
        assertEquals(SettingsActivity.class.getName(), startedClass());
    }

    @Test
    public void bottomAndTopMenuItemsOpenTheirScreens() {
        HomeActivity home = home();
        Menu bottom = ((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getMenu();
        // The transactions item is picked by its position in the menu.
        bottom.performIdentifierAction(bottom.getItem(2).getItemId(), 0);
        assertEquals(TransactionsActivity.class.getName(), startedClass());
        bottom.performIdentifierAction(R.id.navb_saldo, 0);
        assertEquals(BalanceActivity.class.getName(), startedClass());
        bottom.performIdentifierAction(R.id.navb_home, 0);
        // Home's own tab starts nothing, since Home is already showing.
        assertNull(started());
        home.topMenu.performIdentifierAction(R.id.navt_notifikasi, 0);
        assertEquals(InfoActivity.class.getName(), startedClass());
        // A tile of the top menu (v2) opens its link.
        tap(home.findViewById(R.id.topMenuV2Menu), 3);
        assertEquals(FavoritesActivity.class.getName(), startedClass());
    }

    @Test
    public void moreOpensTheProductChoicesWhoseTapOpensTheOrderPage() {
        HomeActivity home = home();
        RecyclerView products = list(section(home, 3));
        // Position 9 is the last of the ten shown, and the view-more link sits on that item.
        products.scrollToPosition(9);
        settle();
        products.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.viewMore).performClick();
        Intent choices = started();
        assertEquals("Produk Terlaris", choices.getStringExtra("title"));
        // The extra holds all eleven ids, not only the ten shown.
        assertEquals("[101, 102, 111, 121, 201, 211, 301, 302, 311, 312, 401]", choices.getStringExtra("product"));

        ProductChoicesActivity screen = Robolectric.buildActivity(ProductChoicesActivity.class, choices).setup().get();
        RecyclerView all = screen.findViewById(R.id.recyclerView);
        TestBackend.waitFor(() -> all.getAdapter() != null);
        assertEquals(11, all.getAdapter().getItemCount());
        tap(all, 4);
        Intent order = started();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        assertEquals("data", order.getStringExtra("product_id"));
        // The fifth choice carries its provider along, so the order page opens on that provider.
        assertEquals(1, order.getIntExtra("provider_id", 0));
    }

    @Test
    public void aStripViewReusedAtAnotherPositionShowsOnlyThatPositionsPanel() {
        RecyclerView products = list(section(home(), 3));
        RecyclerView.ViewHolder first = products.findViewHolderForAdapterPosition(0);
        products.scrollToPosition(9);
        settle();
        RecyclerView.ViewHolder last = products.findViewHolderForAdapterPosition(9);
        products.getAdapter().bindViewHolder(first, 9);
        products.getAdapter().bindViewHolder(last, 0);
        assertEquals(View.GONE, first.itemView.findViewById(R.id.leftLayout).getVisibility());
        assertEquals(View.GONE, last.itemView.findViewById(R.id.rightLayout).getVisibility());
    }

    @Test
    public void aProductRunsTheOrderFlowAndTheOrderOpensItsDetails() throws Exception {
        HomeActivity home = home();
        tap(list(section(home, 3)), 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        ((EditText) sheet.findViewById(R.id.phoneNumber)).setText("081298765432");
        sheet.findViewById(R.id.next).performClick();
        settle();
        // The buy button sits on the confirmation dialog that opens after the number sheet.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy).performClick();

        // Home finishes as it opens the order's details.
        TestBackend.waitFor(home::isFinishing);
        Intent details = started();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details' id extra must name the order the backend recorded, with the first product
        // (101) and the typed number.
        JSONObject order = server.data().transaction(server.data().user("budi"), String.valueOf(details.getIntExtra("id", 0)));
        assertEquals(101, order.getInt("voucher_id"));
        assertEquals("081298765432", order.getString("phone"));
    }

    @Test
    public void thePrivacyPolicyMustBeAgreedToOnceAndCanBeReadFromTheDrawer() {
        store.getPrefs().edit().remove("show_privacy_policy").apply();
        HomeActivity home = home();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.privacy_policy), ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        assertFalse(sheet.findViewById(R.id.agree).isEnabled());
        WebView page = sheet.findViewById(R.id.webView);
        // Agree is enabled only once the page reports it has finished. The test web view never
        // loads anything, so the callback is fired by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
        sheet.findViewById(R.id.agree).performClick();
        assertFalse(sheet.isShowing());
        assertFalse(store.getPrefs().getBoolean("show_privacy_policy", true));

        home.navMenu.performIdentifierAction(R.id.navd_privacy, 0);
        // Waits for a new sheet, not the one already agreed to.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog() != sheet);
        Dialog readOnly = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, readOnly.findViewById(R.id.disagree).getVisibility());
        assertEquals(home.getString(R.string.close), ((TextView) readOnly.findViewById(R.id.agree)).getText().toString());
    }

    @Test
    public void disagreeingToThePrivacyPolicyClosesTheApp() {
        store.getPrefs().edit().remove("show_privacy_policy").apply();
        home();
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree).performClick();
        assertEquals(ExitActivity.class.getName(), startedClass());
        // Disagreeing leaves the flag unset, so the sheet shows again on the next start.
        assertTrue(store.getPrefs().getBoolean("show_privacy_policy", true));
    }

    @Test
    public void theStoredTopMenuV2WinsOverV1WhichWinsOverTheDefaultCard() throws Exception {
        Intent intent = start();
        // No server: the stored forms alone decide.
        System.setProperty("backend.url", "http://localhost:1");
        store.getPrefs().edit().putString("custom_top_menu", server.data().seed("top_menu").toString())
                .putString("custom_top_menu_v2", server.data().seed("top_menu_v2").toString()).apply();
        // The same Intent builds each Home below, so the stored preferences are the only thing
        // that differs.
        HomeActivity both = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, both.findViewById(R.id.topMenuV2Layout).getVisibility());
        assertEquals(View.GONE, both.findViewById(R.id.topMenuV1Layout).getVisibility());
        assertEquals(View.GONE, both.findViewById(R.id.cardView).getVisibility());

        store.getPrefs().edit().remove("custom_top_menu_v2").apply();
        HomeActivity v1 = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, v1.findViewById(R.id.topMenuV1Layout).getVisibility());
        assertEquals(View.VISIBLE, v1.findViewById(R.id.toolbar).getVisibility());
        assertEquals("Isi Saldo", ((TextView) v1.findViewById(R.id.topMenuButton)).getText().toString());
        assertEquals(4, ((RecyclerView) v1.findViewById(R.id.topMenuMenu)).getAdapter().getItemCount());

        store.getPrefs().edit().remove("custom_top_menu").apply();
        HomeActivity card = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardView).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.topMenuV1Layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.topMenuV2Layout).getVisibility());
    }

    @Test
    public void aProductSectionAsksForTenProductsAndShowsTheRestBehindViewMore() throws Exception {
        String all = "[101, 102, 111, 121, 201, 211, 221, 301, 302, 311, 312, 401]";
        HomeActivity home = home("[{\"id\":\"product\",\"title\":\"Semua Produk\",\"orientation\":\"grid\",\"data\":" + all + "},"
                + "{\"id\":\"product\",\"title\":\"Token\",\"orientation\":\"grid\",\"data\":[301,302]}]");
        assertEquals(10, list(section(home, 0)).getAdapter().getItemCount());
        TextView viewMore = section(home, 0).findViewById(R.id.viewMore);
        // The link reads "Lihat semua" followed by the section title in lower case.
        assertEquals("Lihat semua semua produk", viewMore.getText().toString());
        // A section with two products has nothing more to show, so it has no view-more link.
        assertEquals(View.GONE, section(home, 1).findViewById(R.id.viewMore).getVisibility());
        viewMore.performClick();
        Intent choices = started();
        assertEquals(ProductChoicesActivity.class.getName(), choices.getComponent().getClassName());
        assertEquals(all, choices.getStringExtra("product"));
    }

    @Test
    public void aSectionWhoseProductsDoNotLoadIsHidden() throws Exception {
        // Ids 999 and 998 load no product. One section is horizontal and one is a grid, so both
        // orientations are covered.
        HomeActivity home = home("[{\"id\":\"product\",\"title\":\"A\",\"orientation\":\"horizontal\",\"data\":[999]},"
                + "{\"id\":\"product\",\"title\":\"B\",\"orientation\":\"grid\",\"data\":[998]},"
                + "{\"id\":\"product\",\"title\":\"C\",\"orientation\":\"grid\",\"data\":[301]}]");
        // The sections load their vouchers after Home shows: a failed load hides its section.
        TestBackend.waitFor(() -> section(home, 0).getVisibility() == View.GONE && section(home, 1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, section(home, 2).getVisibility());
    }

    @Test
    public void theFlashInfoOpensItsDialogWhoseButtonOpensItsLink() {
        HomeActivity home = home();
        home.findViewById(R.id.topMenuV2InfoLayout).performClick();
        settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Promo", ((TextView) info.findViewById(R.id.title)).getText().toString());
        info.findViewById(R.id.button).performClick();
        assertFalse(info.isShowing());
        assertEquals(server.url() + "/info/promo", started().getStringExtra("url"));
    }

    @Test
    public void pullToRefreshRestartsHome() throws Exception {
        HomeActivity home = home();
        // The refresh listener is reached through the private mListener field, because nothing
        // public fires it. Renaming that field in the library breaks this test.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // One second of looper time lets the delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        Intent again = started();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        // The restart asks for no transition animation.
        assertEquals("none", again.getStringExtra("animation"));
    }

    @Test
    public void whenTheServerTurnsAllProductsOnHomeRestartsWithTheStoredCategories() throws Exception {
        HomeActivity home = home();
        ((JSONObject) server.data().seed("config")).put("xproducts", new JSONObject().put("show", true));
        controller.pause().resume();
        TestBackend.waitFor(home::isFinishing);

        HomeActivity again = home(started(), 6);
        assertEquals("Kategori Produk", ((TextView) section(again, 2).findViewById(R.id.title)).getText().toString());
        // The category section now holds all twelve stored categories.
        assertEquals(12, list(section(again, 2)).getAdapter().getItemCount());
        // A second resume with the same config must not restart Home again.
        controller.pause().resume();
        settle();
        assertFalse(again.isFinishing());
    }

    @Test
    public void aPageWithoutACategorySectionIsNotRestartedWhenAllProductsAreOn() throws Exception {
        ((JSONObject) server.data().seed("config")).put("xproducts", new JSONObject().put("show", true));
        // With no category section there is nothing to replace, so all products being on does not
        // restart Home.
        HomeActivity home = home("[{\"id\":\"text_marquee\",\"text\":\"Promo\"}]");
        controller.pause().resume();
        settle();
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutAStoredPageHomeLoadsIt() {
        Intent intent = start();
        // The main page is removed after the start stored it, so Home has to fetch it itself.
        store.getPrefs().edit().remove("main_page").apply();
        home(intent, 6);
        assertTrue(store.getMainPage().contains("Produk Terlaris"));
    }

    @Test
    public void backTwiceClosesTheApp() {
        HomeActivity home = home();
        home.onBackPressed();
        assertEquals(home.getString(R.string.click2exit), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        home.onBackPressed();
        assertEquals(ExitActivity.class.getName(), startedClass());
    }

    @Test
    public void theExtrasHomeIsStartedWithAreActedOn() throws Exception {
        Intent intent = start();
        // Granted up front so Home asks for no permission, and the next started Intent is the one
        // each extra causes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("webview", "/info/promo")).setup();
        assertEquals(server.url() + "/info/promo", started().getStringExtra("url"));

        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("share_message", "Ayo isi pulsa")).setup();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Ayo isi pulsa", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("popup",
                "{\"title\":\"Promo\",\"message\":\"Diskon pulsa\",\"button\":{\"text\":\"Lihat\",\"url\":\"/info/promo\"}}")).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Diskon pulsa", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        assertEquals("Lihat", ((TextView) popup.findViewById(R.id.button)).getText().toString());

        Robolectric.buildActivity(HomeActivity.class, new Intent(intent).putExtra("popup_webview", "/info/promo")).setup();
        settle();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // The popup page is opened through the autologin URL, not by its bare path.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url() + "/api/v2/autologin?"));
    }

    @Test
    public void theImageButtonHidesAndShowsTheProductImages() {
        HomeActivity home = home();
        View grid = section(home, 4);
        grid.findViewById(R.id.showHideImage).performClick();
        settle();
        assertFalse(store.isProductImageShown());
        // The image toast uses a custom view, so its text is read from that view.
        assertEquals(home.getString(R.string.image_hidden), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(View.GONE, list(grid).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).getVisibility());
        grid.findViewById(R.id.showHideImage).performClick();
        settle();
        assertTrue(store.isProductImageShown());
        assertEquals(View.VISIBLE, list(grid).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void aRefusedNotificationPermissionOffersTheSettings() {
        Intent intent = start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = started();
        // Skips any other started Intents until the notification settings one appears.
        while (settings != null && !"android.settings.APP_NOTIFICATION_SETTINGS".equals(settings.getAction())) {
            settings = started();
        }
        assertEquals(home.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
