package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.PaymentMethod;
import app.config.ProductInfo;
import app.config.TestBackend;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("backend.url");
    }

    @Test
    public void withoutSessionOpensTheIntro() {
        FreshStore.get();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void withSessionStoresTheStartDataThenOpensHome() {
        AppDataStore store = TestBackend.signIn(server, "budi");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestBackend.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
        assertEquals(6, store.getMaxPinLength());
        assertEquals("#f2f4f7", store.getMainPageBgColor());
        ArrayList products = store.getProducts();
        assertEquals("Paket Data", ((ProductInfo) products.get(1)).getName());
        assertTrue(store.getMainPage().contains("Halo <b>Budi Santoso<"));
        ArrayList payments = store.getPaymentMethods();
        assertEquals("qris", ((PaymentMethod) payments.get(1)).getCode());
    }

    @Test
    public void refusedSessionShowsTheServerMessageAndClosesOnOk() {
        AppDataStore store = FreshStore.get();
        store.setUsername("budi");
        store.setToken("stale");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(BackendServer.SESSION_REFUSED, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(startup::isFinishing);
        assertNull(shadowOf(startup).getNextStartedActivity());
    }
}
