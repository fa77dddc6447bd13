package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pasarkuota.apk.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /** The views of the intro that show this text. */
    private static ArrayList<View> showing(IntroActivity intro, String text) {
        ArrayList<View> views = new ArrayList<>();
        intro.findViewById(android.R.id.content).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void assertOpensLanding(IntroActivity intro) {
        Intent login = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The landing extra must be true; a plain login start would leave it false.
        assertTrue(login.getBooleanExtra("landing", false));
    }

    @Test
    public void slidesThenDoneOpenTheLoginScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertFalse(showing(intro, intro.getString(R.string.intro_title_1)).isEmpty());
        showing(intro, "Lanjut").get(0).performClick();
        // The main looper is idled so the slide change finishes before the shown texts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first slide's title must be gone, not just joined by the second.
        assertTrue(showing(intro, intro.getString(R.string.intro_title_1)).isEmpty());
        assertFalse(showing(intro, intro.getString(R.string.intro_title_2)).isEmpty());
        showing(intro, "Selesai").get(0).performClick();
        assertOpensLanding(intro);
    }

    @Test
    public void skipOpensTheLoginScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        showing(intro, "Lewati").get(0).performClick();
        assertOpensLanding(intro);
    }
}
