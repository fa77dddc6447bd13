package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mukesh.OtpView;
import com.pasarkuota.apk.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.FreshStore;
import app.config.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public final TestBackend server = new TestBackend();

    @Before
    public void setUp() {
        FreshStore.get();
    }

    /** The registration screen as LoginActivity opens it, once register-terms has answered. */
    private RegisterActivity open(Intent intent) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // recaptchaKey turning non-null is what the test waits on for the register-terms answer.
        TestBackend.waitFor(() -> activity.recaptchaKey != null);
        return activity;
    }

    private static void type(Activity activity, int input, String text) {
        ((TextView) activity.findViewById(input)).setText(text);
    }

    /** Types the code into the OTP sheet; returns the sheet. */
    private static Dialog enterCode(RegisterActivity activity, String code) {
        ((OtpView) activity.otpSheet.findViewById(R.id.otp_view)).setText(code);
        // Setting the full code is enough to submit it; no button is pressed.
        return activity.otpSheet;
    }

    @Test
    public void newUserRegistersThroughTheEmailStepAndIsSignedIn() throws Exception {
        RegisterActivity activity = open(new Intent());
        activity.findViewById(R.id.emailCard).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.regStepWaEmail).getVisibility());
        type(activity, R.id.email, "rina@example.com");
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(() -> activity.otpView != null);
        Dialog sheet = activity.otpSheet;
        assertEquals("Kode verifikasi telah dikirim ke email rina@example.com.",
                ((TextView) sheet.findViewById(R.id.message)).getText().toString());
        String code = server.data().preRegisterCode("rina@example.com");

        // The wrong code must differ from the real one, so 11111 is used when the real code is
        // 00000.
        enterCode(activity, code.equals("00000") ? "11111" : "00000");
        View chip = sheet.findViewById(R.id.error);
        TestBackend.waitFor(() -> chip.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.wrong_otp_code), ((TextView) chip).getText().toString());
        // Runs up to 1.5 s of main-looper work posted after the wrong code, so it cannot act on
        // the second entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        enterCode(activity, code);
        TestBackend.waitFor(() -> !sheet.isShowing());
        // Once the code is verified, the same button submits the registration and the verified
        // email is locked.
        assertEquals(activity.getString(R.string.register), ((TextView) activity.findViewById(R.id.button)).getText().toString());
        assertFalse(activity.findViewById(R.id.email).isEnabled());

        // The form's checks: each field shows its error, the unticked terms row shakes, nothing is sent.
        type(activity, R.id.username, "rin");
        // Each value falls short on purpose: "rin" for the username length, "081" for a WhatsApp
        // number and "12345" for the password length.
        type(activity, R.id.phoneNumber, "081");
        type(activity, R.id.password, "12345");
        activity.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.error_username_length), LoginActivityTest.error(activity, R.id.username));
        assertEquals(activity.getString(R.string.error_wa), LoginActivityTest.error(activity, R.id.phoneNumber));
        assertEquals(activity.getString(R.string.password_length_helper), LoginActivityTest.error(activity, R.id.password));
        // A non-null animation on the terms row is the shake of the unticked box.
        assertNotNull(activity.findViewById(R.id.tosLayout).getAnimation());

        type(activity, R.id.username, "rina");
        // This form is normalised before sending: "+62 812-9876-5432" is stored as "081298765432",
        // with +62 replaced by 0 and the spaces and dashes dropped.
        type(activity, R.id.phoneNumber, "+62 812-9876-5432");
        type(activity, R.id.password, "rahasia99");
        activity.findViewById(R.id.tosCheckBox).performClick();
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.registration_successfull), LoginActivityTest.toast());
        JSONObject user = server.data().user("rina");
        assertEquals("081298765432", user.getString("phone"));
        assertTrue(user.getJSONObject("verified").getBoolean("email"));

        // Auto-login: the login screen Register opens signs the new user in at once.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("rina", login.getStringExtra("username"));
        assertEquals("rahasia99", login.getStringExtra("password"));
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        LoginActivityTest.assertStartsAtStartup(loginActivity);
        // The token saved on the device must belong to a session of rina on the backend.
        assertNotNull(server.data().sessionUser("rina", FreshStore.get().getToken()));
    }

    @Test
    public void afterGoogleSignInTheAddressTheEmailStepVerifiedIsTheOneRegistered() throws Exception {
        // The Google sign-in extras carry one address and its proof; the email step then verifies
        // another, and that other one must win.
        RegisterActivity activity = open(new Intent().putExtra("email", "baru@example.com")
                .putExtra("token", server.data().newProof("email", "baru@example.com")));
        activity.findViewById(R.id.emailCard).performClick();
        type(activity, R.id.email, "lain@example.com");
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(() -> activity.otpView != null);
        Dialog sheet = enterCode(activity, server.data().preRegisterCode("lain@example.com"));
        TestBackend.waitFor(() -> !sheet.isShowing());
        assertEquals("lain@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());

        type(activity, R.id.username, "lain");
        type(activity, R.id.phoneNumber, "081298765432");
        type(activity, R.id.password, "rahasia99");
        activity.findViewById(R.id.tosCheckBox).performClick();
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(activity::isFinishing);
        assertEquals("lain@example.com", server.data().user("lain").getString("email"));
    }

    @Test
    public void whatsappStepChecksTheNumberAndLocksTheOneVerified() {
        RegisterActivity activity = open(new Intent());
        activity.findViewById(R.id.waCard).performClick();
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.email).getParent().getParent()).getVisibility());
        // Too short to be a WhatsApp number: the error is a toast and no code is requested.
        type(activity, R.id.phoneNumber, "0812345");
        activity.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.error_wa), LoginActivityTest.toast());

        type(activity, R.id.phoneNumber, "0812 9876 5432");
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(() -> activity.otpView != null);
        // The code is keyed by the normalised number, so "0812 9876 5432" is looked up as
        // "081298765432".
        Dialog sheet = enterCode(activity, server.data().preRegisterCode("081298765432"));
        TestBackend.waitFor(() -> !sheet.isShowing());
        assertEquals("081298765432", ((TextView) activity.findViewById(R.id.phoneNumber)).getText().toString());
        assertFalse(activity.findViewById(R.id.phoneNumber).isEnabled());
        // whatsappToken holds the proof from the verified number and is expected with the
        // registration.
        assertNotNull(activity.whatsappToken);
    }

    /** Touches the checkbox text where the screen finds the link to this href. */
    private static void touchLink(RegisterActivity activity, TextView text, String href) {
        Spanned spanned = (Spanned) text.getText();
        for (int x = 0; x < text.getWidth(); x++) {
            for (int y = 0; y < text.getHeight(); y += 4) {
                // The screen's own getOffsetForTouch maps the point, so the link is found where
                // the app will look for it. Rows are stepped 4 px at a time.
                int offset = activity.getOffsetForTouch(text, x, y);
                URLSpan[] links = spanned.getSpans(offset, offset, URLSpan.class);
                if (links.length > 0 && links[0].getURL().equals(href)) {
                    // Only ACTION_DOWN is sent; the screen has to open the link on that event
                    // alone.
                    text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    return;
                }
            }
        }
        // No point on the text maps to this href.
        throw new AssertionError("no link " + href);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a touch finds the link under it
    public void termsLinksHelpAndTheWayBackToLogin() {
        RegisterActivity activity = open(new Intent());
        activity.findViewById(R.id.emailCard).performClick();
        // Lets the terms text lay out so that its width and height are non-zero before it is
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        TextView terms = activity.findViewById(R.id.tosContent);
        // The hrefs are relative: "tos" loads server.url() + "/tos" in a dialog's WebView.
        touchLink(activity, terms, "tos");
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(server.url() + "/tos", shadowOf(page).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        touchLink(activity, terms, "privacy-policy");
        page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(server.url() + "/privacy-policy", shadowOf(page).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.helpBtn).performClick();
        page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(server.url() + "/help/register", shadowOf(page).getLastLoadedUrl());

        // Disagreeing with the terms from the speed dial goes back to login.
        LoginActivityTest.openPolicy(activity, R.id.button).findViewById(R.id.disagree).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // "right" asks the login screen for the slide back toward it.
        assertEquals("right", login.getStringExtra("animation"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRegisteredEmailIsRefusedWithTheServersMessage() {
        RegisterActivity activity = open(new Intent());
        activity.findViewById(R.id.emailCard).performClick();
        type(activity, R.id.email, "budi@example.com");
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(() -> LoginActivityTest.alert() != null);
        assertEquals("Email sudah terdaftar.", LoginActivityTest.alert());
        // A refused address never opens the OTP sheet.
        assertEquals(null, activity.otpView);
    }
}
