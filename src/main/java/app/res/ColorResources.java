package app.res;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Colour resources as state lists, on every API level.
 */
public class ColorResources {
    public static ColorStateList getColorStateList(Context context, int colorRes) {
        // Goes through AppCompat so colour selectors resolve the same on old API levels.
        return AppCompatResources.getColorStateList(context, colorRes);
    }
}
