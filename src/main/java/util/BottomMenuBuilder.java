package util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pasarkuota.apk.R;
import com.w38s.WebViewActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppDataStore;

/**
 * The server's bottom menu (results {menu: [{title, icon, url}]}) on a BottomNavigationView, and the
 * icons of server menu entries.
 */
public class BottomMenuBuilder {
    private final Context context;

    public BottomMenuBuilder(Context context) {
        this.context = context;
    }

    /** The drawable "ic_menu_" + the name or label (lower case, other characters as "_"), else ic_menu_default. */
    public Drawable getIcon(String name) {
        // Runs of other characters become one "_": "Top Up!" gives ic_menu_top_up_.
        String key = "ic_menu_" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        // 0 when no drawable has that name, which selects the default icon.
        int id = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
        return ContextCompat.getDrawable(context, id != 0 ? id : R.drawable.ic_menu_default);
    }

    /**
     * Replaces the items with the entries, in their order (at most the view's maximum). Each keeps its
     * URL as its Intent data, and a tap reaches the screen's menuClickListener(MenuItem), as the layout's
     * items do (android:onClick). The entry of the home page ("/") gets the id navb_home, the one of the
     * balance history navb_saldo.
     */
    public static void build(Context context, BottomNavigationView view, JSONObject results) throws JSONException {
        JSONArray entries = results.getJSONArray("menu");
        BottomMenuBuilder icons = new BottomMenuBuilder(context);
        Menu menu = view.getMenu();
        // The screen's checked item (its own id) stays checked when the new menu has it.
        int checked = view.getSelectedItemId();
        // Also removes the items the layout declared.
        menu.clear();
        // Entries beyond the view's maximum are dropped.
        for (int i = 0; i < entries.length() && i < view.getMaxItemCount(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Made absolute first, so a relative url still gives a path; an empty or missing path
            // counts as home.
            String path = Uri.parse(AppDataStore.getInstance(context).ensureAbsoluteUrl(entry.getString("url"))).getPath();
            int id = path == null || path.isEmpty() || path.equals("/") ? R.id.navb_home
                    : path.startsWith("/akun/riwayat-saldo") ? R.id.navb_saldo : View.generateViewId();
            MenuItem item = menu.add(Menu.NONE, id, i, entry.getString("title"));
            item.setIcon(icons.getIcon(entry.getString("icon")));
            // The item keeps the url as the server gave it, not the absolute one.
            item.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getString("url"))));
            item.setOnMenuItemClickListener(clicked -> {
                try {
                    // Found by reflection on each tap: the context needs a public
                    // menuClickListener(MenuItem), else the tap throws IllegalStateException.
                    context.getClass().getMethod("menuClickListener", MenuItem.class).invoke(context, clicked);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("menuClickListener of " + context.getClass().getName(), e);
                }
                return true;
            });
        }
        // findItem gives null when no new item has the old id.
        if (menu.findItem(checked) != null) {
            menu.findItem(checked).setChecked(true);
        }
    }

    /**
     * The index of the entry that opens this screen (activity class name) at this URL: an entry of a
     * native screen matches by its class, a web page (WebViewActivity) by its URL; -1 for none.
     */
    public static int findItemIndex(Context context, String className, String url, JSONArray menu) throws JSONException {
        AppDataStore store = AppDataStore.getInstance(context);
        for (int i = 0; i < menu.length(); i++) {
            String entryUrl = store.ensureAbsoluteUrl(menu.getJSONObject(i).getString("url"));
            String path = Uri.parse(entryUrl).getPath();
            // Only the path passed here is lower-cased; the url itself is unchanged.
            Intent intent = store.resolveIntent(entryUrl, path == null ? null : path.toLowerCase(Locale.ROOT));
            String target = intent == null || intent.getComponent() == null ? WebViewActivity.class.getName()
                    : intent.getComponent().getClassName();
            // When resolveIntent gives an Intent, the class alone decides; only with none (a web
            // page) must the URLs match too.
            if (target.equals(className) && (intent != null || sameUrl(entryUrl, url))) {
                return i;
            }
        }
        return -1;
    }

    /** Equal but for case and a trailing slash. */
    private static boolean sameUrl(String a, String b) {
        // Example: "/Akun/Saldo/" equals "/akun/saldo"; case is ignored over the whole URL, path
        // included.
        return a.replaceAll("/+$", "").equalsIgnoreCase(b.replaceAll("/+$", ""));
    }
}
