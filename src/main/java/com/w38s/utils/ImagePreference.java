package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.pasarkuota.apk.R;

/**
 * A preference row that shows an image (the print logo) beside its title and summary.
 */
public class ImagePreference extends Preference {
    private Bitmap image;

    public ImagePreference(Context context) {
        super(context);
        // The widget layout holds the ImageView R.id.image that onBindViewHolder fills.
        setWidgetLayoutResource(R.layout.preference_image);
    }

    public Bitmap getImage() {
        return image;
    }

    /** refresh: redraw the row now (false while the screen is being built). */
    public void setImage(Bitmap image, boolean refresh) {
        this.image = image;
        // notifyChanged makes the list bind the row again, which shows the new image.
        if (refresh) notifyChanged();
    }

    public void setSummaryText(CharSequence summary, boolean refresh) {
        setSummary(summary);
        if (refresh) notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView view = (ImageView) holder.findViewById(R.id.image);
        view.setImageBitmap(image);
        // With no image the view is hidden rather than left empty.
        view.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }
}
