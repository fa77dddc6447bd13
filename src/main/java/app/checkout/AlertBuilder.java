package app.checkout;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's alert dialog builder.
 */
public class AlertBuilder extends MaterialAlertDialogBuilder {
    public AlertBuilder(Context context) {
        super(context);
    }

    public AlertBuilder setTitleRes(int titleId) {
        // Returns AlertBuilder, so a chain can start from the subclass type.
        setTitle(titleId);
        return this;
    }
}
