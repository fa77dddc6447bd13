/*
 * Runs the app's home screen. onCreate restores the drawer, top and bottom menus from prefs and
 * sends one batched request, whose reply HomeAccountCallback applies. It then waits for the top
 * card's first layout to learn contentWidth before rendering the main page, either from the cached
 * page or through loadHomeContent. renderPageSections turns each server section into a marquee,
 * banner carousel, product list, category grid or embedded web page. Top-menu state lives in the
 * visibility of several layouts plus topMenuMode, and V2 overrides V1. Product sections share
 * widths measured by the first horizontal list. onResume refreshes config and may restart the
 * activity.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.MenuItemAdapter;
import app.adapter.OptionListAdapter;
import adapter.ProductGridAdapter;
import app.adapter.ProductHorizontalAdapter;

import carousel.CarouselOffset;
import carousel.IndicatorAnimationType;

import app.checkout.ActionMenuDialog;
import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.OrderFlow;
import app.checkout.WebDialog;

import config.BannerItem;
import app.config.PpobProduct;
import app.config.ProductInfo;

import loading.LoadingDialog;

import util.ApiClient;
import util.BottomMenuBuilder;
import util.MenuNavigator;
import util.ToastHelper;

public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Client used for every request here; loadPrivacyPolicy replaces it with a new instance before
     * sending its request.
     */
    ApiClient apiClient;
    /**
     * Drawer header views. They are first filled from the cached user_name and user_email;
     * HomeAccountCallback then writes the account name and phone into them.
     */
    TextView headerName;
    TextView headerEmail;
    /**
     * Drawer menu. buildNavigationMenu appends server entries to it on each call.
     */
    Menu navMenu;
    /**
     * Menu of the top navigation bar. Its navt_saldo item shows the balance, and navt_hidden is
     * kept checked.
     */
    Menu topMenu;

    /**
     * Initial state: no exit pending, no permission request (-1), default categories not yet
     * added, and the default top card (mode 0).
     */
    public HomeActivity() {
        maxRows = 10;
        exitPending = false;
        permissionRequested = -1;
        categoriesLoaded = false;
        topMenuMode = 0;
    }
    /**
     * Cap on the product ids requested per product section. A vertical section with more ids gets
     * a view-more button, and the horizontal adapter is limited to this many.
     */
    final int maxRows;
    /**
     * True for the two seconds after a first back press; a second press within that window calls
     * ExitActivity.exitApplication.
     */
    boolean exitPending;
    int permissionRequested;
    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires.
     */
    ActivityResultLauncher<String[]> permissionLauncher2;

    /**
     * Set once addCategorySections has run; refreshConfig compares it with xproducts.show.
     */
    boolean categoriesLoaded;
    /**
     * Set true once a category section is rendered. A page without one does not depend on
     * xproducts.show, so refreshConfig never restarts it.
     */
    boolean categorySectionShown;
    /**
     * Product list read once in onCreate. addCategorySection turns it into tiles when a category
     * section has no contents.
     */
    ArrayList cachedProducts;
    /**
     * Product layout read in onCreate. Only the value grid, together with imagesShown, makes
     * horizontal lists use gridWidth instead of listWidth.
     */
    String layoutMode;
    /**
     * Holds appData.isProductImageShown() as read in onCreate. Toggling images changes the stored flag
     * but not this field.
     */
    boolean imagesShown;
    /**
     * When false, product sections hide their show/hide image button.
     */
    boolean showImageToggle;
    /**
     * Widths in pixels, measured by the first horizontal product section's layout listeners and 0
     * until then. toggleImages does nothing while either is 0.
     */
    int gridWidth;
    int listWidth;
    /**
     * Width in pixels of the visible top card, set on the first layout in onCreate. Banners wider
     * than this are scaled down to it.
     */
    long contentWidth;

    /**
     * 0 for the default card, 1 after showTopMenuV1 and 2 after showTopMenuV2. It decides which
     * card onCreate measures.
     */
    int topMenuMode;
    // Stored in permissionRequested when the notification permission has been requested.
    static int NO_REQUEST;

    /**
     * Appends one view per section, in array order, chosen by the section's id; unknown ids are
     * skipped. Category sections add their own views to pages, so they leave view null. A
     * JSONException from any section stops the loop and keeps the views already added.
     */
    private void renderPageSections(LinearLayout pages, JSONArray sections) throws JSONException {
        for (int i2 = 0; i2 < sections.length(); i2++) {
            JSONObject section = sections.getJSONObject(i2);
            String id = section.getString("id");
            View view = null;
            switch (id) {
                case "text_marquee":
                    view = createTextMarquee(section.getString("text"), section.has("config") ? section.getJSONObject("config") : new JSONObject());
                    break;
                case "banner":
                    // Each banner entry needs image and url. An empty data array adds no carousel.
                    JSONArray images = section.getJSONArray("data");
                    if (images.length() > 0) {
                        ArrayList banners = new ArrayList();
                        for (int i3 = 0; i3 < images.length(); i3++) {
                            BannerItem bannerItem = new BannerItem();
                            bannerItem.setImage(images.getJSONObject(i3).getString("image"));
                            bannerItem.setUrl(images.getJSONObject(i3).getString("url"));
                            banners.add(bannerItem);
                        }
                        view = createBannerCarousel(banners, section.has("config") ? section.getJSONObject("config") : new JSONObject());
                    }
                    break;
                case "product":
                    // Product sections are left out for the user named demo, compared without
                    // regard to case.
                    if (!appData.getUsername().equalsIgnoreCase("demo")) {
                        JSONArray ids = section.getJSONArray("data");
                        if (ids.length() > 0) {
                            List productIds = new ArrayList();
                            for (int j = 0; j < ids.length(); j++) {
                                // Ids are read with getInt, so a non-numeric entry throws and ends
                                // rendering.
                                productIds.add(j, ids.getInt(j));
                            }
                            // Only the exact value horizontal gives a scrolling row; any other
                            // orientation gives the vertical section with a view-more button.
                            boolean horizontal = section.getString("orientation").equals("horizontal");
                            String title = section.getString("title");
                            if (horizontal) {
                                view = createHorizontalProductView(title, productIds);
                            } else {
                                view = createProductView(title, productIds);
                            }
                        }
                    }
                    break;
                case "category":
                    categorySectionShown = true;
                    JSONObject productsConfig = (JSONObject) appData.getConfigValue("xproducts", new JSONObject());
                    // Without a show key, all default categories are shown only for the demo user;
                    // every other user gets just this section's own content.
                    boolean showAllCategories = productsConfig.has("show") ? productsConfig.getBoolean("show") : appData.getUsername().equalsIgnoreCase("demo");
                    if (showAllCategories) {
                        addCategorySections(pages);
                    } else {
                        addCategorySection(pages, section);
                    }
                    break;
                case "webview":
                    view = createWebView(section.getString("data"));
                    break;
                default:
                    break;
            }
            if (view != null) {
                pages.addView(view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.home_activity);
        // Passing 0 for both animations opens the screen without a transition.
        overridePendingTransition(0, 0);

        permissionLauncher2 = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::handlePermissionResult
        );
        // POST_NOTIFICATIONS is a runtime permission from API 33 on, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !appData.hasPermissions("android.permission.POST_NOTIFICATIONS")) {
            permissionRequested = NO_REQUEST;
            permissionLauncher2.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
        }

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh restarts the whole activity after a one-second delay.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshHome(swipeRefreshLayout));
        String mainBgColor = appData.getMainPageBgColor();
        // A configured page color is used only in the light theme; the dark theme gets a
        // transparent background.
        if (mainBgColor != null) {
            if (!appData.isDarkTheme()) {
                swipeRefreshLayout.setBackgroundColor(Color.parseColor(mainBgColor));
            } else {
                swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Snapshots read once per activity instance; every product and category section built
        // later relies on them.
        cachedProducts = appData.getProducts();
        layoutMode = appData.getProductLayout();
        imagesShown = appData.isProductImageShown();
        showImageToggle = appData.isProductImageButtonShown();

        Toolbar optionsToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(optionsToolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, optionsToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The testimonial entry is hidden when config hide_testimonial is true.
        navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(!((Boolean) appData.getConfigValue("hide_testimonial", false)).booleanValue());
        navigationView.setNavigationItemSelectedListener(this);
        this.navMenu = navigationView.getMenu();
        for (int i = 0; i < navMenu.size(); i++) {
            styleMenuItem(navMenu.getItem(i));
        }
        // Removing the navigation icon leaves no toolbar button for opening the drawer.
        if (((Boolean) appData.getConfigValue("hide_sidebar_menu", false)).booleanValue()) {
            optionsToolbar.setNavigationIcon(null);
        }
        BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);
        if (((Boolean) appData.getConfigValue("hide_bottom_menu", false)).booleanValue()) {
            bottomNav.setVisibility(View.GONE);
        } else {
            Menu bottomMenu = bottomNav.getMenu();
            // A bottom menu saved by an earlier reply is rebuilt from prefs before any request, so
            // the bar shows it at once. Bad JSON keeps the layout's own menu.
            if (appData.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuBuilder.build(context, bottomNav, new JSONObject(appData.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            // Home is marked as the current item in the bottom bar.
            bottomMenu.findItem(R.id.navb_home).setChecked(true);
            for (int i4 = 0; i4 < bottomMenu.size(); i4++) {
                styleMenuItem(bottomMenu.getItem(i4));
            }

        }
        View headerView = navigationView.getHeaderView(0);
        headerName = headerView.findViewById(R.id.navHeaderName);
        headerEmail = headerView.findViewById(R.id.navHeaderEmail);
        BottomNavigationView topNav = findViewById(R.id.navigation_top);
        // If the package has a drawable named custom_top_menu_1, tinting is removed so the top
        // icons keep their own colors.
        if (getResources().getIdentifier("custom_top_menu_1", "drawable", getPackageName()) != 0) {
            topNav.setItemIconTintList(null);
        }
        topMenu = topNav.getMenu();
        // Checking navt_hidden keeps the selection off the other top items.
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
        // Cached balance and user fields are shown, or the dot3 string when none are stored, until
        // the account reply arrives.
        topMenu.findItem(R.id.navt_saldo).setTitle(appData.getPrefs().getString("balance_str", getString(R.string.dot3)));
        headerName.setText(appData.getPrefs().getString("user_name", getString(R.string.dot3)));
        headerEmail.setText(appData.getPrefs().getString("user_email", getString(R.string.dot3)));
        for (int i5 = 0; i5 < topMenu.size(); i5++) {
            styleMenuItem(topMenu.getItem(i5));
        }
        // V2 is restored before V1 because showTopMenuV1 and hideTopMenuV1 read the V2 layout's
        // visibility. A parse failure falls back to the default layout, just as a missing cache
        // does.
        if (appData.getPrefs().getString("custom_top_menu_v2", null) == null) {
            resetToDefaultLayout();
        } else {
            try {
                buildTopMenuV2(new JSONObject(appData.getPrefs().getString("custom_top_menu_v2", "{}")));
                showTopMenuV2();
            } catch (JSONException e3) {
                resetToDefaultLayout();
            }
        }
        if (appData.getPrefs().getString("custom_top_menu", null) == null) {
            hideTopMenuV1();
        } else {
            try {
                buildTopMenu(new JSONObject(appData.getPrefs().getString("custom_top_menu", "{}")));
                showTopMenuV1();
            } catch (JSONException e4) {
                hideTopMenuV1();
            }
        }
        // One batched request. privacy_policy at index 5 is requested only until the user agrees,
        // and index 6 is not used.
        Map params = appData.buildRequestParams();
        apiClient = new ApiClient(this);
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");
        params.put("requests[4]", "popup");
        if (appData.getPrefs().getBoolean("show_privacy_policy", true)) {
            params.put("requests[5]", "privacy_policy");
        }
        params.put("requests[7]", "top_menu_v2");
        params.put("requests[8]", "top_menu");
        params.put("requests[9]", "bottom_menu");
        params.put("requests[10]", "config");

        // The reply comes later and is applied by HomeAccountCallback, which may rebuild the menus
        // drawn from cache above.
        apiClient.request(appData.buildApiUrl("get"), params, new HomeAccountCallback(this, optionsToolbar, topNav, bottomNav));
        // topMenuMode was set by showTopMenuV1/V2 above; the account reply may change it before the
        // first layout, so the card measured is the one shown when the layout comes.
        MaterialCardView topMenuCardView = findViewById((topMenuMode == 2) ? R.id.topMenuV2CardView : (topMenuMode == 1) ? R.id.topMenuCardView : R.id.cardView);
        // Rendering waits for a layout pass in which the shown card has a width, because banners
        // are sized against contentWidth. After the first non-zero width, the listener removes
        // itself from topMenuCardView's observer, so it runs once.
        topMenuCardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MaterialCardView shownCard = findViewById((topMenuMode == 2) ? R.id.topMenuV2CardView : (topMenuMode == 1) ? R.id.topMenuCardView : R.id.cardView);
                if (shownCard.getWidth() != 0) {
                    topMenuCardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    contentWidth = shownCard.getWidth();
                    try {
                        String cached = appData.getMainPage();
                        LinearLayout pages = (LinearLayout) findViewById(R.id.pages);
                        JSONArray sections = new JSONArray(cached);
                        // An empty cached page, or one that fails to parse, is loaded from the
                        // server instead.
                        if (sections.length() == 0) {
                            loadHomeContent();
                        } else {
                            renderPageSections(pages, sections);
                        }
                    } catch (JSONException e3) {
                        loadHomeContent();
                    }
                }
            }
        });
        // Requests a layout pass so the listener above gets called.
        topMenuCardView.requestLayout();
        // Only the first matching extra is handled. Each is removed after use because refreshHome
        // and refreshConfig restart with getIntent(), which would otherwise repeat the action.
        if (getIntent().hasExtra("webview")) {
            appData.handleUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            showPopupWebview(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                String result = getIntent().getStringExtra("popup");
                if (result != null) {
                    showPopup(new JSONObject(result));
                }
            } catch (JSONException e5) {
                e5.printStackTrace();
            }
            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", getIntent().getStringExtra("share_message"));
            intent.setType("text/plain");
            // The chooser title comes from share_title when present, otherwise null.
            Intent shareIntent = Intent.createChooser(intent, getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) {
                getIntent().removeExtra("share_title");
            }
            startActivity(shareIntent);
        }
    }

    /**
     * Bottom bar click handler. Selecting home does nothing on this screen; every other item goes
     * to MenuNavigator.navigate.
     */
    public void menuClickListener(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.navb_home) {
            MenuNavigator.navigate(this, menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the top selection and refreshes config on every resume, including the first one
        // after onCreate.
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
        refreshConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each drawer entry opens its activity, except privacy, which loads the policy into a sheet
     * here. For every item, including ones not listed, the drawer closes and true is returned.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Intent intent = null;
        if (itemId == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_privacy) {
            loadPrivacyPolicy();
        } else if (itemId == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.navd_notification) {
            intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first press arms exitPending and shows a
        // toast, and a second press within two seconds calls ExitActivity.exitApplication.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (exitPending) {
            ExitActivity.exitApplication(context);
            return;
        }
        exitPending = true;
        Toast.makeText(this, getString(R.string.click2exit), 2000).show();
        // Clears the flag after 2000 ms, matching the toast's window; a later press starts a new
        // window.
        new Handler().postDelayed(() -> exitPending = false, 2000L);
    }

    /**
     * Runs when the sheet is shown and wires both buttons. The peek height is set to the content's
     * height, so the sheet opens with all of it visible.
     */
    private void onPrivacySheetShown(View sheetView, DialogInterface di) {
        sheetView.findViewById(R.id.disagree).setOnClickListener(view -> onPrivacyDisagree(di, view));
        sheetView.findViewById(R.id.agree).setOnClickListener(view -> onPrivacyAgree(di, view));
        BottomSheetDialog dialog = (BottomSheetDialog) di;
        if (dialog.getWindow() != null) {
            // The screen behind the sheet is not dimmed.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }
    }

    /**
     * Agreeing stores show_privacy_policy false, so later onCreate calls stop requesting
     * privacy_policy.
     */
    private void onPrivacyAgree(DialogInterface di, View view) {
        di.dismiss();
        appData.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Declining dismisses the sheet and calls ExitActivity.exitApplication.
     */
    private void onPrivacyDisagree(DialogInterface di, View view) {
        di.dismiss();
        ExitActivity.exitApplication(context);
    }

    /**
     * Shows the policy HTML in a bottom sheet. With showAgreementActions true (from the account
     * reply) it offers agree and disagree. With false (from the drawer) it offers one full-width
     * close button, which still runs onPrivacyAgree. The agree button stays disabled until the
     * page finishes loading.
     */
    final void showPrivacyPolicy(String content, boolean showAgreementActions) {
        View sheetView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView) sheetView.findViewById(R.id.title)).setText(R.string.privacy_policy);
        final WebView webView = (WebView) sheetView.findViewById(R.id.webView);
        if (!showAgreementActions) {
            sheetView.findViewById(R.id.disagree).setVisibility(View.GONE);
            MaterialButton agree = (MaterialButton) sheetView.findViewById(R.id.agree);
            agree.setText(R.string.close);
            agree.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // A load error hides the web view; the buttons remain.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String str) {
                sheetView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String str) {
                // Returning true keeps every link from loading inside the sheet.
                return true;
            }
        });
        webView.getSettings().setUserAgentString("WebView");
        appData.loadHtmlContent(this, webView, content);
        // Stays disabled until onPageFinished enables it.
        sheetView.findViewById(R.id.agree).setEnabled(false);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(sheetView);
        // Not cancelable, so back or a tap outside cannot skip the choice.
        dialog.setCancelable(false);
        dialog.setOnShowListener(di -> onPrivacySheetShown(sheetView, di));
        dialog.show();
    }

    /**
     * Shows an alert only when this activity requested notifications and the result for
     * POST_NOTIFICATIONS is false; a missing entry gives null and no alert. The positive button
     * opens the app's notification settings.
     */
    private void handlePermissionResult(Map<String, Boolean> grants) {
        if (permissionRequested == NO_REQUEST && Boolean.FALSE.equals(grants.get("android.permission.POST_NOTIFICATIONS"))) {
            AlertBuilder builder = new AlertBuilder(context);
            builder.setTitle(getString(R.string.info));
            builder.setCancelable(false);
            String msg = getString(R.string.notification_alert_message).replace("{APP_NAME}", getString(R.string.app_name));
            builder.setMessage(msg);
            builder.setPositiveButton("Buka Pengaturan", (d, w) -> openNotificationSettings(d, w));
            builder.setNegativeButton(R.string.close, (d, w) -> noOp(d, w));
            final AlertDialog alert2 = builder.create();
            alert2.setOnShowListener(di -> keepScreenOnBright(alert2, di));
            alert2.show();
        }
    }

    /**
     * Brightness 1.0 is full brightness. requireNonNull throws if
     * the dialog has no window.
     */
    private static void keepScreenOnBright(AlertDialog alert, DialogInterface dialog) {
        Objects.requireNonNull(alert.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = alert.getWindow().getAttributes();
        layoutParams.screenBrightness = 1.0f;
        alert.getWindow().setAttributes(layoutParams);
    }

    /**
     * Listener for the close button with nothing to do; pressing the button still dismisses the
     * dialog.
     */
    private static void noOp(DialogInterface dialog, int which) {
    }

    /**
     * The extras cover both the older settings screen (app_package and app_uid) and the
     * EXTRA_APP_PACKAGE key.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivity(intent);
    }

    /**
     * Adds the server's entries below the drawer items already present, and calling it again adds
     * them again. An entry whose label equals the contact_us string rebinds the existing contact
     * item instead of adding one. Each click sends its url through handleUrl and closes the
     * drawer. A malformed entry stops the loop, and earlier entries are kept.
     */
    final void buildNavigationMenu(JSONArray jSONArray) {
        MenuItem menuItem;
        if (jSONArray.length() > 0) {
            try {
                BottomMenuBuilder bottomMenuIcon = new BottomMenuBuilder(context);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String url = jSONObject.getString("url");
                    String label = jSONObject.getString("label");
                    if (label.equals(getString(R.string.contact_us))) {
                        MenuItem contactItem = navMenu.findItem(R.id.navd_contact_us);
                        contactItem.setOnMenuItemClickListener((item) -> {
                                // Server URLs may be relative, hence ensureAbsoluteUrl.
                                appData.handleUrl(appData.ensureAbsoluteUrl(url));
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                                return true;
                        });
                        menuItem = contactItem;
                    } else {
                        menuItem = navMenu.add(label);
                        // The icon is looked up by label through BottomMenuBuilder.
                        menuItem.setIcon(bottomMenuIcon.getIcon(label));
                        menuItem.setOnMenuItemClickListener((item) -> {
                                appData.handleUrl(appData.ensureAbsoluteUrl(url));
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                                return true;
                        });
                    }
                    styleMenuItem(menuItem);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Fills the V1 top card from server JSON. icon, text, button and menu are required and throw
     * JSONException to the caller if absent. text must have exactly two entries, otherwise both
     * lines hide, and an empty entry hides its own line.
     */
    final void buildTopMenu(JSONObject jSONObject) throws JSONException {
        Picasso.get().load(appData.ensureAbsoluteUrl(jSONObject.getString("icon"))).into((ImageView) findViewById(R.id.topMenuIcon));
        TextView topMenuText1 = (TextView) findViewById(R.id.topMenuText1);
        TextView topMenuText2 = (TextView) findViewById(R.id.topMenuText2);
        if (jSONObject.getJSONArray("text").length() == 2) {
            if (!jSONObject.getJSONArray("text").getString(0).isEmpty()) {
                topMenuText1.setText(jSONObject.getJSONArray("text").getString(0));
                topMenuText1.setVisibility(View.VISIBLE);
            } else {
                topMenuText1.setVisibility(View.GONE);
            }
            if (!jSONObject.getJSONArray("text").getString(1).isEmpty()) {
                topMenuText2.setText(jSONObject.getJSONArray("text").getString(1));
                topMenuText2.setVisibility(View.VISIBLE);
            } else {
                topMenuText2.setVisibility(View.GONE);
            }
        } else {
            topMenuText1.setVisibility(View.GONE);
            topMenuText2.setVisibility(View.GONE);
        }
        MaterialButton button = (MaterialButton) findViewById(R.id.topMenuButton);
        // An empty button text hides the button. The url is read only when the button is clicked.
        if (!jSONObject.getJSONObject("button").getString("text").isEmpty()) {
            button.setText(jSONObject.getJSONObject("button").getString("text"));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view -> openButtonUrl(jSONObject, view));
        } else {
            button.setVisibility(View.GONE);
        }
        RecyclerView rv = findViewById(R.id.topMenuMenu);
        // Grid columns default to 4 when span_count is absent.
        int spanCount2 = 4;
        if (jSONObject.has("span_count")) {
            spanCount2 = jSONObject.getInt("span_count");
        }
        rv.setLayoutManager(new GridLayoutManager(this, spanCount2));
        rv.setItemAnimator(new DefaultItemAnimator());
        MenuItemAdapter menuItemAdapter = new MenuItemAdapter("grid", spanCount2, appData.isDarkTheme());
        menuItemAdapter.setOnItemClickListener((i, item) -> openProductDetail(i, item));
        rv.setAdapter(menuItemAdapter);

        // Each menu entry becomes a tile through ProductInfo.fromJson.
        JSONArray jSONArray = jSONObject.getJSONArray("menu");
        for (int i = 0; i < jSONArray.length(); i++) {
            menuItemAdapter.addItem(ProductInfo.fromJson(jSONArray.getJSONObject(i)));
        }
        // flash_info needs icon, title, message and a button with text and url. Without
        // flash_info, the info row and its divider are hidden.
        if (jSONObject.has("flash_info")) {
            JSONObject flashInfo = jSONObject.getJSONObject("flash_info");
            TextView topMenuInfo = (TextView) findViewById(R.id.topMenuInfo);
            String topMenuInfoIconSrc = flashInfo.getString("icon");
            String topMenuInfoTitle = flashInfo.getString("title");
            String topMenuInfoMessage = flashInfo.getString("message");
            String topMenuInfoBtnText = flashInfo.getJSONObject("button").getString("text");
            String topMenuInfoBtnUrl = flashInfo.getJSONObject("button").getString("url");
            // Bold title and italic message, separated by four non-breaking spaces.
            String s = "<b>" + topMenuInfoTitle + "</b>&nbsp;&nbsp;&nbsp;&nbsp;<i>" + topMenuInfoMessage + "</i>";
            // Older versions use the single-argument overload.
            topMenuInfo.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s));
            // The selected state is what lets a TextView with marquee ellipsizing scroll.
            topMenuInfo.setSelected(true);
            if (!topMenuInfoIconSrc.isEmpty()) {
                Picasso.get().load(appData.ensureAbsoluteUrl(topMenuInfoIconSrc)).into((ImageView) findViewById(R.id.topMenuInfoIcon));
            }
            findViewById(R.id.topMenuInfoLayout).setOnClickListener(view -> {
                showInfoDialog(topMenuInfoIconSrc,topMenuInfoTitle, topMenuInfoMessage, topMenuInfoBtnText, topMenuInfoBtnUrl, view);
            });
        } else {
            findViewById(R.id.topMenuInfoDivider).setVisibility(View.GONE);
            findViewById(R.id.topMenuInfoLayout).setVisibility(View.GONE);
        }
    }
    
    /**
     * Tile clicks go to MenuNavigator.openMenu with false; the position is not passed on.
     */
    private void openProductDetail(int position, ProductInfo listItem) {
        MenuNavigator.openMenu(this, false, listItem);
    }

    /**
     * Builds the info dialog from a shared layout. The button listener is attached once the dialog
     * shows, and the window background is made transparent. An empty iconUrl leaves the layout's
     * own icon.
     */
    private void showInfoDialog(String iconUrl, String title, String message, String buttonText, String buttonUrl, View view2) {
        AlertBuilder alertBuilder = new AlertBuilder(context);
        final View alertView = View.inflate(context, R.layout.popup_text_info_dialog, null);
        if (!iconUrl.isEmpty()) {
            Picasso.get().load(appData.ensureAbsoluteUrl(iconUrl)).into((ImageView) alertView.findViewById(R.id.infoIcon));
        }
        ((TextView) alertView.findViewById(R.id.title)).setText(title);
        ((TextView) alertView.findViewById(R.id.message)).setText(message);
        MaterialButton alertButton = (MaterialButton) alertView.findViewById(R.id.button);
        alertButton.setText(buttonText);
        alertBuilder.setView(alertView);
        alertBuilder.setCancelable(true);
        final AlertDialog alert = alertBuilder.create();
        alert.setOnShowListener(di -> {
            alertButton.setOnClickListener(v -> dismissAndOpen(alert, buttonUrl, v));
        });
        if (alert.getWindow() != null) {
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alert.show();
    }

    /**
     * Closes the dialog; an empty url only closes it.
     */
    private void dismissAndOpen(AlertDialog alert, String buttonUrl, View v) {
        alert.dismiss();
        if (!buttonUrl.isEmpty()) {
            appData.handleUrl(buttonUrl);
        }
    }

    /**
     * The opt readers turn missing keys into empty strings. Without a button object, the dialog
     * shows the close label and an empty url, so the button only closes it.
     */
    final void showPopup(JSONObject jSONObject) {
        // A popup is shown as the top menus' flash info is: {icon, title, message, button {text, url}}.
        JSONObject button = jSONObject.optJSONObject("button");
        showInfoDialog(jSONObject.optString("icon"), jSONObject.optString("title"), jSONObject.optString("message"),
                button == null ? getString(R.string.close) : button.optString("text"), button == null ? "" : button.optString("url"), null);
    }

    /**
     * Fills the V2 top card. Unlike V1, text needs at least two entries, and both lines are set
     * without hiding empty ones. headline_menu, when present, needs two menu entries with title,
     * value and url. Missing required keys throw JSONException to the caller.
     */
    final void buildTopMenuV2(JSONObject jSONObject) throws JSONException {
        Picasso.get().load(appData.ensureAbsoluteUrl(jSONObject.getString("icon"))).into((ImageView) findViewById(R.id.topMenuV2Icon));
        ((TextView) findViewById(R.id.topMenuV2Text1)).setText(jSONObject.getJSONArray("text").getString(0));
        ((TextView) findViewById(R.id.topMenuV2Text2)).setText(jSONObject.getJSONArray("text").getString(1));
        MaterialButton button = (MaterialButton) findViewById(R.id.topMenuV2Button);
        if (!jSONObject.getJSONObject("button").getString("text").isEmpty()) {
            button.setText(jSONObject.getJSONObject("button").getString("text"));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view -> openHeadlineButtonUrl(jSONObject, view));
        } else {
            button.setVisibility(View.GONE);
        }
        ImageView rightImgBtn = (ImageView) findViewById(R.id.topMenuV2RightImgBtn);
        // right_img_btn needs src, and its url is read on click. Without right_img_btn the image
        // button is hidden.
        if (jSONObject.has("right_img_btn")) {
            Picasso.get().load(appData.ensureAbsoluteUrl(jSONObject.getJSONObject("right_img_btn").getString("src"))).into(rightImgBtn);
            rightImgBtn.setOnClickListener(view -> openRightImageUrl(jSONObject, view));
        } else {
            rightImgBtn.setVisibility(View.GONE);
        }
        MaterialCardView headlineMenu = (MaterialCardView) findViewById(R.id.topMenuV2HeadlineCardView);
        if (jSONObject.has("headline_menu")) {
            // The dark theme uses the pinBgColor resource instead of the server's bg_color.
            headlineMenu.setCardBackgroundColor(appData.isDarkTheme() ? getResources().getColor(R.color.pinBgColor) : Color.parseColor(jSONObject.getJSONObject("headline_menu").getString("bg_color")));
            JSONArray menu = jSONObject.getJSONObject("headline_menu").getJSONArray("menu");
            ((TextView) findViewById(R.id.topMenuV2HeadlineMenu1Text1)).setText(menu.getJSONObject(0).getString("title"));
            ((TextView) findViewById(R.id.topMenuV2HeadlineMenu1Text2)).setText(menu.getJSONObject(0).getString("value"));
            findViewById(R.id.topMenuV2HeadlineMenu1).setOnClickListener(view -> openHeadlineMenu1Url(menu, view));
            
            ((TextView) findViewById(R.id.topMenuV2HeadlineMenu2Text1)).setText(menu.getJSONObject(1).getString("title"));
            ((TextView) findViewById(R.id.topMenuV2HeadlineMenu2Text2)).setText(menu.getJSONObject(1).getString("value"));
            findViewById(R.id.topMenuV2HeadlineMenu2).setOnClickListener(view -> openHeadlineMenu2Url(menu, view));
        } else {
            headlineMenu.setVisibility(View.GONE);
        }
        RecyclerView rv = findViewById(R.id.topMenuV2Menu);
        // Same default as V1: 4 columns unless span_count is given.
        int spanCount2 = 4;
        if (jSONObject.has("span_count")) {
            spanCount2 = jSONObject.getInt("span_count");
        }
        rv.setLayoutManager(new GridLayoutManager(this, spanCount2));
        rv.setItemAnimator(new DefaultItemAnimator());
        MenuItemAdapter menuItemAdapter = new MenuItemAdapter("grid", spanCount2, appData.isDarkTheme());
        menuItemAdapter.setOnItemClickListener((i, item) -> openTopProduct(i, item));
        rv.setAdapter(menuItemAdapter);

        JSONArray jSONArray = jSONObject.getJSONArray("menu");
        for (int i = 0; i < jSONArray.length(); i++) {
            menuItemAdapter.addItem(ProductInfo.fromJson(jSONArray.getJSONObject(i)));
        }
        // flash_info works as in buildTopMenu, on the V2 views.
        if (jSONObject.has("flash_info")) {
            JSONObject flashInfo = jSONObject.getJSONObject("flash_info");
            TextView topMenuInfo = (TextView) findViewById(R.id.topMenuV2Info);
            String topMenuInfoIconSrc = flashInfo.getString("icon");
            String topMenuInfoTitle = flashInfo.getString("title");
            String topMenuInfoMessage = flashInfo.getString("message");
            String topMenuInfoBtnText = flashInfo.getJSONObject("button").getString("text");
            String topMenuInfoBtnUrl = flashInfo.getJSONObject("button").getString("url");
            String s = "<b>" + topMenuInfoTitle + "</b>&nbsp;&nbsp;&nbsp;&nbsp;<i>" + topMenuInfoMessage + "</i>";
            topMenuInfo.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(s));
            topMenuInfo.setSelected(true);
            if (!topMenuInfoIconSrc.isEmpty()) {
                Picasso.get().load(appData.ensureAbsoluteUrl(topMenuInfoIconSrc)).into((ImageView) findViewById(R.id.topMenuV2InfoIcon));
            }
            findViewById(R.id.topMenuV2InfoLayout).setOnClickListener(view -> {
                showInfoDialogV2(topMenuInfoIconSrc, topMenuInfoTitle, topMenuInfoMessage, topMenuInfoBtnText, topMenuInfoBtnUrl, view);
            });
        } else {
            findViewById(R.id.topMenuV2InfoDivider).setVisibility(View.GONE);
            findViewById(R.id.topMenuV2InfoLayout).setVisibility(View.GONE);
        }
    }

    private void openTopProduct(int position, ProductInfo listItem) {
        MenuNavigator.openMenu(this, false, listItem);
    }

    /**
     * Same steps as showInfoDialog, used by the V2 card's info row.
     */
    private void showInfoDialogV2(String iconUrl, String title, String message, String buttonText, String buttonUrl, View view2) {
        AlertBuilder alertBuilder = new AlertBuilder(context);
        final View alertView = View.inflate(context, R.layout.popup_text_info_dialog, null);
        if (!iconUrl.isEmpty()) {
            Picasso.get().load(appData.ensureAbsoluteUrl(iconUrl)).into((ImageView) alertView.findViewById(R.id.infoIcon));
        }
        ((TextView) alertView.findViewById(R.id.title)).setText(title);
        ((TextView) alertView.findViewById(R.id.message)).setText(message);
        MaterialButton alertButton = (MaterialButton) alertView.findViewById(R.id.button);
        alertButton.setText(buttonText);
        alertBuilder.setView(alertView);
        alertBuilder.setCancelable(true);
        final AlertDialog alert = alertBuilder.create();
        alert.setOnShowListener(di -> {
            alertButton.setOnClickListener(v -> dismissAndOpenV2(alert, buttonUrl, v));
        });
        if (alert.getWindow() != null) {
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        alert.show();
    }

    private void dismissAndOpenV2(AlertDialog alert, String buttonUrl, View v) {
        alert.dismiss();
        if (!buttonUrl.isEmpty()) {
            appData.handleUrl(buttonUrl);
        }
    }

    /**
     * Does nothing while the V2 layout is visible, so V2 wins when both menus exist. Otherwise it
     * shows the V1 card under the toolbar and hides the default card and the V2 views.
     */
    final void showTopMenuV1() {
        if (findViewById(R.id.topMenuV2Layout).getVisibility() == View.GONE) {
            topMenuMode = 1;
            findViewById(R.id.cardView).setVisibility(View.GONE);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.topLayout).setVisibility(View.GONE);
            findViewById(R.id.topMenuV1Layout).setVisibility(View.VISIBLE);
            findViewById(R.id.topMenuCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.topMenuV2Layout).setVisibility(View.GONE);
            findViewById(R.id.topMenuV2).setVisibility(View.GONE);
        }
    }

    /**
     * Applies with no condition: it hides the toolbar, default card and top layout and shows the
     * V2 views.
     */
    final void showTopMenuV2() {
        topMenuMode = 2;
        findViewById(R.id.cardView).setVisibility(View.GONE);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        findViewById(R.id.topLayout).setVisibility(View.GONE);
        findViewById(R.id.topMenuV2Layout).setVisibility(View.VISIBLE);
        findViewById(R.id.topMenuV2).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the V1 views. The default card comes back only when the V2 layout is hidden.
     */
    private void hideTopMenuV1() {
        if (findViewById(R.id.topMenuV2Layout).getVisibility() == View.GONE) {
            findViewById(R.id.cardView).setVisibility(View.VISIBLE);
            findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cardView).setVisibility(View.GONE);
            findViewById(R.id.topLayout).setVisibility(View.GONE);
        }
        findViewById(R.id.topMenuV1Layout).setVisibility(View.GONE);
        findViewById(R.id.topMenuCardView).setVisibility(View.GONE);
    }

    /**
     * Hides the V2 views and restores the toolbar. The default card comes back only when the V1
     * layout is hidden.
     */
    private void resetToDefaultLayout() {
        if (findViewById(R.id.topMenuV1Layout).getVisibility() == View.GONE) {
            findViewById(R.id.cardView).setVisibility(View.VISIBLE);
            findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cardView).setVisibility(View.GONE);
            findViewById(R.id.topLayout).setVisibility(View.GONE);
        }
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.topMenuV2Layout).setVisibility(View.GONE);
        findViewById(R.id.topMenuV2).setVisibility(View.GONE);
    }

    /**
     * Light config refresh; failures are ignored. A restart happens only when the page has a
     * category section and xproducts.show exists and differs from categoriesLoaded. For example, a
     * page first rendered with single category sections is rebuilt once the server turns show on.
     */
    private void refreshConfig() {
        Map params = appData.buildRequestParams();
        params.put("requests[0]", "config");
        apiClient.request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String str) {
            }

            @Override
            public void onSuccess(String str) {
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    if (jSONObject.getBoolean("success")) {
                        appData.saveConfig(jSONObject);
                        JSONObject productsConfig = (JSONObject) appData.getConfigValue("xproducts", new JSONObject());
                        // Restart when the server changed how the category section is shown.
                        if (categorySectionShown && productsConfig.has("show") && productsConfig.getBoolean("show") != categoriesLoaded) {
                            // The restart reuses the launching intent, from which onCreate has
                            // already removed any extras it handled.
                            startActivity(getIntent().putExtra("animation", "none"));
                            finish();
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches products, the main page, menus and config behind a non-cancelable loading dialog. On
     * success it stores products, menus and the page, clears pages and renders the sections. The
     * saved page lets the next onCreate render from cache without this request.
     */
    private void loadHomeContent() {
        final LoadingDialog alert = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
        alert.show();
        Map params = appData.buildRequestParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[2]", "top_menu_v2");
        params.put("requests[3]", "top_menu");
        params.put("requests[4]", "bottom_menu");
        params.put("requests[5]", "config");
        apiClient.request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String str) {
                alert.dismiss();
                // A null message falls back to the error_connecting string.
                AlertHelper.showMessage(context, str == null ? getString(R.string.error_connecting) : str, false);
            }

            @Override
            public void onSuccess(String str) {
                alert.dismiss();
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    if (jSONObject.getBoolean("success")) {
                        appData.saveConfig(jSONObject);
                        appData.saveProducts(jSONObject.getJSONObject("products").getJSONArray("results"));
                        if (jSONObject.has("other_menu")) {
                            // other_menu is stored as a JSON array string.
                            appData.getPrefs().edit().putString("other_menu", jSONObject.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }
                        // Menus are handled as in HomeAccountCallback: V2 before V1, and a missing
                        // or failed menu removes its cached copy.
                        if (jSONObject.has("top_menu_v2") && jSONObject.getJSONObject("top_menu_v2").getBoolean("success")) {
                            JSONObject menu = jSONObject.getJSONObject("top_menu_v2").getJSONObject("results");
                            appData.getPrefs().edit().putString("custom_top_menu_v2", menu.toString()).apply();
                            buildTopMenuV2(menu);
                            showTopMenuV2();
                        } else {
                            appData.getPrefs().edit().remove("custom_top_menu_v2").apply();
                        }
                        if (jSONObject.has("top_menu") && jSONObject.getJSONObject("top_menu").getBoolean("success")) {
                            JSONObject menu = jSONObject.getJSONObject("top_menu").getJSONObject("results");
                            appData.getPrefs().edit().putString("custom_top_menu", menu.toString()).apply();
                            buildTopMenu(menu);
                            showTopMenuV1();
                        } else {
                            appData.getPrefs().edit().remove("custom_top_menu").apply();
                        }
                        if (jSONObject.has("bottom_menu") && jSONObject.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject menu = jSONObject.getJSONObject("bottom_menu").getJSONObject("results");
                            // The bottom bar is rebuilt only when the menu differs from the stored
                            // copy.
                            if (!appData.getPrefs().getString("custom_bottom_menu", "").equals(menu.toString())) {
                                appData.getPrefs().edit().putString("custom_bottom_menu", menu.toString()).apply();
                                BottomMenuBuilder.build(context, (BottomNavigationView) findViewById(R.id.navigation_bottom), menu);
                            }
                        } else {
                            appData.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }
                        JSONArray sections = jSONObject.getJSONObject("main_page").getJSONArray("results");
                        // An empty page is neither saved nor rendered, so the next start asks the
                        // server again.
                        if (sections.length() == 0) {
                            AlertHelper.showMessage(context, "Tidak ada konten yang ditampilkan.", false);
                            return;
                        }
                        appData.saveMainPage(sections);
                        LinearLayout pages = (LinearLayout) findViewById(R.id.pages);
                        // Cleared first so that rendering does not add to sections already shown.
                        pages.removeAllViews();
                        renderPageSections(pages, sections);
                        return;
                    }
                    // A reply with success false shows the server's message.
                    AlertHelper.showMessage(context, jSONObject.getString("message"), true);
                } catch (JSONException e2) {
                    // A parse error shows its own message, or error_connecting when it has none.
                    AlertHelper.showMessage(context, e2.getMessage() != null ? e2.getMessage() : getString(R.string.error_connecting), false);
                }
            }
        });
    }

    /**
     * Loads the policy text for the drawer entry into a sheet with only a close button. A
     * connection error, a reply without privacy_policy, or unparsable JSON opens privacy_url from
     * config instead, with the path privacy-policy as default. A reply with success false only
     * dismisses the loading dialog.
     */
    private void loadPrivacyPolicy() {
        Map params = appData.buildRequestParams();
        apiClient = new ApiClient(this);
        final LoadingDialog alert = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
        params.put("requests[0]", "privacy_policy");
        alert.show();
        apiClient.request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String str) {
                alert.dismiss();
                appData.handleUrl(appData.getConfigValue("privacy_url", "privacy-policy").toString());
            }

            @Override
            public void onSuccess(String str) {
                alert.dismiss();
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    if (jSONObject.getBoolean("success")) {
                        if (jSONObject.has("privacy_policy")) {
                            showPrivacyPolicy(jSONObject.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            appData.handleUrl(appData.getConfigValue("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException e2) {
                    appData.handleUrl(appData.getConfigValue("privacy_url", "privacy-policy").toString());
                }
            }
        });
    }

    /**
     * Defaults of white background and black text are written into the section's config object.
     * The colors apply only in the light theme. The text is parsed as HTML and kept to one line so
     * it can scroll.
     */
    private View createTextMarquee(String text, JSONObject config) throws JSONException {
        if (!config.has("background_color")) {
            config.put("background_color", "#ffffff");
        }
        if (!config.has("text_color")) {
            config.put("text_color", "#000000");
        }
        View textMarqueeView = View.inflate(context, R.layout.home_text_marquee_content, null);
        final MaterialCardView materialCardView = (MaterialCardView) textMarqueeView.findViewById(R.id.materialCardView);
        final TextView marqueeText = (TextView) textMarqueeView.findViewById(R.id.text);
        if (!appData.isDarkTheme()) {
            materialCardView.setCardBackgroundColor(Color.parseColor(config.getString("background_color")));
            marqueeText.setTextColor(Color.parseColor(config.getString("text_color")));
        }
        marqueeText.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
        marqueeText.setSelected(true);
        marqueeText.setSingleLine();
        return textMarqueeView;
    }

    /**
     * more is [label, url]; an empty url gives a chip that does nothing. An empty title hides the
     * header row and divider, so no chip shows either. The adapter's "more" item opens
     * ActionMenuDialog with the whole list. A tile opens through MenuNavigator.openMenu.
     */
    private View createCategoryView(String title, JSONArray more, ArrayList<ProductInfo> items, int maxVisible, boolean maskIcon, boolean fromDefaultCategories) throws JSONException {
        View categoryView = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            ((RelativeLayout) categoryView.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            categoryView.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) categoryView.findViewById(R.id.title)).setText(title);
            if (more != null) {
                Chip moreChip = (Chip) categoryView.findViewById(R.id.more);
                moreChip.setText(more.getString(0));
                moreChip.setVisibility(View.VISIBLE);
                if (!more.getString(1).isEmpty()) {
                    moreChip.setOnClickListener(view -> openChipUrl(more, view));
                }
            }
        }
        RecyclerView recyclerView = (RecyclerView) categoryView.findViewById(R.id.recyclerView);
        // Tiles sit in a four-column grid.
        OptionListAdapter optionListAdapter = new OptionListAdapter(items, maxVisible, maskIcon, false);
        optionListAdapter.setOnItemActionListener(new OptionListAdapter.OnItemActionListener() {
            @Override
            public void onMoreClick(int position) {
                new ActionMenuDialog.Builder(HomeActivity.this, title, items, maskIcon).build().show();
            }
            @Override
            public void onItemClick(int position) {
                MenuNavigator.openMenu(HomeActivity.this, maskIcon, optionListAdapter.getItem(position));
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(optionListAdapter);
        return categoryView;
    }

    /**
     * Adds one category card. A data object supplies max_visible and circle_icon; otherwise max is
     * 0 and circle icons are on. Without a non-empty contents array, tiles come from
     * cachedProducts (name, icon as image, id, empty description) and more is ignored. The title
     * defaults to the category string.
     */
    private void addCategorySection(LinearLayout pages, JSONObject section) throws JSONException {
        ArrayList items;
        String title = section.has("title") ? section.getString("title") : getString(R.string.category);
        int max = 0;
        boolean showCircle = true;
        if (section.get("data") instanceof JSONObject) {
            JSONObject dataObject = section.getJSONObject("data");
            max = dataObject.getInt("max_visible");
            showCircle = dataObject.getBoolean("circle_icon");
        }
        JSONArray more = null;
        if (!section.has("contents") || section.getJSONArray("contents").length() <= 0) {
            items = new ArrayList();
            for (ProductInfo product : (ArrayList<ProductInfo>) cachedProducts) {
                ProductInfo info = new ProductInfo();
                info.setName(product.getName());
                info.setImage(product.getIcon());
                info.setId(product.getId());
                info.setDescription("");
                items.add(info);
            }
        } else {
            if (section.has("more")) {
                more = section.getJSONArray("more");
            }
            items = ProductInfo.fromJsonArray(section.getJSONArray("contents"));
        }
        pages.addView(createCategoryView(title, more, items, max, showCircle, false));
    }

    /**
     * Adds one card per default category, each with up to 32 visible tiles and masked icons. It
     * adds them only on the first call in an activity instance, after which categoriesLoaded stays
     * true.
     */
    private void addCategorySections(LinearLayout pages) throws JSONException {
        if (!categoriesLoaded) {
            JSONArray categories = appData.getDefaultCategories();
            for (int i2 = 0; i2 < categories.length(); i2++) {
                ArrayList items = ProductInfo.fromJsonArray(categories.getJSONObject(i2).getJSONArray("contents"));
                pages.addView(createCategoryView(categories.getJSONObject(i2).getString("title"), null, items, 32, true, true));
            }
        }
        categoriesLoaded = true;
    }

    /**
     * Missing config keys get defaults written into the section's config: left offset, no scaling,
     * no auto-play, hidden indicator, item 0, and 280 by 120 dp.
     */
    private View createBannerCarousel(ArrayList<BannerItem> banners, JSONObject jSONObject) throws JSONException {
        if (!jSONObject.has("offset_type")) {
            jSONObject.put("offset_type", "left");
        }
        if (!jSONObject.has("scale_on_scroll")) {
            jSONObject.put("scale_on_scroll", false);
        }
        if (!jSONObject.has("auto_play")) {
            jSONObject.put("auto_play", false);
        }
        if (!jSONObject.has("hide_indicator")) {
            jSONObject.put("hide_indicator", true);
        }
        if (!jSONObject.has("current_item")) {
            jSONObject.put("current_item", 0);
        }
        if (!jSONObject.has("width")) {
            jSONObject.put("width", 280);
        }
        if (!jSONObject.has("height")) {
            jSONObject.put("height", 120);
        }
        // Density is truncated to an int before scaling. With density 3, a 280 by 120 banner
        // becomes 840 by 360 px.
        int density = (int) context.getResources().getDisplayMetrics().density;
        int width = density * jSONObject.getInt("width");
        int height = density * jSONObject.getInt("height");
        boolean scaleToScroll = jSONObject.getBoolean("scale_on_scroll");
        View bannerCarouselView = View.inflate(context, R.layout.home_banner_content, null);
        CarouselView carouselView = (CarouselView) bannerCarouselView.findViewById(R.id.carouselView);
        // START is used only for a left offset without scaling; every other case centers.
        CarouselOffset offset = scaleToScroll || !jSONObject.getString("offset_type").equals("left") ? CarouselOffset.CENTER : CarouselOffset.START;
        // A banner wider than contentWidth is scaled down, keeping its ratio rounded to two
        // decimals. For 840 by 360 and a contentWidth of 600, the ratio 2.33 gives 600 by 257.
        if (width > contentWidth) {
            double ratio = new BigDecimal(String.valueOf((double) (float) width / (float) height)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            width = (int) contentWidth;
            height = (int) (contentWidth / ratio);
        }
        final int layoutWidth = width;
        final int layoutHeight = height;
        // The size passed is the banner count, capped at 5.
        carouselView.setSize(banners.size() <= 5 ? banners.size() : 5);
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carouselView.setCarouselOffset(offset);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(jSONObject.getBoolean("auto_play"));
        carouselView.hideIndicator(jSONObject.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleToScroll);
        carouselView.setCarouselViewListener((v, position) -> bindBannerItem(layoutWidth, layoutHeight, scaleToScroll, offset, banners, v, position));
        carouselView.show();
        // current_item is 1-based: 3 selects index 2, and 0 or less selects 0.
        carouselView.setCurrentItem(jSONObject.getInt("current_item") > 0 ? jSONObject.getInt("current_item") - 1 : 0);
        return bannerCarouselView;
    }

    /**
     * Binds one carousel page: its card size, side margins, image and click.
     */
    private void bindBannerItem(int layoutWidth, int layoutHeight, boolean scaleToScroll, CarouselOffset offset, ArrayList<BannerItem> banners, View v, int position) {
        MaterialCardView bannerCardView = (MaterialCardView) v.findViewById(R.id.materialCardView);
        ImageView bannerImageView = (ImageView) v.findViewById(R.id.imageView);
        LinearLayout.LayoutParams bannerCardViewLayoutParams = (LinearLayout.LayoutParams) bannerCardView.getLayoutParams();
        bannerCardViewLayoutParams.width = layoutWidth;
        bannerCardViewLayoutParams.height = layoutHeight;
        // Pages that scale on scroll get no side margins.
        if (scaleToScroll) {
            bannerCardViewLayoutParams.leftMargin = 0;
            bannerCardViewLayoutParams.rightMargin = 0;
        } else if (offset == CarouselOffset.START) {
            // From the layout's own start and end margins, so a rebound or recycled item is set anew.
            bannerCardViewLayoutParams.leftMargin = bannerCardViewLayoutParams.getMarginStart() * (position == 0 ? 2 : 1);
            bannerCardViewLayoutParams.rightMargin = bannerCardViewLayoutParams.getMarginEnd() * (position == banners.size() - 1 ? 2 : 1);
        }
        // A failed image load shows image_broken.
        RequestCreator picasso = Picasso.get().load(appData.ensureAbsoluteUrl(banners.get(position).getImage()));
        picasso.error(R.drawable.image_broken);
        picasso.into(bannerImageView);
        // A banner with an empty url gets no click listener.
        if (!banners.get(position).getUrl().isEmpty()) {
            bannerCardView.setOnClickListener(view -> openBannerUrl(banners, position, view));
        }
    }

    private void openBannerUrl(ArrayList<BannerItem> banners, int position, View view) {
        appData.handleUrl(banners.get(position).getUrl());
    }

    /**
     * Builds a scrolling row of up to maxRows products with a shimmer placeholder, then fetches
     * them by id. Two layout listeners measure listWidth from the shimmer and gridWidth from the
     * frame layout. The first section to lay out fills these shared fields, and later sections
     * reuse them. The adapter gets gridWidth in grid layout with images shown, and listWidth
     * otherwise.
     */
    private View createHorizontalProductView(String title, List<Integer> productIds) {
        final View productView = View.inflate(context, R.layout.home_product_content_horizontal, null);
        ((TextView) productView.findViewById(R.id.title)).setText(title);
        RecyclerView recyclerView = (RecyclerView) productView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = (ShimmerFrameLayout) productView.findViewById(R.id.shimmer);
        final FrameLayout frameLayout1 = (FrameLayout) productView.findViewById(R.id.frameLayout);
        final ProductHorizontalAdapter productHorizontalAdapter = new ProductHorizontalAdapter(this);
        productHorizontalAdapter.setCount(productIds.size());
        productHorizontalAdapter.setMaxVisible(maxRows);
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // First measurement: wait for a non-zero width, store it, then stop listening.
                if (listWidth == 0) {
                    if (shimmer.getWidth() == 0) {
                        return;
                    }
                    listWidth = shimmer.getWidth();
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (layoutMode.equals("grid") && imagesShown) {
                        return;
                    }
                    productHorizontalAdapter.setItemLayoutWidth(listWidth);
                    if (productHorizontalAdapter.getItemCount() == 0) {
                        return;
                    }
                } else {
                    // The width is already known from an earlier section, so stop listening and
                    // apply it.
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (layoutMode.equals("grid") && imagesShown) {
                        return;
                    }
                    productHorizontalAdapter.setItemLayoutWidth(listWidth);
                    if (productHorizontalAdapter.getItemCount() == 0) {
                        return;
                    }
                }
                // Redraws only when the adapter already holds items.
                productHorizontalAdapter.notifyDataSetChanged();
            }
        });
        frameLayout1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gridWidth == 0) {
                    if (frameLayout1.getWidth() == 0) {
                        return;
                    }
                    gridWidth = frameLayout1.getWidth();
                    frameLayout1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!layoutMode.equals("grid") || !imagesShown) {
                        return;
                    }
                    productHorizontalAdapter.setItemLayoutWidth(gridWidth);
                    if (productHorizontalAdapter.getItemCount() == 0) {
                        return;
                    }
                } else {
                    frameLayout1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!layoutMode.equals("grid") || !imagesShown) {
                        return;
                    }
                    productHorizontalAdapter.setItemLayoutWidth(gridWidth);
                    if (productHorizontalAdapter.getItemCount() == 0) {
                        return;
                    }
                }
                productHorizontalAdapter.notifyDataSetChanged();
            }
        });
        productHorizontalAdapter.setOnMoreClickListener(new ProductHorizontalAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                // The full id list is passed as List.toString, for example [5, 7, 9].
                intent.putExtra("product", productIds.toString());
                startActivity(intent);
            }
            
            @Override
            public void onItemClick(int position) {
                // Opens checkout for the tapped voucher with no preset phone or customer id.
                OrderFlow purchaseFlow = new OrderFlow(HomeActivity.this);
                purchaseFlow.setVoucher(productHorizontalAdapter.getItem(position));
                purchaseFlow.setPhone(null);
                purchaseFlow.setCustomerId(null);
                purchaseFlow.setCheckoutListener(new OrderFlow.CheckoutListener() {

                    // Writes the picked number into the field.
                    private void fillPickedValue(TextInputEditText field, String phoneNumber, String name, String photoUrl) {
                        setTextAndCursor(field, phoneNumber);
                    }

                    private void fillClearedValue(TextInputEditText field, String phoneNumber, String name, String photoUrl) {
                        setTextAndCursor(field, phoneNumber);
                    }

                    // A finished order opens its transaction details and closes the home screen.
                    @Override
                    public void onOrderCompleted(int transactionId, String transactionData) {
                        Intent transactionDetails = new Intent(context, TransactionDetailsActivity.class);
                        transactionDetails.putExtra("id", transactionId);
                        if (transactionData != null) {
                            transactionDetails.putExtra("data", transactionData);
                        }
                        startActivity(transactionDetails);
                        finish();
                    }
                    @Override
                    public void onPickContact(TextInputEditText v) {
                        showContactPicker(v, (phoneNumber, name, photoUrl) -> fillPickedValue(v, phoneNumber, name, photoUrl));
                    }
                    @Override
                    public void onClearField(TextInputEditText v) {
                        showContactPicker(v, (phoneNumber, name, photoUrl) -> fillClearedValue(v, phoneNumber, name, photoUrl));
                    }
                    @Override
                    public void onError(String error) {
                        AlertHelper.showMessage(context, error, false);
                    }
                });
                purchaseFlow.showOrderFlow();
            }
        });
        recyclerView.setAdapter(productHorizontalAdapter);
        if (showImageToggle) {
            productView.findViewById(R.id.showHideImage).setOnClickListener((v) -> toggleImages(productHorizontalAdapter, v));
        } else {
            productView.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        // Ids are joined with a leading comma and capped at maxRows, so [5, 7, 9] gives ,5,7,9.
        StringBuilder requestedIds = new StringBuilder();
        for (int i2 = 0; i2 < productIds.size(); i2++) {
            if (i2 < maxRows) {
                requestedIds.append(",");
                requestedIds.append(productIds.get(i2));
            }
        }
        Map params = appData.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", requestedIds.toString());
        apiClient.request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            // Swaps the shimmer for the list, adds each voucher to the adapter, and stores any
            // descriptions keyed by the id as a string. A reply without both success flags hides
            // the whole section.
            private void renderVouchers(RecyclerView recyclerView, ShimmerFrameLayout shimmer, String str, ProductHorizontalAdapter productHorizontalAdapter, final View productView) {
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject response = new JSONObject(str);
                    if (response.getBoolean("success") && response.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray results = response.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map desc = new HashMap();
                        for (int i2 = 0; i2 < results.length(); i2++) {
                            JSONObject voucher = results.getJSONObject(i2);
                            if (voucher.has("description")) {
                                desc.put(voucher.getInt("id") + "", voucher.getString("description"));
                            }
                            productHorizontalAdapter.addItem(PpobProduct.fromJson(context, voucher));
                        }
                        if (desc.size() > 0) {
                            appData.saveVoucherDescriptions(desc);
                        }
                    } else {
                        productView.setVisibility(View.GONE);
                    }
                } catch (JSONException e2) {
                    productView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String str) {
                // A failed request hides the section.
                shimmer.stopShimmer();
                productView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String str) {
                // Rendering runs 400 ms after the reply arrives.
                new Handler().postDelayed(() -> renderVouchers(recyclerView, shimmer, str, productHorizontalAdapter, productView), 400);
            }
        });
        return productView;
    }

    /**
     * Works only once both widths are measured. It flips the stored image flag and resizes items:
     * hidden images use listWidth, and shown images use gridWidth in grid layout and listWidth
     * otherwise.
     */
    private void toggleImages(ProductHorizontalAdapter adapter, View v) {
        if (gridWidth != 0 && listWidth != 0) {
            if (appData.isProductImageShown()) {
                appData.setShowProductImage(false);
                adapter.setItemLayoutWidth(listWidth);
                adapter.setShowImages(false);
                ToastHelper.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
            } else {
                appData.setShowProductImage(true);
                adapter.setItemLayoutWidth(appData.getProductLayout().equals("grid") ? gridWidth : listWidth);
                adapter.setShowImages(true);
                ToastHelper.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
            }
        }
    }

    /**
     * Builds a vertical product section whose layout manager comes from appData for the current
     * image flag. It fetches the first maxRows ids as createHorizontalProductView does. With more
     * ids than maxRows, such as 12 against 10, a view-more button opens the full list.
     */
    private View createProductView(String title, List<Integer> productIds) {
        final View productView = View.inflate(context, R.layout.home_product_content, null);
        ((TextView) productView.findViewById(R.id.title)).setText(title);
        RecyclerView recyclerView = (RecyclerView) productView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(appData.createProductLayoutManager(appData.isProductImageShown()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = (ShimmerFrameLayout) productView.findViewById(R.id.shimmer);
        final ProductGridAdapter productGridAdapter = new ProductGridAdapter(this);
        productGridAdapter.setOnProductClickListener(new ProductGridAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(int position) {
                OrderFlow purchaseFlow = new OrderFlow(HomeActivity.this);
                purchaseFlow.setVoucher(productGridAdapter.getItem(position));
                purchaseFlow.setPhone(null);
                purchaseFlow.setCustomerId(null);
                purchaseFlow.setCheckoutListener(new OrderFlow.CheckoutListener() {

                    private void fillPickedValue(TextInputEditText field, String phoneNumber, String name, String photoUrl) {
                        setTextAndCursor(field, phoneNumber);
                    }


                    private void fillClearedValue(TextInputEditText field, String phoneNumber, String name, String photoUrl) {
                        setTextAndCursor(field, phoneNumber);
                    }

                    @Override
                    public void onOrderCompleted(int transactionId, String transactionData) {
                        Intent transactionDetails = new Intent(context, TransactionDetailsActivity.class);
                        transactionDetails.putExtra("id", transactionId);
                        if (transactionData != null) {
                            transactionDetails.putExtra("data", transactionData);
                        }
                        startActivity(transactionDetails);
                        finish();
                    }
                    @Override
                    public void onPickContact(TextInputEditText v) {
                        showContactPicker(v, (phoneNumber, name, photoUrl) -> fillPickedValue(v, phoneNumber, name, photoUrl));
                    }
                    @Override
                    public void onClearField(TextInputEditText v) {
                        showContactPicker(v, (phoneNumber, name, photoUrl) -> fillClearedValue(v, phoneNumber, name, photoUrl));
                    }
                    @Override
                    public void onError(String error) {
                        AlertHelper.showMessage(context, error, false);
                    }
                });
                purchaseFlow.showOrderFlow();
            }
        });
        recyclerView.setAdapter(productGridAdapter);
        if (showImageToggle) {
            productView.findViewById(R.id.showHideImage).setOnClickListener((v) -> {
                toggleImagesGrid(recyclerView, productGridAdapter, v);
            });
        } else {
            productView.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        StringBuilder requestedIds = new StringBuilder();
        for (int i2 = 0; i2 < productIds.size(); i2++) {
            if (i2 < maxRows) {
                requestedIds.append(",");
                requestedIds.append(productIds.get(i2));
            }
        }
        if (productIds.size() > maxRows) {
            MaterialButton viewMore = (MaterialButton) productView.findViewById(R.id.viewMore);
            // {NAME} in the view_more string becomes the lowercased title.
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(view -> openProductList(title, productIds, view));
        }
        Map params = appData.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", requestedIds.toString());
        apiClient.request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String str) {
                shimmer.stopShimmer();
                productView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String str) {
                // Same parsing as the horizontal section, without the delay.
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject response = new JSONObject(str);
                    if (response.getBoolean("success") && response.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray results = response.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map desc = new HashMap();
                        for (int i2 = 0; i2 < results.length(); i2++) {
                            JSONObject voucher = results.getJSONObject(i2);
                            if (voucher.has("description")) {
                                desc.put(voucher.getInt("id") + "", voucher.getString("description"));
                            }
                            PpobProduct product = PpobProduct.fromJson(context, voucher);
                            productGridAdapter.addItem(product);
                        }
                        if (desc.size() > 0) {
                            appData.saveVoucherDescriptions(desc);
                        }
                    } else {
                        productView.setVisibility(View.GONE);
                    }
                } catch (JSONException e2) {
                    productView.setVisibility(View.GONE);
                }
            }
        });
        return productView;
    }

    /**
     * Flips the stored flag and swaps in a layout manager for the new state, without the width
     * checks that toggleImages makes.
     */
    private void toggleImagesGrid(RecyclerView recyclerView, ProductGridAdapter adapter, View v) {
        if (appData.isProductImageShown()) {
            appData.setShowProductImage(false);
            recyclerView.setLayoutManager(appData.createProductLayoutManager(false));
            adapter.setShowImages(false);
            ToastHelper.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        } else {
            appData.setShowProductImage(true);
            recyclerView.setLayoutManager(appData.createProductLayoutManager(true));
            adapter.setShowImages(true);
            ToastHelper.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }
    }

    /**
     * Passes the title and full id list, as the horizontal section's more click does.
     */
    private void openProductList(String title, List<Integer> productIds, View view) {
        Intent intent = new Intent(context, ProductChoicesActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("product", productIds.toString());
        startActivity(intent);
    }

    /**
     * Embeds the section's URL in a web view. An HTTP error or a load error hides the whole
     * section, and the progress bar hides when a page finishes.
     */
    private View createWebView(final String url2) {
        final View webSectionView = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = (WebView) webSectionView.findViewById(R.id.webView);
        final ProgressBar progressBar = (ProgressBar) webSectionView.findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                webSectionView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler httpAuthHandler, String host, String realm) {
                // Credentials from appData are sent only when the challenging host matches the
                // section URL's host, ignoring case; other hosts get the default handling.
                String webHost = Uri.parse(appData.ensureAbsoluteUrl(url2)).getHost();
                if (webHost != null && webHost.equalsIgnoreCase(host)) {
                    httpAuthHandler.proceed(appData.getUsername(), appData.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(view, httpAuthHandler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String str) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                webSectionView.setVisibility(View.GONE);
            }

            // Only the section's own URL loads inside the view. Case is ignored and a trailing
            // slash is added to both sides for the comparison, so ".../page" matches ".../page/".
            // Every other link goes to handleUrl as the page gave it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String str) {
                String targetUrl2 = appData.ensureAbsoluteUrl(url2).toLowerCase();
                if (!targetUrl2.endsWith("/")) {
                    targetUrl2 = targetUrl2 + "/";
                }
                if ((str.endsWith("/") ? str : str + "/").toLowerCase().equals(targetUrl2)) {
                    return false;
                }
                appData.handleUrl(str);
                return true;
            }
        });
        appData.configureWebView(this, webView);
        webView.loadUrl(appData.ensureAbsoluteUrl(url2));
        return webSectionView;
    }

    /**
     * Waits one second, then restarts.
     */
    private void refreshHome(final SwipeRefreshLayout layout) {
        final Handler handler = new Handler();
        handler.postDelayed(() -> restartActivity(layout), 1000);
    }

    private void restartActivity(final SwipeRefreshLayout layout) {
        // Stops the spinner before restarting with the same intent.
        layout.setRefreshing(false);
        startActivity(getIntent().putExtra("animation", "none"));
        finish();
    }

    /**
     * These click handlers read their url only when clicked; a missing key is just logged.
     */
    private void openChipUrl(JSONArray more, View view) {
        try {
            appData.handleUrl(more.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openButtonUrl(JSONObject jSONObject, View view) {
        try {
            appData.handleUrl(jSONObject.getJSONObject("button").getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openHeadlineButtonUrl(JSONObject jSONObject, View view2) {
        try {
            appData.handleUrl(jSONObject.getJSONObject("button").getString("url"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    private void openRightImageUrl(JSONObject jSONObject, View view) {
        try {
            appData.handleUrl(jSONObject.getJSONObject("right_img_btn").getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Indexes 0 and 1 match the two headline entries set up in buildTopMenuV2.
     */
    private void openHeadlineMenu1Url(JSONArray jSONArray, View view) {
        try {
            appData.handleUrl(jSONArray.getJSONObject(0).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openHeadlineMenu2Url(JSONArray jSONArray, View view) {
        try {
            appData.handleUrl(jSONArray.getJSONObject(1).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the url in a WebDialog through showHelp.
     */
    private void showPopupWebview(String url2) {
        new WebDialog(this).showHelp(url2);
    }
}
