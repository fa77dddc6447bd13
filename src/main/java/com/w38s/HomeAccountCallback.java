/*
 * Applies the reply to the home screen's startup request. HomeActivity builds it in onCreate with
 * its toolbar and both navigation bars and hands it to ApiClient, and the reply arrives after the
 * screen was already drawn from prefs. When the reply's success flag is true, it stores config,
 * account fields and menu JSON in prefs and pushes them into HomeActivity's drawer header,
 * notification badge, balance item and top, bottom and drawer menus. It then shows either the
 * privacy sheet or an in-app review prompt.
 */
package com.w38s;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pasarkuota.apk.R;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.BottomMenuBuilder;

class HomeAccountCallback implements ApiClient.ApiCallback {
    final HomeActivity homeActivity;
    final Toolbar toolbar;
    final BottomNavigationView topNav;
    final BottomNavigationView bottomNav;

    HomeAccountCallback(HomeActivity activity, Toolbar toolbar, BottomNavigationView topNav, BottomNavigationView bottomNav) {
        this.homeActivity = activity;
        this.toolbar = toolbar;
        this.topNav = topNav;
        this.bottomNav = bottomNav;
    }

    /**
     * Failures are dropped, so the header, balance and menus keep the values HomeActivity read
     * from prefs.
     */
    @Override
    public void onError(String str) {
    }

    private static void ignoreResult(Void result) {
    }

    /**
     * Runs only after requestReviewFlow succeeds, because launchReviewFlow needs the ReviewInfo
     * that call returns. The flow's outcome goes to ignoreResult and is discarded.
     */
    private void launchReview(ReviewManager manager, ReviewInfo info) {
        manager.launchReviewFlow(this.homeActivity, info).addOnSuccessListener(result -> ignoreResult(result));
    }

    @Override
    public void onSuccess(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            // A reply with success false changes nothing on screen or in prefs.
            if (jSONObject.getBoolean("success")) {
                // Config is saved before anything else, so it is stored even if a later
                // getJSONObject throws.
                this.homeActivity.appData.saveConfig(jSONObject);
                JSONObject account = jSONObject.getJSONObject("account").getJSONObject("results");
                this.homeActivity.headerName.setText(account.getString("name"));
                this.homeActivity.headerEmail.setText(account.getString("phone"));
                if (jSONObject.has("unread_notification_count")) {
                    int unreadCount = jSONObject.getJSONObject("unread_notification_count").getInt("result");
                    // A count of zero leaves any existing badge as it is. With at most three
                    // characters, BadgeDrawable shortens larger counts; 1500 shows as 99+.
                    if (unreadCount != 0) {
                        BadgeDrawable badge = this.topNav.getOrCreateBadge(R.id.navt_notifikasi);
                        badge.setMaxCharacterCount(3);
                        badge.setNumber(unreadCount);
                    }
                }
                // V2 is handled before V1 because showTopMenuV1 does nothing while the V2 layout
                // is visible, so V2 wins when both succeed. A missing or failed menu removes its
                // cached JSON, so the next onCreate falls back to the default layout.
                if (jSONObject.has("top_menu_v2") && jSONObject.getJSONObject("top_menu_v2").getBoolean("success")) {
                    JSONObject menu = jSONObject.getJSONObject("top_menu_v2").getJSONObject("results");
                    this.homeActivity.appData.getPrefs().edit().putString("custom_top_menu_v2", menu.toString()).apply();
                    this.homeActivity.buildTopMenuV2(menu);
                    this.homeActivity.showTopMenuV2();
                } else {
                    this.homeActivity.appData.getPrefs().edit().remove("custom_top_menu_v2").apply();
                }
                if (jSONObject.has("top_menu") && jSONObject.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject menu = jSONObject.getJSONObject("top_menu").getJSONObject("results");
                    this.homeActivity.appData.getPrefs().edit().putString("custom_top_menu", menu.toString()).apply();
                    this.homeActivity.buildTopMenu(menu);
                    this.homeActivity.showTopMenuV1();
                } else {
                    this.homeActivity.appData.getPrefs().edit().remove("custom_top_menu").apply();
                }
                if (jSONObject.has("bottom_menu") && jSONObject.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject menu = jSONObject.getJSONObject("bottom_menu").getJSONObject("results");
                    // The bottom menu is rebuilt only when its JSON string differs from the stored
                    // copy, which onCreate has already applied.
                    if (!this.homeActivity.appData.getPrefs().getString("custom_bottom_menu", "").equals(menu.toString())) {
                        this.homeActivity.appData.getPrefs().edit().putString("custom_bottom_menu", menu.toString()).apply();
                        BottomMenuBuilder.build(this.homeActivity.context, this.bottomNav, menu);
                    }
                } else {
                    this.homeActivity.appData.getPrefs().edit().remove("custom_bottom_menu").apply();
                }
                // popup is used only when its value is a JSON object.
                if (jSONObject.has("popup") && (jSONObject.get("popup") instanceof JSONObject) && jSONObject.getJSONObject("popup").getBoolean("success")) {
                    this.homeActivity.showPopup(jSONObject.getJSONObject("popup").getJSONObject("results"));
                }
                // Stored for the next onCreate, which fills the balance item and drawer header
                // from these keys before any reply arrives.
                this.homeActivity.appData.getPrefs().edit().putString("balance_str", account.getString("balance_str")).putString("user_name", account.getString("name")).putString("user_email", account.getString("email")).putString("user_phone", account.getString("phone")).apply();
                MenuItem balanceItem = this.homeActivity.topMenu.findItem(R.id.navt_saldo);
                balanceItem.setTitle(account.getString("balance_str"));
                this.homeActivity.styleMenuItem(balanceItem);
                if (jSONObject.has("navigation_menu") && jSONObject.getJSONObject("navigation_menu").getBoolean("success")) {
                    if (jSONObject.getJSONObject("navigation_menu").has("override")) {
                        jSONObject.getJSONObject("navigation_menu").getBoolean("override");
                    }
                    this.homeActivity.buildNavigationMenu(jSONObject.getJSONObject("navigation_menu").getJSONArray("results"));
                }
                // payments is required. If it is absent, JSONException is thrown and caught below,
                // and the privacy and review steps are skipped.
                this.homeActivity.appData.savePayments(jSONObject.getJSONObject("payments").getJSONArray("results"));
                if (jSONObject.has("payment_group")) {
                    this.homeActivity.appData.savePaymentGroup(jSONObject.getJSONObject("payment_group").getJSONObject("results"));
                }
                // The review prompt is requested only when no privacy sheet is shown and the
                // balance is above zero.
                if (jSONObject.has("privacy_policy")) {
                    this.homeActivity.showPrivacyPolicy(jSONObject.getJSONObject("privacy_policy").getString("content"), true);
                } else if (account.getLong("balance") > 0) {
                    final ReviewManager manager = ReviewManagerFactory.create(this.homeActivity);
                    manager.requestReviewFlow().addOnSuccessListener(info -> launchReview(manager, info));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
