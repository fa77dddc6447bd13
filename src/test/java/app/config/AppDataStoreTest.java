package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositActivity;
import com.w38s.HomeActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.OrderActivityV2;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.WebViewActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataStoreTest {
    private AppDataStore store;

    @Before
    public void setUp() {
        // Set before the store is built, because the backend address is read when it is created.
        // tearDown clears it so later tests fall back to localhost:8080.
        System.setProperty("backend.url", "http://shop.test");
        store = FreshStore.get();
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.url");
    }

    private Intent route(String url) throws Exception {
        // The path is passed separately from the URL, and a null path resolves to no intent.
        return store.resolveIntent(url, new URL(url).getPath());
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void orderPageRouteCarriesTheQueryAsExtras() throws Exception {
        Intent intent = route("http://shop.test/in-app/order-page?product=pulsa&provider_id=5&phone=0812&customer_id=99&voucher_id=7");
        assertEquals(OrderActivityV2.class.getName(), target(intent));
        assertEquals("pulsa", intent.getStringExtra("product_id"));
        // provider_id becomes an int extra, while the other query values stay strings.
        assertEquals(5, intent.getIntExtra("provider_id", 0));
        assertEquals("0812", intent.getStringExtra("phone"));
        assertEquals("99", intent.getStringExtra("customer_id"));
        assertEquals("7", intent.getStringExtra("voucher_id"));

        intent = route("http://shop.test/in-app/order-page?product=pulsa&provider_ids=5%7CPromo%3B7");
        // %7C and %3B are decoded to | and ;. With provider_ids, no provider_id extra is set.
        assertEquals("5|Promo;7", intent.getStringExtra("provider_ids"));
        assertFalse(intent.hasExtra("provider_id"));

        // A missing product, or a provider_id that is not numeric, resolves to null.
        assertNull(route("http://shop.test/in-app/order-page?phone=0812"));
        assertNull(route("http://shop.test/in-app/order-page"));
        assertNull(route("http://shop.test/in-app/order-page?product=pulsa&provider_id=telkomsel"));
    }

    @Test
    public void shareRouteOpensAChooserForTheMessage() throws Exception {
        Intent chooser = route("http://shop.test/in-app/share?message=Halo%20kak&title=Bagikan");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Bagikan", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Halo kak", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(route("http://shop.test/in-app/share?title=Bagikan"));
    }

    @Test
    public void inAppPathsOpenTheirScreens() throws Exception {
        assertEquals("pin-app", route("http://shop.test/in-app/settings/pin-app").getStringExtra("action"));
        assertEquals("pin-trx", route("http://shop.test/in-app/settings/pin-trx").getStringExtra("action"));
        assertEquals("edit-pin", route("http://shop.test/in-app/settings/edit-pin").getStringExtra("action"));
        Intent settings = route("http://shop.test/in-app/settings");
        assertEquals(SettingsActivity.class.getName(), target(settings));
        // Bare settings has no action extra, and each settings subpath becomes its action.
        assertFalse(settings.hasExtra("action"));
        assertEquals(com.w38s.settings.PasswordActivity.class.getName(), target(route("http://shop.test/in-app/settings/change-password")));
        Intent page = route("http://shop.test/in-app/menu-list-page/promo-1");
        assertEquals(MenuListPageActivity.class.getName(), target(page));
        assertEquals("promo-1", page.getStringExtra("id"));
        // An upper-case page id is not routed.
        assertNull(route("http://shop.test/in-app/menu-list-page/Promo"));
        assertNull(route("http://shop.test/in-app/unknown"));
    }

    @Test
    public void sitePathsOpenTheirScreens() throws Exception {
        assertEquals(HomeActivity.class.getName(), target(route("http://shop.test/")));
        assertEquals(com.w38s.PasswordActivity.class.getName(), target(route("http://shop.test/user/forgot-password")));
        Intent transfer = route("http://shop.test/akun/transfer-saldo");
        assertEquals(BalanceActivity.class.getName(), target(transfer));
        assertTrue(transfer.getBooleanExtra("transfer", false));
        Intent post = route("http://shop.test/blog/cara-isi-pulsa");
        assertEquals(BlogSinglePostActivity.class.getName(), target(post));
        assertEquals("cara-isi-pulsa", post.getStringExtra("slug"));
        assertEquals(BlogActivity.class.getName(), target(route("http://shop.test/blog/page/2")));
        Intent product = route("http://shop.test/produk/pulsa/telkomsel/pulsa-10000-123");
        assertEquals(ProductDetailsActivity.class.getName(), target(product));
        // The number after the slug's last dash becomes the int id, so a trailing slash without a
        // slug resolves to null.
        assertEquals(123, product.getIntExtra("id", 0));
        assertNull(route("http://shop.test/produk/pulsa/telkomsel/"));
        assertNull(route("http://shop.test/tentang-kami"));
        assertNull(store.resolveIntent("http://shop.test", null));
    }

    @Test
    public void depositRouteFollowsTheConfiguredUrl() throws Exception {
        assertEquals(DepositActivity.class.getName(), target(route("http://shop.test/akun/deposit")));
        // Once the config carries deposit_url, the deposit path opens a WebView on that URL
        // instead of DepositActivity.
        store.saveConfig(new JSONObject("{\"config\":{\"results\":{\"deposit_url\":\"https://pay.test/topup\"}}}"));
        Intent web = route("http://shop.test/akun/deposit");
        assertEquals(WebViewActivity.class.getName(), target(web));
        assertEquals("https://pay.test/topup", web.getStringExtra("url"));
    }

    @Test
    public void parseQueryDecodesAndKeepsTheFirstValue() throws Exception {
        // The first of repeated keys wins. A bare key and an empty value both give "". Encoded
        // brackets are decoded, and keys keep their first-seen order.
        Map query = AppDataStore.parseQuery(new URL("http://shop.test/x?a=1&b=x%20y&a=2&flag&c=&d%5B0%5D=z"));
        assertEquals("1", query.get("a"));
        assertEquals("x y", query.get("b"));
        assertEquals("", query.get("flag"));
        assertEquals("", query.get("c"));
        assertEquals("z", query.get("d[0]"));
        assertEquals("[a, b, flag, c, d[0]]", query.keySet().toString());
    }

    @Test
    public void urlsAreBuiltOnTheBackendAddress() {
        assertEquals("http://shop.test/api/v2/get", store.buildApiUrl("get"));
        // A leading slash on the endpoint is optional, and a null endpoint gives the API base
        // without a trailing slash.
        assertEquals("http://shop.test/api/v2/get", store.buildApiUrl("/get"));
        assertEquals("http://shop.test/api/v2", store.buildApiUrl(null));
        assertEquals("http://shop.test/help/login", store.ensureAbsoluteUrl("/help/login"));
        assertEquals("http://shop.test/tos", store.ensureAbsoluteUrl("tos"));
        assertEquals("https://wa.me/62812", store.ensureAbsoluteUrl("https://wa.me/62812"));
        System.setProperty("backend.url", "http://www.Shop.test:8080");
        assertEquals("shop.test", FreshStore.get().getHost());
    }

    @Test
    public void requestParamsCarryTheSessionAndDevice() {
        store.setUsername("budi");
        store.setToken("t0k3n");
        Map params = store.buildRequestParams();
        assertEquals("budi", params.get("auth_username"));
        assertEquals("t0k3n", params.get("auth_token"));
        assertEquals("1", params.get("app_version_code"));
        assertEquals("1.0", params.get("app_version_name"));
        assertEquals("light", params.get("ui_mode"));
        assertEquals("", params.get("longitude"));
        // An empty location is sent as "" with location_updated "0".
        assertEquals("0", params.get("location_updated"));
        params.put("requests[0]", "config");
        // Every call builds a new map, so additions to one never reach the next.
        assertFalse(store.buildRequestParams().containsKey("requests[0]"));
    }

    @Test
    public void savedConfigIsReadBackByKey() throws Exception {
        // Values are read from config.results. A later save without config drops them, returning
        // the callers' defaults.
        store.saveConfig(new JSONObject("{\"success\":true,\"config\":{\"results\":{\"max_pin_length\":6,\"main_page_bgcolor\":\"#123456\","
                + "\"pin_required\":true,\"custom_messages\":{\"pin_helper\":\"Masukkan PIN transaksi\"}}}}"));
        assertEquals(6, store.getConfigValue("max_pin_length", 4));
        assertEquals(6, store.getMaxPinLength());
        // custom_contact_list reads false even with true as the fallback, after both saves.
        assertEquals(false, store.getConfigValue("custom_contact_list", true));
        assertEquals("x", store.getConfigValue("privacy_url", "x"));
        assertEquals("#123456", store.getMainPageBgColor());
        assertTrue(store.isPinTrxEnabled());
        assertEquals("Masukkan PIN transaksi", store.getCustomMessage("pin_helper", "fallback"));
        assertEquals("fallback", store.getCustomMessage("otp", "fallback"));

        store.saveConfig(new JSONObject("{\"success\":true}"));
        assertEquals(4, store.getConfigValue("max_pin_length", 4));
        assertEquals(false, store.getConfigValue("custom_contact_list", true));
        assertNull(store.getMainPageBgColor());
    }

    @Test
    public void paymentMethodsAreReadFromTheStoredList() throws Exception {
        // With no payments saved, an empty list is returned rather than null.
        assertTrue(store.getPaymentMethods().isEmpty());
        store.savePayments(new JSONArray("[{\"id\":\"balance\",\"name\":\"Saldo\",\"template\":\"\",\"rate\":0,\"round\":0,\"disabled\":false},"
                + "{\"id\":\"qris\",\"name\":\"QRIS\",\"template\":\"t\",\"rate\":1,\"round\":100,\"confirm_button\":false,\"disabled\":true}]"));
        ArrayList methods = store.getPaymentMethods();
        assertEquals(2, methods.size());
        PaymentMethod balance = (PaymentMethod) methods.get(0);
        PaymentMethod qris = (PaymentMethod) methods.get(1);
        assertEquals("balance", balance.getCode());
        assertEquals("Saldo", balance.getName());
        assertTrue(balance.isEnabled());
        assertEquals("qris", qris.getCode());
        // The disabled flag alone decides isEnabled.
        assertFalse(qris.isEnabled());
    }

    @Test
    public void vouchersAreFilteredByProvider() throws Exception {
        store.saveVouchers("pulsa", new JSONArray("[" + voucher(11, 5) + "," + voucher(12, 7) + "," + voucher(13, 5) + "]"));
        store.saveVouchers("data", new JSONArray("[" + voucher(21, 5) + "]"));
        // Vouchers are kept per product. A null provider map returns them all, and a map keeps
        // only matching provider_id keys, in stored order.
        assertEquals(3, store.getFilteredVouchers("pulsa", null).size());
        LinkedHashMap<String, String> providers = new LinkedHashMap<>();
        providers.put("5", "Promo");
        ArrayList vouchers = store.getFilteredVouchers("pulsa", providers);
        assertEquals(2, vouchers.size());
        assertEquals(11, ((PpobProduct) vouchers.get(0)).getVoucherId());
        assertEquals(13, ((PpobProduct) vouchers.get(1)).getVoucherId());
        assertTrue(store.getFilteredVouchers("game", providers).isEmpty());
    }

    private static String voucher(int id, int provider) {
        return "{\"id\":" + id + ",\"product_id\":\"pulsa\",\"provider_id\":" + provider + ",\"provider_name\":\"P" + provider
                + "\",\"name\":\"V" + id + "\",\"price\":10000,\"price_str\":\"Rp10.000\",\"status\":1}";
    }

    @Test
    public void currencyIsRupiahWithoutZeroCents() {
        assertEquals("Rp10.000", store.formatCurrency(10000));
        // Rupiah uses dots for thousands and a comma for cents, shown only when nonzero: 1500.5
        // becomes Rp1.500,50.
        assertEquals("Rp1.500,50", store.formatCurrency(1500.5));
    }
}
