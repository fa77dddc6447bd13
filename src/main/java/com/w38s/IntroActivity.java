/*
 * Shows an onboarding slider built from whichever of the layouts intro_x_01 to intro_x_06 exist,
 * then sends the user to LoginActivity with the landing flag. onCreate sets a default font through
 * a ViewPump interceptor, looks up each layout by name, and adds one slide per layout it finds. If
 * it finds none, it goes straight to login. Done and Skip both start LoginActivity and finish this
 * activity. An exception during setup shows an alert whose button opens login.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;
import com.pasarkuota.apk.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.checkout.AlertBuilder;

import app.config.AppDataStore;

public class IntroActivity extends AppIntro {

    /**
     * Set to this activity in onCreate and used to build the error alert.
     */
    protected Context context;
    protected AppDataStore session;

    /**
     * Click handler for the error alert's button; unlike the other exits it starts login without
     * finishing this activity.
     */
    private void openLogin(DialogInterface dialog, int which) {
        startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets the ViewPump interceptors, here the Calligraphy font,
        // apply to views inflated in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        context = this;
        session = AppDataStore.getInstance(this);
        // The default font path comes from R.string.font, and the fontPath attribute lets a view
        // name its own font.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath(getString(R.string.font))
                                                .setFontAttrId(R.attr.fontPath)
                                                .build())
                        )
                        .build()
        );
        try {
            showStatusBar(true);
            int count = 0;
            // The loop runs i from 1 to 6, so prefixing "0" always gives two digits, from
            // intro_x_01 to intro_x_06.
            for (int i = 1; i < 7; i++) {
                String num = "0" + i;
                String file = "intro_x_" + num;
                // getIdentifier returns 0 when no layout has that name, so missing pages are
                // skipped; with only intro_x_01 and intro_x_03 present, count ends at 2 and two
                // slides show.
                int resId = getResources().getIdentifier(file, "layout", getPackageName());
                if (resId != 0) {
                    count++;
                    addSlide(AppIntroCustomLayoutFragment.newInstance(resId));
                }
            }
            // With no slides there is nothing to show, so login opens and this activity finishes,
            // keeping Back from returning to an empty slider.
            if (count == 0) {
                startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
                finish();
            }
        } catch (Exception e) {
            AlertBuilder alert = new AlertBuilder(context);
            alert.setTitle(R.string.error);
            alert.setMessage(e.getMessage());
            alert.setPositiveButton(R.string.next, (dialog, which) -> openLogin(dialog, which));
            alert.show();
        }
    }

    /**
     * Like the early exit in onCreate, this finishes the activity, so Back on login does not return
     * to the slides.
     */
    @Override
    protected void onDonePressed(Fragment currentFragment) {
        startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
        finish();
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        // super runs first so AppIntro completes its own skip handling before navigation.
        super.onSkipPressed(currentFragment);
        startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
        finish();
    }
}
