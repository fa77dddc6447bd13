package app.checkout;

import android.app.Activity;
import android.content.Context;

/**
 * Shows a message with an OK button.
 */
public class AlertHelper {
    /**
     * With finish set, closing the message also closes the screen it was shown on: callers set it
     * when the screen's own data could not be loaded.
     */
    public static void showMessage(Context context, String message, boolean finish) {
        AlertBuilder builder = new AlertBuilder(context);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, null);
        // Only an Activity can be finished. With any other context the message just closes.
        if (finish && context instanceof Activity) {
            // Dismissal covers the OK button, back and a tap outside.
            builder.setOnDismissListener(dialog -> ((Activity) context).finish());
        }
        builder.show();
    }
}
