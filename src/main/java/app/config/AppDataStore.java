/*
 * Keeps the app's session, server-supplied settings and catalogue data in the default
 * SharedPreferences, and builds API URLs, request parameters and navigation intents from them.
 * Server JSON is written as strings by the save methods and parsed again by the matching getters
 * on each call. Token, username, PIN, host and validators are cached in fields, and product
 * lookups go through a map that saveProducts and clearProducts empty. Callers get the single
 * instance through getInstance. Links go through handleUrl, which makes them absolute, checks the
 * host, asks resolveIntent for a native screen, and otherwise opens a WebView or hands the link to
 * the system.
 */
package app.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.pasarkuota.apk.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.ConvertPulsaActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.InfoActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.OrderActivityV2;
import com.w38s.ProductDetailsActivity;
import com.w38s.SMActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.PasswordActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.AppDatabaseHelper;
import util.CipherHelper;
import util.ImageDecoder;
import util.WebAppBridge;

public class AppDataStore {

    public static final String[] trustedHosts = {"t.me", "telegram.org", "partner-store.example"};

    /**
     * Lazily created singleton. It is only read or written inside a block locked on instanceLock.
     */
    private static AppDataStore instance;
    private static final Object instanceLock = new Object();

    /**
     * Context captured by the first getInstance call and kept for the life of the process. It is
     * used for intents, resources, permission checks and the favourites database.
     */
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Maps product id strings to ProductInfo. findProduct fills it, and saveProducts and
     * clearProducts empty it, so it never holds entries from an older "products" string.
     */
    private final HashMap productCache;

    /**
     * Each of these caches is null until first read. cachedHost is derived from getBaseUrl. The
     * others mirror preference keys and are updated by their setters.
     */
    private String cachedHost;
    private String cachedToken;
    private String cachedUsername;
    private String cachedPinApp;
    /**
     * Holds the parsed "validators" array. setValidators replaces it and clearValidators resets it
     * to null.
     */
    private JSONArray cachedValidators;

    /**
     * Private constructor, so instances only come from getInstance. The prefs field is bound once
     * here, and every getter and setter goes through it.
     */
    private AppDataStore(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap();
    }

    /**
     * Splits the raw query on "&" and URL-decodes keys and values as UTF-8, in insertion order,
     * and the first occurrence of a key wins. Example: "a=1&a=2&b&c=" gives {a=1, b="", c=""}. A
     * URL without a query makes getQuery return null, so the split throws NullPointerException,
     * which resolveIntent catches.
     */
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        Map queryParams = new LinkedHashMap();
        for (String param : url.getQuery().split("&")) {
            String key;
            String value;
            int idx = param.indexOf("=");
            // An index of 0 (a leading "=") falls through to the else branch, so "=x" is stored
            // raw as key "=x" with an empty value.
            if (idx > 0) {
                key = URLDecoder.decode(param.substring(0, idx), "UTF-8");
                if (queryParams.containsKey(key)) {
                    // keep first
                } else {
                    // A trailing "=" such as "c=" leaves nothing after the separator, so the value
                    // becomes the empty string rather than a decode of "".
                    if (param.length() <= idx + 1) {
                        value = "";
                    } else {
                        value = URLDecoder.decode(param.substring(idx + 1), "UTF-8");
                    }
                    queryParams.put(key, value);
                }
            } else {
                key = param;
                if (!queryParams.containsKey(key)) {
                    queryParams.put(key, "");
                }
            }
        }
        return queryParams;
    }

    /**
     * Used as the WebView download listener. It passes the download URL to whatever app handles a
     * VIEW intent.
     */
    private static void startDownload(Activity activity, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Shortcut that always asks WebViewActivity to log in automatically.
     */
    private void openInWebView(String url) {
        openWebView(url, true);
    }

    /**
     * Starts WebViewActivity with the extras "url" and "autologin", which that activity reads.
     */
    private void openWebView(String url, boolean autoLogin) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", autoLogin);
        context.startActivity(intent);
    }

    /**
     * Scales to a fixed width of 252 px and keeps the aspect ratio, without filtering. Example:
     * 504x200 gives a ratio of 2.52, so the height is round(252 / 2.52) = 100.
     */
    private Bitmap scaleLogo(Bitmap bitmap) {
        int targetWidth = 252;
        return Bitmap.createScaledBitmap(bitmap, targetWidth, Math.round(targetWidth / ((float) bitmap.getWidth() / bitmap.getHeight())), false);
    }

    /**
     * The lock makes creation happen once even across threads. Only the first caller's context is
     * kept, and contexts passed later are ignored.
     */
    public static AppDataStore getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AppDataStore(context);
            }
            return instance;
        }
    }

    /**
     * Null when unset. saveConfig removes the key whenever the server config has no non-empty
     * main_page_bgcolor.
     */
    public String getMainPageBgColor() {
        return prefs.getString("main_page_bgcolor", null);
    }

    /**
     * The timestamp is stored as a string, so it is parsed back here. The default "0" means no
     * confirmation has been recorded.
     */
    public long getLastConfirmPayment() {
        return Long.parseLong(prefs.getString("last_confirm_payment", "0"));
    }

    public void setLastConfirmPayment(long time) {
        prefs.edit().putString("last_confirm_payment", String.valueOf(time)).apply();
    }

    /**
     * Updates the cache before writing, so getValidators returns the new array at once, even while
     * apply() is still persisting it.
     */
    public void setValidators(JSONArray validators) {
        cachedValidators = validators;
        getPrefs().edit().putString("validators", validators.toString()).apply();
    }

    /**
     * The default "[]" lets callers always parse the result as a JSON array.
     */
    public String getMainPage() {
        return getPrefs().getString("main_page", "[]");
    }

    public Intent createOrderIntent() {
        return new Intent(context, OrderActivityV2.class);
    }

    public void stopLocationUpdates() {
        removeLocationListener(null);
    }

    /**
     * Asks the GPS for one fix and keeps it for the request params (longitude, latitude, location_updated).
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        // The permission check backs the MissingPermission suppression. With a null Looper,
        // requestSingleUpdate calls back on the calling thread's looper. The stored strings and
        // timestamp are what buildRequestParams sends until the next fix.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, location -> prefs.edit()
                    .putString("longitude", String.valueOf(location.getLongitude()))
                    .putString("latitude", String.valueOf(location.getLatitude()))
                    .putLong("location_updated", System.currentTimeMillis()).apply(), null);
        }
    }

    /**
     * Whether screens keep the app's own colours instead of the colour a link gives them (config use_fixed_colors).
     */
    public boolean useFixedColors() {
        // getConfigValue returns the raw JSON value, so the cast needs the server to send a JSON
        // boolean. When the key is absent, the false default is used.
        return (Boolean) getConfigValue("use_fixed_colors", false);
    }

    public int getMaxPinLength() {
        // One fixed host always gets a 6-digit PIN. Every other host uses the server's
        // max_pin_length, or 4.
        if (getHost().equals("sister-store.example")) {
            return 6;
        }
        return (Integer) getConfigValue("max_pin_length", 4);
    }

    public void removeLocationListener(LocationListener locationListener) {
    }

    /**
     * Parses the "payments" array. Each entry needs id, name, template, rate, round and disabled.
     * confirm_button is treated as true when absent, and enabled is the negation of disabled. A
     * JSONException stops the loop and returns the methods parsed up to that point.
     */
    public ArrayList getPaymentMethods() {
        ArrayList paymentMethods = new ArrayList();
        String paymentsJson = getPrefs().getString("payments", "[]");
        try {
            JSONArray paymentsArray = new JSONArray(paymentsJson);
            for (int i = 0; i < paymentsArray.length(); i++) {
                JSONObject paymentObj = paymentsArray.getJSONObject(i);
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setId(paymentObj.getString("id"));
                paymentMethod.setName(paymentObj.getString("name"));
                paymentMethod.setTemplate(paymentObj.getString("template"));
                paymentMethod.setRate(paymentObj.getInt("rate"));
                paymentMethod.setRound(paymentObj.getInt("round"));
                paymentMethod.setConfirmButton(!paymentObj.has("confirm_button") || paymentObj.getBoolean("confirm_button"));
                paymentMethod.setEnabled(!paymentObj.getBoolean("disabled"));
                paymentMethods.add(paymentMethod);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paymentMethods;
    }

    public void loadHtmlContent(Activity activity, WebView webView, String html) {
        configureWebView(activity, webView);
        webView.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html><html lang=\"en\"><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, " +
                "maximum-scale=1, user-scalable=no\"><link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\"><style type=\"text/css\">@font-face{" +
                "font-family: 'OpenSans-Regular'; src: url('file:///android_asset/" + activity.getString(R.string.font) + "');}*{font-family: 'OpenSans-Regular';}</style></head><body>" +
                "<div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + html + "</div></body></html>", "text/html", "UTF-8", null);
    }

    /**
     * An unset PIN is cached as "" too, so later calls skip the preference read until setPinApp
     * changes it.
     */
    public String getPinApp() {
        if (cachedPinApp != null) {
            return cachedPinApp;
        }
        cachedPinApp = prefs.getString("pin_app", "");
        return cachedPinApp;
    }

    /**
     * Turns on JavaScript and a wide viewport, replaces the whole user-agent string with
     * "WebView", exposes a WebAppBridge to page scripts as the global "w38s", and sends downloads
     * to startDownload. Dark-mode handling follows the system night flag.
     */
    public void configureWebView(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new WebAppBridge(activity), "w38s");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> startDownload(activity, url, userAgent, contentDisposition, mimeType, contentLength));
        // Only when the WebView reports FORCE_DARK support. API 33+ toggles algorithmic darkening,
        // and below API 29 the compat force-dark switch is used. Between those levels neither
        // branch changes any setting.
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            switch (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            settings.setAlgorithmicDarkeningAllowed(false);
                            return;
                        }
                        return;
                    } else {
                        WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                        return;
                    }
                case Configuration.UI_MODE_NIGHT_YES:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            settings.setAlgorithmicDarkeningAllowed(true);
                            return;
                        }
                        return;
                    } else {
                        WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                        return;
                    }
                // Masked night-mode values other than undefined, no and yes leave the settings
                // untouched.
                default:
                    return;
            }
        }
    }

    public String[] getPrinterPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    /**
     * Looks first in the per-product voucher list for an entry with this id that has a
     * description. It keeps scanning if a matching entry lacks one. Otherwise it falls back to the
     * shared id-to-description map, which may return null.
     */
    public String getVoucherDescription(String productId, int voucherId) {
        String vouchersJson = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject vouchersObj = new JSONObject(vouchersJson);
            if (vouchersObj.has(productId)) {
                JSONArray vouchersArray = vouchersObj.getJSONArray(productId);
                for (int j = 0; j < vouchersArray.length(); j++) {
                    JSONObject voucherObj = vouchersArray.getJSONObject(j);
                    if (voucherObj.getInt("id") == voucherId) {
                        if (voucherObj.has("description")) {
                            return voucherObj.getString("description");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after a JSON error, so a corrupt "vouchers" string still yields the shared
        // description when there is one.
        return getVoucherDescriptionById(voucherId);
    }

    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    /**
     * Only the "grid" layout on a large screen gets 2 columns. "list" and every other value use a
     * single-column grid, so callers always get a GridLayoutManager.
     */
    public GridLayoutManager createProductLayoutManager(boolean largeScreen) {
        if (getProductLayout().equals("grid")) {
            return largeScreen ? new GridLayoutManager(context, 2) : new GridLayoutManager(context, 1);
        } else {
            return new GridLayoutManager(context, 1);
        }
    }

    /**
     * Reads the "vouchers" object, which maps product id to a voucher array. A null productId
     * collects vouchers from every product, and an unknown productId returns an empty list. A JSON
     * error ends parsing silently with whatever was collected.
     */
    public ArrayList getVouchers(String productId) {
        ArrayList vouchers = new ArrayList();
        String vouchersJson = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject vouchersObj = new JSONObject(vouchersJson);
            if (productId != null && !vouchersObj.has(productId)) {
                return vouchers;
            }
            Iterator<String> it = vouchersObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (productId != null && !productId.equals(key)) {
                    // not the requested key, skip
                } else {
                    JSONArray vouchersArray = vouchersObj.getJSONArray(key);
                    for (int i = 0; i < vouchersArray.length(); i++) {
                        JSONObject voucherObj = vouchersArray.getJSONObject(i);
                        vouchers.add(PpobProduct.fromJson(context, voucherObj));
                    }
                }
            }
        } catch (JSONException e) {
        }
        return vouchers;
    }

    /**
     * allowedIds is keyed by provider id as a string, and only its keys matter. Example: keys
     * {"7"} keep only vouchers whose getProviderId() is 7. A null map returns every voucher
     * unfiltered.
     */
    public ArrayList getFilteredVouchers(String productId, LinkedHashMap allowedIds) {
        ArrayList vouchers = getVouchers(productId);
        if (allowedIds == null) {
            return vouchers;
        }
        ArrayList filtered = new ArrayList();
        for (int i = 0; i < vouchers.size(); i++) {
            if (allowedIds.containsKey(String.valueOf(((PpobProduct) vouchers.get(i)).getProviderId()))) {
                filtered.add(vouchers.get(i));
            }
        }
        return filtered;
    }

    /**
     * Builds Region objects from the "regional" array. Each region needs id, name and a cities
     * array whose entries have integer id and postal_code. A JSON error stops parsing and returns
     * the regions completed so far.
     */
    public ArrayList getRegions() {
        ArrayList regions = new ArrayList();
        String regionalJson = getPrefs().getString("regional", "[]");
        try {
            JSONArray regionalArray = new JSONArray(regionalJson);
            for (int i = 0; i < regionalArray.length(); i++) {
                JSONObject regionObj = regionalArray.getJSONObject(i);
                JSONArray citiesArray = regionObj.getJSONArray("cities");
                ArrayList cities = new ArrayList();
                for (int j = 0; j < citiesArray.length(); j++) {
                    JSONObject cityObj = citiesArray.getJSONObject(j);
                    City city = new City();
                    city.setId(cityObj.getInt("id"));
                    city.setName(cityObj.getString("name"));
                    city.setPostalCode(cityObj.getInt("postal_code"));
                    cities.add(city);
                }
                Region region = new Region();
                region.setId(regionObj.getInt("id"));
                region.setName(regionObj.getString("name"));
                region.setCities(cities);
                regions.add(region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return regions;
    }

    /**
     * The "vouchers_description" object is keyed by the voucher id written as a string. A missing
     * key or a corrupt string returns null.
     */
    public String getVoucherDescriptionById(int id) {
        String descJson = getPrefs().getString("vouchers_description", "{}");
        try {
            String voucherId = String.valueOf(id);
            JSONObject descObj = new JSONObject(descJson);
            if (descObj.has(voucherId)) {
                return descObj.getString(voucherId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins a relative path onto the base URL with exactly one slash added. Examples: "faq" and
     * "/faq" both become base + "/faq", and null returns the bare base URL.
     */
    public String resolveUrl(String url) {
        if (url != null) {
            if (url.startsWith("/")) {
                return getBaseUrl() + url;
            }
            return getBaseUrl() + "/" + url;
        }
        return getBaseUrl();
    }

    /**
     * Three theme labels, in the fixed order system default, light, dark, taken from string
     * resources.
     */
    public String[] getThemeOptions() {
        return new String[]{context.getString(R.string.default_system), context.getString(R.string.light), context.getString(R.string.dark)};
    }

    /**
     * Returns the cached token when set. Otherwise reads "token" (default "") and keeps it until
     * setToken replaces it.
     */
    public String getToken() {
        if (cachedToken != null) {
            return cachedToken;
        }
        cachedToken = prefs.getString("token", "");
        return cachedToken;
    }

    /**
     * Starts from the shared auth and device parameters, then adds indexed request names plus
     * nested testimonial and transaction_details keys for the same transaction id. Everything goes
     * to the "get" API endpoint, and the callback gets the ApiClient result.
     */
    public void requestTransactionDetails(ApiClient apiClient, int transactionId, ApiClient.ApiCallback callback) {
        Map params = buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][product_choices_support]", "1");
        apiClient.request(buildApiUrl("get"), params, callback);
    }

    /**
     * Same caching pattern as getToken, backed by the "username" key.
     */
    public String getUsername() {
        if (cachedUsername != null) {
            return cachedUsername;
        }
        cachedUsername = prefs.getString("username", "");
        return cachedUsername;
    }

    /**
     * A corrupt stored string is cached as an empty array, so it is not parsed again until
     * setValidators or clearValidators runs.
     */
    public JSONArray getValidators() {
        if (cachedValidators != null) {
            return cachedValidators;
        }
        String validatorsJson = getPrefs().getString("validators", "[]");
        try {
            cachedValidators = new JSONArray(validatorsJson);
            return cachedValidators;
        } catch (JSONException e) {
            cachedValidators = new JSONArray();
            return cachedValidators;
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * no arguments at all give true.
     */
    public boolean hasPermissions(String... perms) {
        if (context != null && perms != null) {
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Based on the theme string compiled into resources, not on the device's current night mode.
     */
    public boolean isDarkTheme() {
        if (context.getResources().getString(R.string.app_theme).equals("dark")) {
            return true;
        }
        return false;
    }

    public boolean isProductImageButtonShown() {
        return (Boolean) getConfigValue("show_hide_product_image_button", true);
    }

    /**
     * Opens a database helper on each call and counts favourites rows whose voucher_id equals the
     * id, then closes the handle. Any row count above zero means it is a favourite.
     */
    public boolean isFavorite(int id) {
        SQLiteDatabase db = new AppDatabaseHelper(context).getReadableDatabase();
        boolean isFav = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + id, null) != 0;
        db.close();
        return isFav;
    }

    /**
     * The server config can hide product images for everyone. Only when it allows them does the
     * user's own "show_product_image" preference decide.
     */
    public boolean isProductImageShown() {
        if ((Boolean) getConfigValue("show_product_image", true)) {
            return prefs.getBoolean("show_product_image", true);
        }
        return false;
    }

    public boolean isSortEnabled() {
        return prefs.getBoolean("sort", true);
    }

    public boolean isPinAppEnabled() {
        return getPrefs().getBoolean("pref_use_pin_app", false);
    }

    /**
     * Adds "ui_mode=<theme>" with "?" or "&", depending on whether the URL already has a query.
     * Example: ".../p?a=1" becomes ".../p?a=1&ui_mode=dark". A URL that already holds the exact
     * parameter is returned unchanged.
     */
    public String appendUiMode(String url) {
        String uiModeParam = "ui_mode=" + context.getString(R.string.app_theme);
        if (url.contains(uiModeParam)) {
            return url;
        }
        if (url.contains("?")) {
            return url + "&" + uiModeParam;
        }
        return url + "?" + uiModeParam;
    }

    public boolean isPinTrxEnabled() {
        return getPrefs().getBoolean("pref_use_pin_trx", false);
    }

    /**
     * The cache is emptied as well, so findProduct cannot return products that are no longer
     * stored.
     */
    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
        productCache.clear();
    }

    /**
     * Clears only the per-product lists. Descriptions are kept under "vouchers_description" and
     * cleared separately.
     */
    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    /**
     * The URL is lower-cased only for parsing the host and path. The original-case absolute URL is
     * what gets opened or passed on, so query values such as a share message keep their case.
     */
    public void handleUrl(String url) {
        String absoluteUrl = ensureAbsoluteUrl(url);
        try {
            URI uri = new URI(absoluteUrl.toLowerCase());
            Intent intent;
            String host = uri.getHost();
            if (host != null && (host.replaceFirst("^www\\.", "").equals(getHost()) || Arrays.asList(trustedHosts).contains(host.replaceFirst("^www\\.", "")))) {
                // Opaque URIs have no path. Those, and paths resolveIntent does not map, open in
                // the in-app WebView with autologin.
                if (uri.getPath() == null) {
                    openInWebView(absoluteUrl);
                    return;
                }
                intent = resolveIntent(absoluteUrl, uri.getPath().toLowerCase());
                if (intent == null) {
                    openInWebView(absoluteUrl);
                    return;
                }
            } else {
                intent = new Intent("android.intent.action.VIEW", Uri.parse(absoluteUrl));
            }
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            // A URL that cannot be parsed is still offered to the system as a VIEW intent rather
            // than being dropped.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(absoluteUrl)));
        }
    }

    public void clearVoucherDescriptions() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    /**
     * The cache must be nulled as well, or getValidators would keep returning the removed array.
     */
    public void clearValidators() {
        cachedValidators = null;
        getPrefs().edit().remove("validators").apply();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Formats in the Indonesian locale, where whole amounts end in ",00". Removing that suffix
     * shows whole rupiah without decimals, while an amount such as 1500.5 keeps its ",50".
     */
    public String formatCurrency(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(amount).replace(",00", "");
    }

    public String ensureAbsoluteUrl(String url) {
        if (!url.contains("http://") && !url.contains("https://")) {
            return resolveUrl(url);
        }
        return url;
    }

    /**
     * Examples: "get" and "/get" both give base + "/api/v2/get", and null gives base + "/api/v2".
     */
    public String buildApiUrl(String endpoint) {
        if (endpoint != null) {
            if (endpoint.startsWith("/")) {
                return getBaseUrl() + "/api/v2" + endpoint;
            }
            return getBaseUrl() + "/api/v2/" + endpoint;
        }
        return getBaseUrl() + "/api/v2";
    }

    /**
     * Emptying the cache after writing makes the next findProduct rebuild from the new JSON.
     */
    public void saveProducts(JSONArray products) {
        getPrefs().edit().putString("products", products.toString()).apply();
        productCache.clear();
    }

    /**
     * Reads the same stored "config" object as getConfigValue. It returns the raw org.json value
     * (Boolean, Integer, String, JSONObject and so on), so callers cast it. A corrupt string or a
     * missing key gives the default.
     */
    public Object getAppConfigValue(String key, Object defaultValue) {
        try {
            String appConfigJson = prefs.getString("config", new JSONObject().toString());
            JSONObject appConfig = new JSONObject(appConfigJson);
            if (appConfig.has(key)) {
                return appConfig.get(key);
            }
        } catch (JSONException e) {
            // fallback
        }
        return defaultValue;
    }

    /**
     * Expects a response shaped like {"config":{"results":{...}}}. A "config" without "results"
     * throws before anything is written. The stored object always has custom_contact_list.
     * main_page_bgcolor is copied to its own key, and pin_required overwrites the user's
     * transaction-PIN preference on every save, defaulting to false.
     */
    public void saveConfig(JSONObject config) throws JSONException {
        if (config.has("config")) {
            JSONObject configObj = config.getJSONObject("config").getJSONObject("results");
            if (!configObj.has("custom_contact_list")) {
                configObj.put("custom_contact_list", false);
            }
            getPrefs().edit().putString("config", configObj.toString()).apply();
            if (configObj.has("main_page_bgcolor") && !configObj.getString("main_page_bgcolor").isEmpty()) {
                setMainPageBgColor(configObj.getString("main_page_bgcolor"));
            } else {
                setMainPageBgColor(null);
            }
            if (configObj.has("pin_required")) {
                getPrefs().edit().putBoolean("pref_use_pin_trx", configObj.getBoolean("pin_required")).apply();
            } else {
                getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
            }
        } else {
            // A response without "config" still stores a minimal object and clears the background
            // colour, so getters fall back to their defaults.
            JSONObject defaultConfig = new JSONObject().put("custom_contact_list", false);
            getPrefs().edit().putString("config", defaultConfig.toString()).apply();
            setMainPageBgColor(null);
        }
    }

    /**
     * Username and token go into the query as they are. The redirect target is first made
     * absolute, then Base64-encoded with DEFAULT flags, and the whole string goes through
     * buildApiUrl, which adds the base and "/api/v2/".
     */
    public String buildAutologinUrl(String url) {
        return buildApiUrl("autologin?auth_username=" + getUsername() + "&auth_token=" + getToken() + "&redirect=" +
                Base64.encodeToString(ensureAbsoluteUrl(url).getBytes(), Base64.DEFAULT));
    }

    /**
     * Stored under "fcm_token", which buildRequestParams sends as app_reg_id.
     */
    public void saveFcmToken(String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * Parses "products". Each entry needs id, name, image and labels with provider and voucher.
     * payments, the phone and customer labels, and input_types are optional, and use_phone_number
     * defaults to true. Nothing stored gives an empty list, and a JSON error stops parsing and
     * keeps the products already built.
     */
    public ArrayList getProducts() {
        ArrayList products = new ArrayList();
        String productsJson = getPrefs().getString("products", null);
        if (productsJson == null) {
            return products;
        }
        try {
            JSONArray productsArray = new JSONArray(productsJson);
            for (int i = 0; i < productsArray.length(); i++) {
                JSONObject productObj = productsArray.getJSONObject(i);
                JSONObject labels = productObj.getJSONObject("labels");
                ProductInfo product = new ProductInfo();
                product.setId(productObj.getString("id"));
                product.setName(productObj.getString("name"));
                product.setImage(productObj.getString("image"));
                product.setProviderLabel(labels.getString("provider"));
                product.setVoucherLabel(labels.getString("voucher"));
                if (productObj.has("payments")) {
                    ArrayList payments = new ArrayList();
                    JSONArray paymentsArray = productObj.getJSONArray("payments");
                    for (int j = 0; j < paymentsArray.length(); j++) {
                        payments.add(paymentsArray.getString(j));
                    }
                    product.setPayments(payments);
                }
                product.setUsePhoneNumber(!productObj.has("use_phone_number") || productObj.getBoolean("use_phone_number"));
                if (labels.has("phone_number")) {
                    product.setPhoneNumberLabel(labels.getString("phone_number"));
                }
                if (labels.has("customer_id")) {
                    product.setCustomerIdLabel(labels.getString("customer_id"));
                }
                if (productObj.has("input_types")) {
                    if (productObj.getJSONObject("input_types").has("phone_number")) {
                        product.setPhoneNumberInputType(productObj.getJSONObject("input_types").getString("phone_number"));
                    }
                    if (productObj.getJSONObject("input_types").has("customer_id")) {
                        product.setCustomerIdInputType(productObj.getJSONObject("input_types").getString("customer_id"));
                    }
                }
                products.add(product);
            }
        } catch (JSONException e) {
            // ignored
        }
        return products;
    }

    /**
     * On a miss, every stored product is parsed and put into the cache, with a later duplicate id
     * overwriting an earlier one, and the lookup is tried again. An unknown id returns null and
     * re-parses on every call.
     */
    public ProductInfo findProduct(String productId) {
        if (!productCache.containsKey(productId)) {
            ArrayList products = getProducts();
            for (int i = 0; i < products.size(); i++) {
                ProductInfo product = (ProductInfo) products.get(i);
                productCache.put(product.getId(), product);
            }
            if (!productCache.containsKey(productId)) {
                return null;
            }
        }
        return (ProductInfo) productCache.get(productId);
    }

    /**
     * Stored as a string, to be parsed back by getLastSendFeedback.
     */
    public void setLastSendFeedback(long time) {
        prefs.edit().putString("last_send_feedback", String.valueOf(time)).apply();
    }

    /**
     * Reads one key from the stored "config" object and returns its raw JSON value, or the default
     * when the key is absent or the string is corrupt.
     */
    public Object getConfigValue(String key, Object defaultValue) {
        try {
            String configJson = prefs.getString("config", new JSONObject().toString());
            JSONObject configObj = new JSONObject(configJson);
            if (configObj.has(key)) {
                return configObj.get(key);
            }
        } catch (JSONException e) {
            // fallback
        }
        return defaultValue;
    }

    /**
     * Null removes the key, so getMainPageBgColor returns null again. Any other value is stored as
     * given.
     */
    public void setMainPageBgColor(String bgColor) {
        (bgColor == null ? prefs.edit().remove("main_page_bgcolor") : prefs.edit().putString("main_page_bgcolor", bgColor)).apply();
    }

    /**
     * Reads the "custom_messages" object from config, so the cast needs that value to be a JSON
     * object. getString coerces non-string values to text, and a missing key or a JSON error
     * returns the fallback.
     */
    public String getCustomMessage(String key, String fallback) {
        JSONObject customMessages = (JSONObject) getAppConfigValue("custom_messages", new JSONObject());
        if (customMessages.has(key)) {
            try {
                return customMessages.getString(key);
            } catch (JSONException e) {
                return fallback;
            }
        }
        return fallback;
    }

    public void saveMainPage(JSONArray mainPage) {
        getPrefs().edit().putString("main_page", mainPage.toString()).apply();
    }

    public void savePaymentGroup(JSONObject paymentGroup) {
        getPrefs().edit().putString("payment_group", paymentGroup.toString()).apply();
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own request keys. If the
     * package lookup fails, the version fields are empty strings. Location fields come from
     * requestLocation and are "" and "0" until a fix arrives. The c_* and vss entries are fixed
     * flags sent with every request.
     */
    public Map buildRequestParams() {
        String versionCode = "";
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map params = new HashMap();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", getFcmToken());
        params.put("longitude", prefs.getString("longitude", ""));
        params.put("latitude", prefs.getString("latitude", ""));
        params.put("location_updated", String.valueOf(prefs.getLong("location_updated", 0L)));
        params.put("ui_mode", context.getString(R.string.app_theme));
        params.put("c_rswa", "1");
        params.put("c_rswe", "0");
        params.put("c_rswa_e", "1");
        params.put("c_gg", "1");
        params.put("c_rc", "0");
        params.put("c_pn", "1");
        params.put("c_h2w", "0");
        params.put("vss", "1");
        return params;
    }

    public void savePayments(JSONArray paymentMethods) {
        getPrefs().edit().putString("payments", paymentMethods.toString()).apply();
    }

    public Intent createDepositIntent() {
        return new Intent(context, DepositActivity.class);
    }

    /**
     * Updates the cache and the preference together, so getPinApp reflects the change at once.
     */
    public void setPinApp(String pin) {
        cachedPinApp = pin;
        prefs.edit().putString("pin_app", pin).apply();
    }

    // the base URL is stored encrypted
    public String getBaseUrl() {
        // Decrypted again on every call with no caching here. getHost caches only the host derived
        // from it.
        return CipherHelper.decrypt("a7f44f82b1cb44cb", "MzNhLONwHMUxPqU1AYIfBOu/xvJ7/B6thTbcdb/3+VUx/H+cCJPD/QKcT1Dd0n0F").toString();
    }

    public String getHost() {
        if (cachedHost != null) {
            return cachedHost;
        }
        String baseUrl = getBaseUrl();
        try {
            cachedHost = new URI(baseUrl).getHost().toLowerCase().replaceFirst("www.", "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return cachedHost;
    }

    /**
     * Reads the existing "vouchers" object and puts or replaces only this product's list, so other
     * products' vouchers survive. A corrupt stored string makes the whole save fail and is only
     * logged.
     */
    public void saveVouchers(String key, JSONArray productVouchers) {
        JSONObject vouchersObj;
        String vouchersJson = getPrefs().getString("vouchers", null);
        try {
            if (vouchersJson == null) {
                vouchersObj = new JSONObject();
            } else {
                vouchersObj = new JSONObject(vouchersJson);
            }
            vouchersObj.put(key, productVouchers);
            getPrefs().edit().putString("vouchers", vouchersObj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built-in fallback with one section of category tiles. Each tile has id "pulsa", a colour, an
     * icon bundled under android_asset/products and an empty link.
     */
    public JSONArray getDefaultCategories() throws JSONException {
        return new JSONArray("[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\"," +
                "\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\"," +
                "\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\"," +
                "\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"}," +
                "{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\"," +
                "\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\"," +
                "\"link\":\"\"}]}]");
    }

    /**
     * Only "grid" changes anything in createProductLayoutManager. Every other value behaves like
     * the default "list".
     */
    public void setProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    /**
     * Stored under "regional", the key getRegions parses.
     */
    public void saveRegions(JSONArray regions) {
        getPrefs().edit().putString("regional", regions.toString()).apply();
    }

    public void setShowProductImage(boolean show) {
        getPrefs().edit().putBoolean("show_product_image", show).apply();
    }

    /**
     * Maps a lower-cased path to a native screen, or returns null so handleUrl falls back to the
     * WebView. Branches use startsWith and are ordered so that longer prefixes come first, for
     * example /in-app/settings/change-password before /in-app/settings. The full url is only
     * needed to read query parameters.
     */
    public Intent resolveIntent(String url, String path) {
        if (path != null) {
            if (path.startsWith("/in-app/")) {
                if (path.startsWith("/in-app/edit-profile")) {
                    return new Intent(context, EditProfileActivity.class);
                }
                if (path.startsWith("/in-app/convert-pulsa")) {
                    return new Intent(context, ConvertPulsaActivity.class);
                }
                // Needs a "product" query parameter. provider_id is parsed as an int and takes
                // precedence over provider_ids. Example: "?product=abc&provider_id=12&phone=0812"
                // gives the extras product_id "abc", provider_id 12 and phone "0812". A
                // non-numeric provider_id or a missing query returns null.
                if (path.startsWith("/in-app/order-page")) {
                    try {
                        Map params = parseQuery(new URL(ensureAbsoluteUrl(url)));
                        if (params.containsKey("product")) {
                            Intent orderIntent = createOrderIntent();
                            orderIntent.putExtra("product_id", (String) params.get("product"));
                            if (params.containsKey("provider_id")) {
                                String providerId = (String) params.get("provider_id");
                                Objects.requireNonNull(providerId);
                                orderIntent.putExtra("provider_id", Integer.parseInt(providerId));
                            } else if (params.containsKey("provider_ids")) {
                                try {
                                    String providerIds = (String) params.get("provider_ids");
                                    Objects.requireNonNull(providerIds);
                                    // parseQuery has already decoded this value once, and the
                                    // decode here runs on that result.
                                    orderIntent.putExtra("provider_ids", URLDecoder.decode(providerIds, StandardCharsets.UTF_8.name()));
                                } catch (UnsupportedEncodingException e) {
                                    String providerIds = (String) params.get("provider_ids");
                                    Objects.requireNonNull(providerIds);
                                    orderIntent.putExtra("provider_ids", providerIds);
                                }
                            }
                            if (params.containsKey("phone")) {
                                orderIntent.putExtra("phone", (String) params.get("phone"));
                            }
                            if (params.containsKey("customer_id")) {
                                orderIntent.putExtra("customer_id", (String) params.get("customer_id"));
                            }
                            if (params.containsKey("voucher_id")) {
                                orderIntent.putExtra("voucher_id", (String) params.get("voucher_id"));
                            }
                            return orderIntent;
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException | NumberFormatException ignored) {}
                    return null;
                } else if (path.startsWith("/in-app/share")) {
                    try {
                        Map params = parseQuery(new URL(ensureAbsoluteUrl(url)));
                        if (params.containsKey("message")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("android.intent.action.SEND");
                            sendIntent.putExtra("android.intent.extra.TEXT", (String) params.get("message"));
                            sendIntent.setType("text/plain");
                            return Intent.createChooser(sendIntent, params.containsKey("title") ? (CharSequence) params.get("title") : null);
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException ignored) {}
                    return null;
                } else if (path.startsWith("/in-app/favorites")) {
                    return new Intent(context, FavoritesActivity.class);
                } else if (path.startsWith("/in-app/settings/change-password")) {
                    return new Intent(context, PasswordActivity.class);
                } else if (path.startsWith("/in-app/settings/pin-app")) {
                    return new Intent(context, SettingsActivity.class).putExtra("action", "pin-app");
                } else if (path.startsWith("/in-app/settings/pin-trx")) {
                    return new Intent(context, SettingsActivity.class).putExtra("action", "pin-trx");
                } else if (path.startsWith("/in-app/settings/edit-pin")) {
                    return new Intent(context, SettingsActivity.class).putExtra("action", "edit-pin");
                } else if (path.startsWith("/in-app/settings")) {
                    return new Intent(context, SettingsActivity.class);
                } else {
                    // Only an exact /in-app/menu-list-page/<id> path matches. Example:
                    // "/in-app/menu-list-page/promo-1" gives id "promo-1". With nothing after the
                    // slash, the id extra is null. Any other /in-app/ path returns null.
                    Matcher inAppMatcher = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$").matcher(path);
                    if (inAppMatcher.matches()) {
                        return new Intent(context, MenuListPageActivity.class).putExtra("id", inAppMatcher.group(1));
                    }
                    return null;
                }
            } else if (path.startsWith("/user/login")) {
                return new Intent(context, LoginActivity.class);
            } else if (path.startsWith("/akun/kirim-uang")) {
                return new Intent(context, SMActivity.class);
            } else if (path.startsWith("/user/forgot-password")) {
                return new Intent(context, com.w38s.PasswordActivity.class);
            } else if (path.startsWith("/faq")) {
                return new Intent(context, FaqActivity.class);
            } else if (path.startsWith("/akun/verifikasi")) {
                return new Intent(context, VerificationsActivity.class);
            } else if (path.startsWith("/akun/profil") || path.startsWith("/user/logout")) {
                return new Intent(context, AccountActivity.class);
            } else if (path.startsWith("/akun/riwayat-saldo")) {
                return new Intent(context, BalanceActivity.class);
            } else if (path.startsWith("/akun/notifikasi")) {
                return new Intent(context, InfoActivity.class);
            } else if (path.startsWith("/akun/transfer-saldo")) {
                return new Intent(context, BalanceActivity.class).putExtra("transfer", true);
            } else if (path.equals("/akun/deposit")) {
                if (getConfigValue("deposit_url", "").toString().isEmpty()) {
                    return createDepositIntent();
                }
                return new Intent(context, WebViewActivity.class).putExtra("url", getConfigValue("deposit_url", "").toString());
            } else if (path.equals("/akun/riwayat-transaksi")) {
                return new Intent(context, TransactionsActivity.class).putExtra("transfer", true);
            } else if (path.startsWith("/akun/pengaturan")) {
                return new Intent(context, SettingsActivity.class);
            } else if (path.startsWith("/akun/contact-us")) {
                return new Intent(context, ContactUsActivity.class);
            } else if (path.startsWith("/testimonial")) {
                return new Intent(context, TestimonialActivity.class);
            } else if (path.startsWith("/blog")) {
                // A single slug segment opens that post. Example: "/blog/my-post" gives slug
                // "my-post". "/blog" and deeper paths open the blog list.
                Matcher blogMatcher = Pattern.compile("^/blog/([-a-z0-9]+)?$").matcher(path);
                if (blogMatcher.matches()) {
                    return new Intent(context, BlogSinglePostActivity.class).putExtra("slug", blogMatcher.group(1));
                }
                return new Intent(context, BlogActivity.class);
            } else if (path.equals("/")) {
                return new Intent(context, HomeActivity.class);
            } else if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                String[] segments = path.split("-");
                Intent detailsIntent = new Intent(context, ProductDetailsActivity.class);
                try {
                    detailsIntent.putExtra("id", Integer.valueOf(segments[segments.length - 1]));
                } catch (NumberFormatException ignored) {
                    return null;
                }
                return detailsIntent;
            }
        }
        return null;
    }

    /**
     * Merges the given id-to-description pairs into the stored object, replacing any existing
     * entries and keeping the rest. Keys must be Strings because they are cast. A corrupt stored
     * string aborts the whole save.
     */
    public void saveVoucherDescriptions(Map descriptions) {
        JSONObject descObj;
        String descJson = getPrefs().getString("vouchers_description", "{}");
        try {
            descObj = new JSONObject(descJson);
            Iterator it = descriptions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                System.out.println((String) entry.getKey() + " = " + (String) entry.getValue());
                if (descObj.has((String) entry.getKey())) {
                    descObj.remove((String) entry.getKey());
                }
                descObj.put((String) entry.getKey(), entry.getValue());
            }
            getPrefs().edit().putString("vouchers_description", descObj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The default "0" means no feedback has been recorded.
     */
    public long getLastSendFeedback() {
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    public void setSort(boolean sort) {
        prefs.edit().putBoolean("sort", sort).apply();
    }

    /**
     * Caches and persists together, so getToken and buildRequestParams use the new token at once.
     */
    public void setToken(String token) {
        cachedToken = token;
        prefs.edit().putString("token", token).apply();
    }

    /**
     * Prefers "logo". Mode 1 scales it to 252 px wide, and any other mode returns it at full size.
     * Without "logo" it falls back to "print_logo" unscaled whatever the mode, and returns null
     * when neither is stored.
     */
    public Bitmap getLogo(int mode) {
        String logoBase64 = getPrefs().getString("logo", null);
        if (logoBase64 != null) {
            if (mode == 1) {
                return scaleLogo(ImageDecoder.decodeBitmap(logoBase64));
            } else {
                return ImageDecoder.decodeBitmap(logoBase64);
            }
        }
        String printLogoBase64 = getPrefs().getString("print_logo", null);
        return printLogoBase64 != null ? ImageDecoder.decodeBitmap(printLogoBase64) : null;
    }

    /**
     * Same write-through pattern as setToken, for the username that requests and autologin URLs
     * carry.
     */
    public void setUsername(String username) {
        cachedUsername = username;
        prefs.edit().putString("username", username).apply();
    }
}
