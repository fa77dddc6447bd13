package util;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.pasarkuota.apk.R;

import app.config.AppDataStore;
import app.config.ProductInfo;

/**
 * Opens what a menu entry points at: a bottom-menu item, or a menu or category tile.
 */
public final class MenuNavigator {
    private MenuNavigator() {
    }

    /**
     * A bottom or top navigation item: one BottomMenuBuilder made opens its entry's URL (the item's Intent
     * data); the layouts' own items open the balance history, the notifications or the home page ("/").
     * No transition animation.
     */
    public static void navigate(Activity activity, MenuItem item) {
        Intent target = item.getIntent();
        int id = item.getItemId();
        // Intent data always wins over the id, so a built item opens its own URL whatever its id.
        // Both saldo ids share one page, and any other id falls back to "/".
        String url = target != null && target.getData() != null ? target.getDataString()
                : id == R.id.navb_saldo || id == R.id.navt_saldo ? "/akun/riwayat-saldo"
                : id == R.id.navt_notifikasi ? "/akun/notifikasi" : "/";
        AppDataStore.getInstance(activity).handleUrl(url);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * A tile: its link, or without one the order page of the product of its id, headed by the tile's
     * title, icon (in a circle with circleIcon) and background colour.
     */
    public static void openMenu(Activity activity, boolean circleIcon, ProductInfo item) {
        AppDataStore store = AppDataStore.getInstance(activity);
        // An empty link marks the tile as a product. getUrl must not return null, or this throws.
        if (!item.getUrl().isEmpty()) {
            store.handleUrl(item.getUrl());
            return;
        }
        activity.startActivity(store.createOrderIntent().putExtra("product_id", item.getId())
                .putExtra("attr_title", item.getName()).putExtra("attr_icon", item.getIcon())
                .putExtra("attr_background_color", item.getBackgroundColor()).putExtra("attr_circle_icon", circleIcon));
    }
}
