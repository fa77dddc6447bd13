/*
 * Shows the app's web pages in a WebView and connects them to native features. onCreate reads the
 * intent and config to decide whether the bottom menu is shown. It then checks that the start
 * URL's host is the app host or a trusted host, sending any other host to an external app, and may
 * wrap the URL in an autologin URL before loading it. Page scripts call JsBridge methods under the
 * name "w38s" with an element id, which is stored in targetField. The contact picker,
 * favourite-contact dialog, barcode scanner or calendar later writes its value into that element
 * through injected JavaScript.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.FavoriteContactDialog;
import app.config.AppDataStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pasarkuota.apk.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.Result;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebSettingsCompat;
import util.BottomMenuBuilder;
import util.MenuNavigator;
import util.ToastHelper;
import util.WebAppBridge;

public class WebViewActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {
    /**
     * Request codes compared with pendingAction in handleActivityResult and with requestCode in
     * onRequestPermissionsResult.
     */
    final int reloadRequest = 1;
    final int contactRequest = 2;
    final int fileRequest = 3;
    final int cameraRequest = 3;
    BottomNavigationView bottomNav;
    Toolbar toolbar;
    WebView webView;
    LinearLayout errorLayout;
    /**
     * pageError is set by onReceivedError and cleared at each page start. autoLogin comes from the
     * "autologin" extra, which defaults to true when missing.
     */
    boolean pageError, autoLogin = false;
    String host, targetField;
    ProgressBar progressBar;
    com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    /**
     * The bottom menu's original colour lists, saved in onCreate so handleUrl can restore them
     * after flattening them to one default colour.
     */
    ColorStateList iconTints, textColors;
    JSONObject customMenu;
    /**
     * Receives the chosen file Uri, or null, in handleActivityResult and is cleared right after,
     * so it is answered only once.
     */
    ValueCallback filePathCallback;
    androidx.activity.result.ActivityResultLauncher resultLauncher;
    /**
     * Non-null only while the barcode sheet is open. onPause and onResume stop and restart its
     * camera.
     */
    ZXingScannerView barcodeView;

    /**
     * Tells handleActivityResult which launch a result belongs to. The initial 0 matches no
     * request code.
     */
    int pendingAction = 0;

    public void menuClickListener(MenuItem item) {
        MenuNavigator.navigate(this, item);
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView history first; the activity closes only when there is
        // none.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Registered in onCreate, before the activity starts, as the result API requires. Every
        // launch result arrives in handleActivityResult.
        resultLauncher = registerForActivityResult(new StartActivityForResult(), this::handleActivityResult);

        app = AppDataStore.getInstance(this);
        progressBar = findViewById(R.id.progressBar);

        // An empty value keeps the default tint. Anything else goes to Color.parseColor, which
        // throws on a string it cannot parse.
        var progressBarColor = (String) app.getConfigValue("webview_progress_bar_color", "");
        if (!progressBarColor.isEmpty())
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(progressBarColor)));

        host = app.getHost();

        var cookieManager = CookieManager.getInstance();
        // All WebView cookies are cleared each time the activity is created. ignoreResult discards
        // the success flag.
        cookieManager.removeAllCookies(WebViewActivity::ignoreResult);
        cookieManager.setAcceptCookie(true);

        bottomNav = findViewById(R.id.navigation_bottom);
        textColors = bottomNav.getItemTextColor();
        iconTints = bottomNav.getItemIconTintList();

        var intent = getIntent();
        autoLogin = intent.getBooleanExtra("autologin", true);
        var restricted = (Boolean) app.getConfigValue("hide_bottom_menu", false);

        // The bottom menu appears only when config does not hide it and autologin is on. Otherwise
        // the toolbar gets a back arrow and the menu is hidden.
        if (!restricted && autoLogin) {
            var menu = bottomNav.getMenu();
            var homeMenu = menu.findItem(R.id.navb_home);
            homeMenu.setChecked(true);

            // Invalid stored JSON is logged and leaves customMenu null, which also turns off menu
            // highlighting in handleUrl.
            if (app.getPrefs().getString("custom_bottom_menu", null) != null)
                try {
                    customMenu = new JSONObject(app.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomMenuBuilder.build(context, bottomNav, customMenu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            for (var i = 0; i < menu.size(); i++)
                styleMenuItem(menu.getItem(i));
        } else {
            // The back arrow runs the same back logic as the system back button.
            toolbar.setNavigationOnClickListener(this::onNavigationBack);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            bottomNav.setVisibility(View.GONE);
        }

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);

        var actionUrl = getIntent().getStringExtra("url");
        // With no url extra there is nothing to show, so the activity backs out.
        if (actionUrl == null)
            onBackPressed();
        else {
            // The text hide_bottom_menu=1 anywhere in the URL hides the menu for this screen, even
            // when it was shown above.
            if (actionUrl.contains("hide_bottom_menu=1"))
                bottomNav.setVisibility(View.GONE);

            var actionUri = Uri.parse(actionUrl);
            // A URL without a host, such as a tel: or mailto: link, is handed to another app.
            if (actionUri.getHost() == null) {
                openInExternalApp(actionUri);
                return;
            }

            var host = actionUri.getHost().toLowerCase();
            // Only a leading "www." is stripped.
            host = host.replaceFirst("^www\\.", "");
            if (!host.equals(this.host) && !Arrays.asList(AppDataStore.trustedHosts).contains(host)) {
                openInExternalApp(actionUri);
                return;
            }

            // URLs already pointing at the autologin endpoint are not wrapped again. A URL with a
            // null path is wrapped.
            if (autoLogin && (actionUri.getPath() == null || !actionUri.getPath().toLowerCase().contains("/api/v2/autologin")))
                actionUrl = app.buildAutologinUrl(actionUrl);
            loadContent(actionUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is in the background; onResume restarts it if the
        // sheet is still open.
        if (barcodeView != null)
            barcodeView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A picker starts only if the first permission was granted. An empty result, as after a
        // cancelled prompt, or a denial does nothing further.
        if (requestCode == contactRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                launchContactPicker();
        } else if (requestCode == cameraRequest)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                runOnUiThread(this::showBarcodeScanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView != null) {
            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        }
    }

    private void loadContent(String url) {
        // The client, settings, bridge and chrome client are all installed before loadUrl, so the
        // first page already sees the "w38s" object.
        webView.setWebViewClient(new WebClient());

        var webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // The whole user agent is replaced by the literal "WebView", not appended to.
        webSettings.setUserAgentString("WebView");
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Page scripts call, for example, w38s.pickContact(id). These methods run on a WebView
        // background thread, which is why the bridge posts UI work with runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(this), "w38s");

        // Any download leaves the WebView through openDownload.
        webView.setDownloadListener(this::openDownload);

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Masks the night bits of uiMode. An undefined mode is treated like day, so force dark
            // is turned on only when night mode is set.
            var darkMode = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            switch (darkMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
                    break;
            }
        }

        // The chrome client gets the app host so it can decide geolocation and media permission
        // prompts.
        webView.setWebChromeClient(new ChromeClient(this.host));
        webView.loadUrl(url);

        findViewById(R.id.buttonRefresh).setOnClickListener(this::onRefreshClick);
    }

    private void launchContactPicker() {
        var intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Set before launching so handleActivityResult treats the next result as a contact pick.
        pendingAction = contactRequest;
        resultLauncher.launch(intent);
    }

    private void handleActivityResult(androidx.activity.result.ActivityResult result) {
        // A reload request reloads the page only on RESULT_OK.
        if (pendingAction == reloadRequest && result.getResultCode() == Activity.RESULT_OK)
            webView.reload();
        else if (pendingAction == contactRequest && result.getResultCode() == Activity.RESULT_OK) {
            // Without a target field or returned data there is nowhere to put a number, so the
            // result is dropped.
            if (targetField == null || result.getData() == null)
                return;

            var contactUri = result.getData().getData();
            if (contactUri != null) {
                // The last segment of the picked Uri is the phone row id, used to look up that
                // row's number column (DATA1).
                String selection = ContactsContract.CommonDataKinds.Phone._ID + "=?";
                String[] selectionArgs = {contactUri.getLastPathSegment()};

                var cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DATA1},
                        selection, selectionArgs, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        var phoneStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        // The number is normalised by formatPhoneNumber, then quoted into a script
                        // that sets the field and fires change.
                        phoneStr = formatPhoneNumber(phoneStr);
                        String js = "javascript:(function(){var e = document.getElementById(" + JSONObject.quote(targetField) + "); e.value = " + JSONObject.quote(phoneStr) + ";e.dispatchEvent(new Event('change'));})()";
                        webView.loadUrl(js);
                    }

                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        } else if (pendingAction == fileRequest) {
            // With no waiting callback the file result is ignored.
            if (filePathCallback == null)
                return;
            Uri fileUri = null;
            // A cancelled or empty pick still answers the callback, with an array holding a single
            // null.
            if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK)
                fileUri = result.getData().getData();
            filePathCallback.onReceiveValue(new Uri[]{fileUri});
            // Cleared so the same callback is never answered twice.
            filePathCallback = null;
        }
    }

    private void onNavigationBack(View view) {
        onBackPressed();
    }

    private void onRefreshClick(View view) {
        // An indeterminate bar means a load is in progress, so a refresh tap only shows a wait
        // toast.
        if (progressBar.isIndeterminate())
            ToastHelper.make(context, getResources()
                    .getString(R.string.please_wait_), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        else
            webView.reload();
    }

    private void openInExternalApp(Uri uri) {
        var externalIntent = new Intent(Intent.ACTION_VIEW, uri);
        // On success this screen goes back, closing if there is no history. If no app can open the
        // URI, an alert shows the URI instead.
        try {
            startActivity(externalIntent);
            onBackPressed();
        } catch (ActivityNotFoundException e) {
            AlertHelper.showMessage(context, "No Activity found to handle Intent " + uri, false);
        }
    }

    /**
     * Returns true when the link was handled natively (external app, home screen or mapped
     * activity) and the WebView must not load it. Returns false to let the WebView load it. Before
     * deciding, a custom menu highlights the item that matches the URL.
     */
    private boolean handleUrl(Uri uri) {
        if (customMenu != null)
            try {
                var indexOfMatch = BottomMenuBuilder.findItemIndex(context,
                        WebViewActivity.class.getName(),
                        uri.toString(),
                        customMenu.getJSONArray("menu"));

                MenuItem item;

                // A match restores the saved colour lists so the checked item looks selected. With
                // no match, both lists are flattened to their default colour, so home is checked
                // without looking different.
                if (indexOfMatch > -1) {
                    bottomNav.setItemIconTintList(iconTints);
                    bottomNav.setItemTextColor(textColors);
                    item = bottomNav.getMenu().getItem(indexOfMatch);
                } else {
                    if (iconTints != null) {
                        var defaultIconTint = ColorStateList.valueOf(iconTints.getDefaultColor());
                        bottomNav.setItemIconTintList(defaultIconTint);
                    }

                    if (textColors != null) {
                        var defaultTextColor = ColorStateList.valueOf(textColors.getDefaultColor());
                        bottomNav.setItemTextColor(defaultTextColor);
                    }

                    item = bottomNav.getMenu().findItem(R.id.navb_home);
                }

                item.setChecked(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        var host = uri.getHost();
        if (host == null) {
            openInExternalApp(uri);
            return true;
        }

        host = host.toLowerCase();
        host = host.replaceFirst("^www\\.", "");

        if (!host.equals(this.host) && !Arrays.asList(AppDataStore.trustedHosts).contains(host)) {
            openInExternalApp(uri);
            return true;
        }

        // A URL on an allowed host with no path calls onBackPressed and opens HomeActivity.
        if (uri.getPath() == null) {
            onBackPressed();
            startActivity(new Intent(context, HomeActivity.class));
            return true;
        }

        // app.resolveIntent maps the URL and lowercased path to a native screen. When it returns
        // one, that screen opens and this activity finishes.
        var dest = app.resolveIntent(uri.toString(), uri.getPath().toLowerCase());
        if (dest != null) {
            context.startActivity(dest);
            finish();
            return true;
        }

        return false;
    }

    /**
     * Routes link clicks through handleUrl and switches between the page and the error layout when
     * a load ends.
     */
    private class WebClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The progress bar is shown for each link click, including ones handleUrl then opens
            // outside. An open barcode sheet is closed first.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);

            if (bottomSheet != null)
                bottomSheet.dismiss();

            return handleUrl(request.getUrl());
        }

        /**
         * The string-URL overload only routes the link; it does not show progress or close the
         * sheet.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // An error during this load swaps the WebView for the error layout and puts the app
            // name in the title.
            if (pageError) {
                toolbar.setTitle(getString(R.string.app_name));
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else
                toolbar.setTitle(view.getTitle());

            hideProgress();

            // After a load without error, a previously shown error layout is hidden and the
            // WebView shown again, for example after a reload that now succeeds.
            if (!pageError && (errorLayout.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE)) {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared at each start so an error from an earlier page does not carry over.
            pageError = false;
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // matches needs the whole description to be net::ERR_FAILED. Those failures show no
            // error layout, while any other description becomes the error message.
            if (!description.matches("net::ERR_FAILED")) {
                pageError = true;
                ((TextView) findViewById(R.id.message)).setText(description);
                hideProgress();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Decides web permission prompts by origin, granting only pages from the app host or a trusted
     * host.
     */
    private static class ChromeClient extends WebChromeClient {
        private final String appHost;

        ChromeClient(String appHost) {
            this.appHost = appHost;
        }

        private boolean isAppOrigin(Uri origin) {
            if (origin == null || origin.getHost() == null)
                return false;
            var originHost = origin.getHost().toLowerCase().replaceFirst("^www\\.", "");
            return originHost.equals(appHost) || Arrays.asList(AppDataStore.trustedHosts).contains(originHost);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The last argument false keeps the decision from being remembered, so each prompt is
            // decided again.
            callback.invoke(origin, origin != null && isAppOrigin(Uri.parse(origin)), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every requested resource is granted together, or the whole request is denied.
            if (isAppOrigin(request.getOrigin()))
                request.grant(request.getResources());
            else
                request.deny();
        }
    }

    /**
     * Clearing indeterminate is what onRefreshClick reads as no load in progress.
     */
    private void hideProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    // Keeps digits and dots, and turns a leading "628" into "08".
    @Override
    public String formatPhoneNumber(String phoneStr) {
        // An empty string comes back unchanged; a null one throws on isEmpty.
        if (!phoneStr.isEmpty()) {
            phoneStr = phoneStr.replaceAll("[^\\d.]", "");
            // Example: "+62 812-345" becomes "62812345" after filtering, then "0812345".
            if (phoneStr.length() >= 3 && phoneStr.startsWith("628"))
                phoneStr = "08" + phoneStr.substring(3);
        }

        return phoneStr;
    }

    /**
     * Once the sheet is shown, its peek height is set to the full screen height so the scanner is
     * visible without dragging. Only then is the camera started.
     */
    private void onBarcodeSheetShown(DialogInterface dialog) {
        var bottomSheet = (com.google.android.material.bottomsheet.BottomSheetDialog) dialog;
        var bottomSheetInternal = bottomSheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheetInternal != null) {
            var metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            var sheetBehavior = BottomSheetBehavior.from((FrameLayout) bottomSheetInternal);
            var peekHeight = metrics.heightPixels;
            sheetBehavior.setPeekHeight(peekHeight);
            // The camera is started only when the sheet's internal view is found.
            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        }
    }

    /**
     * Dropping the view also keeps onResume from restarting the camera after the sheet has closed.
     */
    private void onBarcodeSheetDismissed(DialogInterface dialog) {
        if (barcodeView != null) {
            barcodeView.stopCamera();
            barcodeView = null;
        }
    }

    /**
     * Builds a new scanner view and sheet on each call, so it must run on the UI thread. The
     * camera starts from the show listener, and the dismiss listener releases it.
     */
    public void showBarcodeScanner() {
        var scannerView = View.inflate(context, R.layout.barcode_scanner, null);
        var content = (ViewGroup) scannerView.findViewById(R.id.content_frame);
        barcodeView = new ZXingScannerView(context);
        content.addView(barcodeView);
        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(context);
        bottomSheet.setContentView(scannerView);
        bottomSheet.setOnShowListener(this::onBarcodeSheetShown);
        bottomSheet.setOnDismissListener(this::onBarcodeSheetDismissed);
        bottomSheet.show();
    }

    @Override
    public void handleResult(Result result) {
        // Writes the scanned text into the targetField element. Dismissing the sheet then stops
        // the camera through onBarcodeSheetDismissed.
        String js = "javascript:(function(){var e = document.getElementById(" + JSONObject.quote(targetField) + "); e.value = " + JSONObject.quote(result.getText()) + ";e.dispatchEvent(new Event('change'));})()";
        webView.loadUrl(js);
        if(bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    private void openDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Clears the progress bar and goes back before opening the download URL in another app.
        hideProgress();
        onBackPressed();
        var intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Callback for removeAllCookies; its result is not needed.
     */
    private static void ignoreResult(Boolean value) {
    }

    /**
     * Methods exposed to page JavaScript. Each one stores the element id it receives in
     * targetField, then starts the matching picker.
     */
    class JsBridge extends WebAppBridge {
        JsBridge(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void pickContact(final String targetField) {
            WebViewActivity.this.targetField = targetField;

            // Before Android 6 permissions are granted at install, so the picker starts directly.
            // Otherwise a missing contacts permission is requested first, and
            // onRequestPermissionsResult starts the picker once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (WebViewActivity.this.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED)
                    WebViewActivity.this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, contactRequest);
                else
                    launchContactPicker();
            } else
                launchContactPicker();
        }

        @JavascriptInterface
        public void pickFavoriteContact(final String targetField) {
            WebViewActivity.this.targetField = targetField;
            // The dialog must be built on the UI thread, so the call is posted there.
            WebViewActivity.this.runOnUiThread(this::showContactDialog);
        }

        @JavascriptInterface
        public void scanBarcode(final String targetField) {
            WebViewActivity.this.targetField = targetField;

            // Without camera permission the scanner waits for onRequestPermissionsResult to open
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WebViewActivity.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                WebViewActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequest);
            else
                WebViewActivity.this.runOnUiThread(WebViewActivity.this::showBarcodeScanner);
        }

        @JavascriptInterface
        public void showCalendar(final String targetField) {
            WebViewActivity.this.targetField = targetField;
            WebViewActivity.this.runOnUiThread(this::showCalendarDialog);
        }

        private void showCalendarDialog() {
            var calendarView = new CalendarView(WebViewActivity.this.context);
            var dialog = new AlertBuilder(WebViewActivity.this.context).setView(calendarView).create();
            dialog.setOnShowListener(dialogInterface -> attachDateListener(calendarView, dialogInterface));
            dialog.show();
        }

        private void showContactDialog() {
            var dialog = new FavoriteContactDialog(WebViewActivity.this);
            dialog.setListener(new FormDialogCallback(WebViewActivity.this));
            dialog.show();
        }

        /**
         * CalendarView months start at 0, and single digits are zero-padded. Example: day 5 with
         * month index 2 becomes "05-03-" followed by the year.
         */
        private void onDateSelected(DialogInterface dialogInterface, CalendarView calendarView, int year, int month, int dayOfMonth) {
            var day = String.valueOf(dayOfMonth);
            var monthString = String.valueOf(month + 1);
            var yearString = String.valueOf(year);

            if (day.length() == 1)
                day = "0" + day;

            if (monthString.length() == 1)
                monthString = "0" + monthString;

            var formattedDate = day + "-" + monthString + "-" + yearString;
            webView.loadUrl("javascript:(function(){var e = document.getElementById("
                    + JSONObject.quote(WebViewActivity.this.targetField) + "); e.value = "
                    + JSONObject.quote(formattedDate) + ";e.dispatchEvent(new Event('change'));})()");

            // The dialog closes on the first date change, so one tap picks a date.
            dialogInterface.dismiss();
        }

        private void attachDateListener(CalendarView calendarView, DialogInterface dialogInterface) {
            // Attached in the show listener, capturing that dialog so onDateSelected can dismiss
            // it.
            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> onDateSelected(dialogInterface, view, year, month, dayOfMonth));
        }
    }
}
