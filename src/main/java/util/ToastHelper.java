package util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

import com.pasarkuota.apk.R;

/**
 * Toasts in the app's four looks: the message on a rounded badge coloured by its type.
 */
public class ToastHelper {
    public static final int DEFAULT = 0;
    public static final int INFO = 1;
    public static final int SUCCESS = 2;
    public static final int ERROR = 3;

    /**
     * Indexed by the type constants, so this order must match DEFAULT..ERROR. A type outside 0 to
     * 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] COLORS = {R.color.toast_default, R.color.toast_info, R.color.toast_success, R.color.toast_error};

    public static Toast make(Context context, String message, int duration, int type) {
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(context.getResources().getColor(R.color.white));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.toast_padding);
        view.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // The padding doubles as the corner radius, so the rounding follows the toast_padding
        // dimension.
        background.setCornerRadius(padding);
        background.setColor(context.getResources().getColor(COLORS[type]));
        view.setBackground(background);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
