package com.w38s;

import static com.w38s.ScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pasarkuota.apk.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.checkout.FavoriteContactDialog;
import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;
import backend.BackendServer;

/**
 * The in-app browser against the stand-in's site pages. The WebView renders nothing here: the test drives the
 * clients the screen installs and its "w38s" bridge as the WebView would (a load, a redirect, a link, a JS call).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi").withImages();
    private AppDataStore store;

    @Before
    public void setUp() throws Exception {
        store = FreshStore.onActivity();
        // Every test starts with the bottom menu shown. A test that needs it hidden calls
        // saveConfig(true) again after this.
        saveConfig(false);
    }

    private void saveConfig(boolean hideBottomMenu) throws Exception {
        JSONObject config = (JSONObject) server.data().seed("config");
        // org.json put returns the same object, so the seeded config itself gets the flag before
        // it is stored under "config".
        store.saveConfig(new JSONObject().put("config", BackendServer.ok(config.put("hide_bottom_menu", hideBottomMenu))));
    }

    private static void idle() {
        // Posted work such as dialogs, permission callbacks and the scripts that fill fields only
        // runs when the main looper is idled. Assertions made before this would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A site page as the app opens one (AppDataStore.handleUrl, as menus and links do). */
    private WebViewActivity open(String path) {
        store.handleUrl(path);
        // handleUrl starts the screen. started() takes that intent, so the activity gets the same
        // url extra the app gave it.
        return Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
    }

    private static WebViewClient client(WebViewActivity web) {
        return shadowOf(web.webView).getWebViewClient();
    }

    /**
     * This is a main-frame GET made by a user gesture and not a redirect, the shape of a tapped
     * link.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /** The page goes to this URL (a link or a redirect); true when the app takes it instead of the WebView. */
    private static boolean follow(WebViewActivity web, String url) {
        // A return of false lets the WebView load the URL in this screen. A return of true means
        // the app handled it itself, by opening another screen or app.
        return client(web).shouldOverrideUrlLoading(web.webView, request(url, true));
    }

    /** GET as the WebView sends it (it drops the line breaks of a URL), redirects not followed. */
    static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("\n", "")).openConnection();
        // Redirects are left unfollowed so the test can read the 302 and its Location and
        // Set-Cookie headers.
        connection.setInstanceFollowRedirects(false);
        // This is the same agent string the screen sets on its WebView, which the first test
        // asserts.
        connection.setRequestProperty("User-Agent", "WebView");
        return connection;
    }

    private String html(String path) throws IOException {
        try (InputStream in = get(server.url() + path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the page's own w38s.<method>('id') call the way the WebView does (annotated methods only); the id. */
    private String call(WebViewActivity web, String method) throws Exception {
        // The id comes from the page's own markup, so a changed id on the page still works. A page
        // without the call fails at the find below.
        Matcher script = Pattern.compile("w38s\\." + method + "\\('(\\w+)'\\)").matcher(html("/info/pengingat"));
        assertTrue(script.find());
        Object bridge = shadowOf(web.webView).getJavascriptInterface("w38s");
        // getMethod finds only a public method that takes exactly one String.
        Method exposed = bridge.getClass().getMethod(method, String.class);
        // The WebView exposes only annotated methods to page scripts, so an unannotated method
        // would pass here but be unreachable from the page.
        assertTrue(exposed.isAnnotationPresent(JavascriptInterface.class));
        exposed.invoke(bridge, script.group(1));
        idle();
        return script.group(1);
    }

    /** "id=value" of the field the app's last script filled. */
    private static String filled(WebViewActivity web) {
        // This matches the script the app loads to set a field and fire its event. Only the latest
        // loaded URL is seen, so an earlier fill is lost.
        Matcher script = Pattern.compile("getElementById\\(\"(\\w+)\"\\); e.value = \"([^\"]*)\";e.dispatchEvent")
                .matcher(shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(script.find());
        return script.group(1) + "=" + script.group(2);
    }

    /** The user allows what the screen asked for last. */
    private static void allow(WebViewActivity web, String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        // Only the first permission of the request is checked.
        assertEquals(permission, asked.requestedPermissions[0]);
        // The grant must land before the callback, because the screen may check the permission
        // again when the result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The result is delivered by hand, since no system dialog answers the request here.
        web.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /**
     * This walks the tree depth first with the root before its children, so get(0) is the first
     * match in that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void aSitePageInAMenuOpensSignedInThroughTheStandInsAutologin() throws Exception {
        store.handleUrl("/in-app/menu-list-page/tagihan");
        Activity menu = Robolectric.buildActivity(MenuListPageActivity.class, started()).setup().get();
        RecyclerView list = menu.findViewById(R.id.recyclerView);
        // The entries load from the server off the main thread, so the test waits until all three
        // are there.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Without a measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // "Panduan"

        String page = server.url() + "/help/panduan";
        Intent intent = started();
        assertEquals(page, intent.getStringExtra("url"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String autologin = shadowOf(web.webView).getLastLoadedUrl();
        // The start page is not loaded directly: it is wrapped in autologin with the user's name
        // and token, and the page is passed as redirect.
        assertTrue(autologin.startsWith(server.url() + "/api/v2/autologin?auth_username=budi&auth_token=" + store.getToken() + "&redirect="));
        HttpURLConnection signIn = get(autologin);
        assertEquals(302, signIn.getResponseCode());
        assertEquals(page, signIn.getHeaderField("Location"));
        assertTrue(signIn.getHeaderField("Set-Cookie").startsWith("auth_token=" + store.getToken()));
        // The same URL with a wrong token is refused with 403 instead of signing in.
        assertEquals(403, get(autologin.replace(store.getToken(), "salah")).getResponseCode());

        // The redirect's page loads in the screen, under the bottom menu.
        assertFalse(follow(web, page));
        client(web).onPageFinished(web.webView, page);
        // Finishing the load hides the progress bar.
        assertEquals(View.GONE, web.progressBar.getVisibility());
        assertEquals(View.VISIBLE, web.bottomNav.getVisibility());
        assertTrue(web.bottomNav.getMenu().findItem(R.id.navb_home).isChecked());
        assertEquals("WebView", web.webView.getSettings().getUserAgentString());
    }

    @Test
    public void theFaqLinkOpensTheNativeScreenAndForeignHostsLeaveTheApp() throws Exception {
        assertTrue(html("/help/panduan").contains("<a href=\"/faq\">"));
        WebViewActivity web = open("/help/panduan");
        assertFalse(follow(web, server.url() + "/info/pengingat"));
        assertFalse(follow(web, "https://www.t.me/pasarkuota_cs")); // a trusted host stays in the screen
        // /faq on the app's own host is handled by the app. It opens the native screen and closes
        // this one.
        assertTrue(follow(web, server.url() + "/faq"));
        assertEquals(FaqActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(web.isFinishing());

        web = open("/help/panduan");
        assertTrue(follow(web, "https://example.org/promo"));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/promo", out.getDataString());
        assertTrue(web.isFinishing());
        web = open("/help/panduan");
        assertTrue(follow(web, "https://localwww.host/promo")); // "www" inside a host is no "www." prefix
        assertEquals("https://localwww.host/promo", started().getDataString());
        store.handleUrl("https://localwww.host/faq"); // the same link from a menu goes to another app too
        assertEquals(Intent.ACTION_VIEW, started().getAction());

        // A start URL on a foreign host or without one goes to another app at once.
        for (String url : new String[]{"https://www.example.org/", "https://localwww.host/", "tel:0811"}) {
            web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
            assertEquals(url, started().getDataString());
            assertTrue(web.isFinishing());
            // A start URL that goes to another app is never loaded in the WebView.
            assertNull(shadowOf(web.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void showCalendarPutsTheChosenDateIntoThePageField() throws Exception {
        WebViewActivity web = open("/info/pengingat");
        call(web, "showCalendar");
        CalendarView calendar = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CalendarView.class, new ArrayList<>()).get(0);
        // The calendar's own listener, as a tap on 5 March 2024 calls it.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // The month is 0-based, so 2 is March. The field gets day-month-year with zero padding:
        // 2024, 2, 5 gives 05-03-2024.
        listener.onSelectedDayChange(calendar, 2024, 2, 5);
        assertEquals("d=05-03-2024", filled(web));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickContactAsksForThePermissionThenPutsTheFormattedNumber() throws Exception {
        long ani = PhoneBook.install().add("Ani", "+62 813-1111-2222");
        WebViewActivity web = open("/info/pengingat");
        call(web, "pickContact");
        allow(web, Manifest.permission.READ_CONTACTS);

        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, ani)));
        // The number is reduced to digits with the leading 62 turned into 0, so "+62
        // 813-1111-2222" becomes 081311112222.
        assertEquals("p=081311112222", filled(web));
    }

    @Test
    public void pickFavoriteContactPutsTheFavouritesNumberAndItsFormFillsFromThePhoneBook() throws Exception {
        WebViewActivity web = open("/info/pengingat");
        call(web, "pickFavoriteContact");
        FavoriteContactDialog favorites = (FavoriteContactDialog) ShadowDialog.getLatestDialog();
        // The favourites load from the server, and search is only enabled once they have arrived.
        TestBackend.waitFor(() -> favorites.findViewById(R.id.search).isEnabled());
        idle();

        // The add form's phone icon fills its name and number from the phone book.
        long rudi = PhoneBook.install().add("Rudi", "0857 0000 1111");
        store.getPrefs().edit().putBoolean("request_contact", true).apply();
        // The permission is granted beforehand, so the phone icon goes straight to the pick
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        favorites.findViewById(R.id.fab).performClick();
        idle();
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Two parents up from the edit text is the TextInputLayout, which holds the end icon.
        View phoneField = (View) form.findViewById(R.id.phoneNumber).getParent().getParent();
        phoneField.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, rudi)));
        assertEquals("Rudi", ((TextView) form.findViewById(R.id.name)).getText().toString());
        // Spaces are dropped, so "0857 0000 1111" becomes 085700001111.
        assertEquals("085700001111", ((TextView) form.findViewById(R.id.phoneNumber)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView list = favorites.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap on the first favourite fills the page's field with its number and closes the
        // dialog.
        assertEquals("p=085611223344", filled(web));
        assertFalse(favorites.isShowing());
    }

    @Test
    public void scanBarcodeAsksForTheCameraThenPutsTheScannedCode() throws Exception {
        WebViewActivity web = open("/info/pengingat");
        call(web, "scanBarcode");
        allow(web, Manifest.permission.CAMERA);
        // The scanner sheet opens only after the camera is allowed.
        assertTrue(web.bottomSheet.isShowing());
        // The scan callback is called directly, since no camera runs here.
        web.handleResult(new Result("5412345678908", null, null, BarcodeFormat.EAN_13));
        assertEquals("c=5412345678908", filled(web));
        assertFalse(web.bottomSheet.isShowing());
    }

    @Test
    public void aLoadErrorShowsTheErrorViewAndRefreshReloads() {
        WebViewActivity web = open("/info/promo");
        String page = server.url() + "/info/promo";
        // The load is started first, so the error belongs to a running load. The finish that
        // follows must not hide the error view.
        client(web).onPageStarted(web.webView, page, null);
        client(web).onReceivedError(web.webView, request(page, true), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        client(web).onPageFinished(web.webView, page);
        assertEquals(View.VISIBLE, web.errorLayout.getVisibility());
        assertEquals(View.GONE, web.webView.getVisibility());
        assertEquals("net::ERR_CONNECTION_REFUSED", ((TextView) web.findViewById(R.id.message)).getText().toString());

        web.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());
        // A new load makes a second refresh ask the user to wait instead of reloading again, so
        // the count stays at 1.
        follow(web, page); // while a load runs, refresh only asks to wait
        web.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());
        assertEquals("Mohon tunggu...", LoginActivityTest.toast());

        // A load that finishes without an error brings the page back and hides the error view.
        client(web).onPageStarted(web.webView, page, null);
        client(web).onPageFinished(web.webView, page);
        assertEquals(View.GONE, web.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, web.webView.getVisibility());
    }

    private static JSONObject entry(String title, String icon, String url) throws Exception {
        return new JSONObject().put("title", title).put("icon", icon).put("url", url);
    }

    @Test
    public void theCustomBottomMenuMarksThePageItOpensAndATapOpensItsEntry() throws Exception {
        // The custom menu replaces the default items with these three entries in this order.
        store.getPrefs().edit().putString("custom_bottom_menu", new JSONObject().put("menu", new JSONArray()
                .put(entry("Beranda", "home", "/")).put(entry("Promo", "promo", "/info/promo"))
                .put(entry("Saldo", "wallet", "/akun/riwayat-saldo"))).toString()).apply();
        WebViewActivity web = open("/info/promo");
        Menu menu = web.bottomNav.getMenu();
        assertEquals(3, menu.size());
        follow(web, server.url() + "/info/promo");
        // Item 1 is Promo, the entry of the page now shown.
        assertTrue(menu.getItem(1).isChecked());
        // A stateful tint colours the checked item differently from the rest.
        assertTrue(web.bottomNav.getItemIconTintList().isStateful());
        // A page of no entry: home is checked, but in the plain colour of all.
        follow(web, server.url() + "/help/panduan");
        assertTrue(menu.findItem(R.id.navb_home).isChecked());
        assertFalse(web.bottomNav.getItemIconTintList().isStateful());

        // The Saldo entry's path opens the native balance screen, not a page.
        web.bottomNav.findViewById(menu.getItem(2).getItemId()).performClick();
        assertEquals(BalanceActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void withTheMenuHiddenTheToolbarArrowStepsBackThroughThePagesThenLeaves() throws Exception {
        // This runs after setUp, so the menu is hidden for this test only.
        saveConfig(true);
        WebViewActivity web = open("/info/promo");
        assertEquals(View.GONE, web.bottomNav.getVisibility());
        View arrow = views(web.toolbar, ImageButton.class, new ArrayList<>()).get(0);
        // The arrow goes back while the WebView has history, and closes the screen once it has
        // none.
        shadowOf(web.webView).setCanGoBack(true);
        arrow.performClick();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(web.webView).setCanGoBack(false);
        arrow.performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void onlyAnAutologinStartIsWrappedAndTheUrlCanHideTheMenu() {
        String page = server.url() + "/info/promo?hide_bottom_menu=1";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", page)).setup().get();
        String autologin = shadowOf(web.webView).getLastLoadedUrl();
        assertTrue(autologin.startsWith(server.url() + "/api/v2/autologin?"));
        // The query flag hides the menu even though the saved config shows it.
        assertEquals(View.GONE, web.bottomNav.getVisibility());

        web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", autologin)).setup().get();
        // A URL that is already an autologin one is loaded as given, not wrapped a second time.
        assertEquals(autologin, shadowOf(web.webView).getLastLoadedUrl());
        // With autologin set to false the page loads unwrapped, and its query flag still hides the
        // menu.
        web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", page).putExtra("autologin", false)).setup().get();
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(View.GONE, web.bottomNav.getVisibility());
    }

    @Test
    public void onlyTheAppsOwnPagesGetLocationAndCameraAndDownloadsLeave() {
        WebViewActivity web = open("/info/promo");
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{server.url() + "/", "https://example.org/", "https://localwww.host/"}) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add("location " + allow));
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_VIDEO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.add("camera granted");
                }

                public void deny() {
                    answers.add("camera denied");
                }
            });
        }
        // Location and camera are granted only to the app's own origin. Both others are refused.
        assertEquals(List.of("location true", "camera granted", "location false", "camera denied", "location false", "camera denied"), answers);

        // A download is not fetched in the WebView. It goes to another app as a view intent, and
        // the screen closes.
        shadowOf(web.webView).getDownloadListener().onDownloadStart(server.url() + "/files/nota.pdf", "WebView", "", "application/pdf", 10);
        assertEquals(server.url() + "/files/nota.pdf", started().getDataString());
        assertTrue(web.isFinishing());
    }
}
