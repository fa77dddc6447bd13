package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.config.FreshStore;
import app.config.TestBackend;
import backend.BackendServer;

/**
 * The start command (README), not a test (its name is outside surefire's patterns; run it with -Dtest=StartApp):
 * starts the backend stand-in with the app pointed at it, launches the manifest's launcher activity and starts each
 * Activity the app starts, with the app's own Intent, until one stays; then prints it with the Intents that led
 * there and its visible texts, and saves a PNG of it in target/StartApp.png. -Dsession=USER starts with a stored
 * session of that stand-in user (budi, siti); without it, with no session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /**
     * Runs as a test only so Robolectric supplies the Android environment; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            String user = System.getProperty("session", "");
            if (user.isEmpty()) {
                // Without a user, the store starts fresh so the app finds no session.
                FreshStore.get();
            } else {
                TestBackend.signIn(server, user);
            }
            // Robolectric installs no provider; Picasso takes its Context from this one.
            Robolectric.setupContentProvider(PicassoProvider.class);
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity;
            // Each started Intent is built by hand, since Robolectric records a start but never
            // runs it. The loop ends when an activity starts nothing within 5 s, or asks for
            // something outside the app.
            while (true) {
                System.out.println("intent: " + describe(intent));
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                Intent next = waitForNext(activity);
                if (next == null) {
                    break;
                }
                // An implicit Intent, or a component of another package, cannot be built as an
                // activity of this app, so it is only printed.
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("the app asked for (not started): " + describe(next));
                    break;
                }
                intent = next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View screen = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(screen, texts);
            // Only a dialog still showing counts; the latest one may have been dismissed already.
            if (dialog != null && dialog.isShowing()) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
            String shown = activity.getClass().getName();
            System.out.println("showing: " + shown + (activity.isFinishing() ? " (finishing)" : ""));
            System.out.println("texts: " + texts);
            // The decor view's size follows the w360dp-h640dp qualifier; NATIVE graphics mode
            // makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Centres the dialog window over the screen: a 300 px wide dialog on a 360 px wide
                // screen is shifted right by 30 px.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // Resolved against the working directory; FileOutputStream throws if the target
            // directory does not exist.
            File png = new File("target/StartApp.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (the stand-in's replies arrive there) until the activity starts another, 5 s at most. */
    private static Intent waitForNext(Activity activity) throws InterruptedException {
        // Polls every 20 ms instead of idling once, because replies come in on another thread and
        // are posted to the main looper later.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the Intent it returns, so each start is seen once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static String describe(Intent intent) {
        // An implicit Intent has no component, so the whole Intent is printed instead.
        StringBuilder text = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString());
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            text.append(" (no extras)");
        } else {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only shown TextViews with text count. A hidden ViewGroup is still walked, but its
        // children then fail isShown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
