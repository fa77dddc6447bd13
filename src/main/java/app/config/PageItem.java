package app.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a page from the server (a menu page, the contacts, the blog, the notifications): icon,
 * label, summary and the link a tap opens.
 */
public class PageItem {
    private String icon;
    private String label;
    private String summary;
    private String url;

    /**
     * Reads {icon, label, summary, url}; the icon is made absolute, or null when there is none (Picasso
     * refuses an empty one).
     */
    public static PageItem fromJson(Context context, JSONObject json) throws JSONException {
        PageItem item = new PageItem();
        // optString yields "" for a missing icon, so the empty check covers both absent and blank
        // icons.
        String icon = json.optString("icon");
        item.icon = icon.isEmpty() ? null : AppDataStore.getInstance(context).ensureAbsoluteUrl(icon);
        // Only label is required; a missing summary or url becomes "".
        item.label = json.getString("label");
        item.summary = json.optString("summary");
        item.url = json.optString("url");
        return item;
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }
}
