package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pasarkuota.apk.R;

import app.config.AppDataStore;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens: the app font on every view, the context and the shared AppDataStore.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;
    // One AppDataStore, under each name the screens use for it.
    protected AppDataStore appData;
    protected AppDataStore app;
    protected AppDataStore dataStore;
    protected AppDataStore session;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appData = app = dataStore = session = AppDataStore.getInstance(this);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());
    }

    protected void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected Typeface getAppFont() {
        return Typeface.createFromAsset(getAssets(), getString(R.string.font));
    }

    /**
     * Menus are not inflated through ViewPump, so their titles get the app font here.
     */
    protected void styleMenuItem(MenuItem item) {
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new CalligraphyTypefaceSpan(getAppFont()), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }
}
