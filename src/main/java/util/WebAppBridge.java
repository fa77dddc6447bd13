package util;

import android.app.Activity;

/**
 * The JavaScript interface ("w38s") that the app adds to its WebViews. Pages reach the methods
 * that screens add in subclasses, such as WebViewActivity's contact and barcode pickers.
 */
public class WebAppBridge {
    /**
     * The activity is not kept, and this class adds no page-callable methods itself.
     */
    public WebAppBridge(Activity activity) {
    }
}
