package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.pasarkuota.apk.R;

import java.time.Duration;
import java.util.ArrayList;

import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.PaymentMethod;
import app.config.ProductInfo;
import app.config.TestBackend;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    /**
     * No session here; each test sets up the store itself.
     */
    @Rule
    public final TestBackend server = new TestBackend();

    @Test
    public void withoutSessionStoresTheConfigThenOpensTheIntroAlsoWhenTheRequestFails() {
        FreshStore.get();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Peeking leaves the Intent in place for getNextStartedActivity below, while waiting for
        // the backend reply that triggers the start.
        TestBackend.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
        // Registration shows the server's texts on a fresh install.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("Daftar Akun", ((TextView) register.findViewById(R.id.title)).getText().toString());
        assertEquals("WhatsApp", ((TextView) register.findViewById(R.id.waTitle)).getText().toString());

        // Points the app at a port with nothing listening, so the config request fails; the intro
        // must open anyway.
        System.setProperty("backend.url", "http://localhost:1");
        StartupActivity offline = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestBackend.waitFor(() -> shadowOf(offline).peekNextStartedActivity() != null);
        assertEquals(IntroActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withSessionStoresTheStartDataThenOpensHome() {
        AppDataStore store = server.signIn("budi");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestBackend.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
        // These values come only from the signed-in user's start data, so they show it was stored
        // before Home opened.
        assertEquals(6, store.getMaxPinLength());
        assertEquals("#f2f4f7", store.getMainPageBgColor());
        ArrayList products = store.getProducts();
        assertEquals("Paket Data", ((ProductInfo) products.get(1)).getName());
        assertTrue(store.getMainPage().contains("Halo <b>Budi Santoso<"));
        ArrayList payments = store.getPaymentMethods();
        assertEquals("qris", ((PaymentMethod) payments.get(1)).getCode());
    }

    @Test
    public void refusedSessionShowsTheServerMessageThenClearsItAndOpensLogin() {
        AppDataStore store = FreshStore.get();
        store.setUsername("budi");
        // A token the backend refuses, so startup gets the refusal message.
        store.setToken("stale");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(BackendServer.SESSION_REFUSED, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler runs through the main looper; idling lets it clear the session and
        // start Login.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", store.getToken());
    }

    private static void typePin(String pin) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText(pin);
        // Advances the clock 400 ms rather than just idling, so input the PIN view handles after a
        // delay is processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A session with the app lock on, as Settings leaves it (config of an earlier start stored). */
    private AppDataStore lockedSession() throws Exception {
        AppDataStore store = server.signIn("budi");
        server.saveConfig(store);
        // apply() updates the in-memory preferences at once, so startup sees the flag even before
        // the write reaches disk.
        store.getPrefs().edit().putBoolean("pref_use_pin_app", true).apply();
        store.setPinApp("123456");
        return store;
    }

    @Test
    public void appLockAsksTheAppPinBeforeLoading() throws Exception {
        lockedSession();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        typePin("000000");
        assertEquals("PIN salah.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // A wrong PIN must not let loading begin.
        assertNull(shadowOf(startup).peekNextStartedActivity());
        typePin("123456");
        TestBackend.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheAppLockClosesTheApp() throws Exception {
        lockedSession();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertTrue(startup.isFinishing());
        // Cancelling must start nothing, not even Login.
        assertNull(shadowOf(startup).getNextStartedActivity());
    }
}
