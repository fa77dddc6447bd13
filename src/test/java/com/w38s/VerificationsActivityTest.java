package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.config.TestBackend;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VerificationsActivityTest {
    /**
     * The assertions rely on siti's data: phone verified, email not, KTP not required.
     */
    @Rule
    public final TestBackend server = TestBackend.signedIn("siti");

    /** The screen as the /akun/verifikasi route opens it, once the stand-in's status is shown. */
    private VerificationsActivity open() {
        // An Intent with no extras, as the route opens the screen.
        VerificationsActivity activity = Robolectric.buildActivity(VerificationsActivity.class, new Intent()).setup().get();
        // The layout turns visible only once the status reply is shown, so the fields are not read
        // while empty.
        TestBackend.waitFor(() -> activity.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject verified() throws Exception {
        // Reads the backend's own record, so checks see what the server stored, not what a screen
        // shows.
        return server.data().user("siti").getJSONObject("verified");
    }

    @Test
    public void showsTheStatusAndOpensAnUnverifiedOne() throws Exception {
        VerificationsActivity activity = open();
        assertEquals("085712345678", text(activity, R.id.phoneNumber));
        assertEquals(activity.getString(R.string.required), text(activity, R.id.phoneNumberInfo));
        assertEquals("siti@example.com", text(activity, R.id.email));
        assertEquals(activity.getString(R.string.option), text(activity, R.id.emailInfo));
        assertEquals(activity.getString(R.string.not_required), text(activity, R.id.ktpInfo));
        // The verified phone has its check mark and opens nothing.
        assertFalse(activity.findViewById(R.id.phoneNumberCard).hasOnClickListeners());

        activity.findViewById(R.id.emailCard).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailVerificationActivity.class.getName(), email.getComponent().getClassName());
        // The picked verification's data is handed on as JSON text under "verification_data".
        assertEquals("siti@example.com", new JSONObject(email.getStringExtra("verification_data"))
                .getJSONObject("verifications").getJSONObject("email").getString("data"));
    }

    @Test
    public void helpAndBackToTheStart() {
        VerificationsActivity activity = open();
        activity.findViewById(R.id.helpBtn).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // The help URL is built on the server's base URL.
        assertEquals(server.url() + "/help/account-verification", shadowOf(page).getLastLoadedUrl());

        activity.findViewById(R.id.buttonHome).performClick();
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TASK drops this screen from the task, so back cannot return to it.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anEndedSessionIsShownAndClosesTheScreen() {
        // A token the backend refuses.
        server.signIn("siti").setToken("ended");
        VerificationsActivity activity = Robolectric.buildActivity(VerificationsActivity.class, new Intent()).setup().get();
        // Waits for the refusal message to be shown.
        TestBackend.waitFor(() -> LoginActivityTest.alert() != null);
        assertEquals(BackendServer.SESSION_REFUSED, LoginActivityTest.alert());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private Intent verificationIntent(Class<?> screen) {
        VerificationsActivity list = open();
        // verificationData is taken from the shown list, so the detail screens get the same JSON
        // the list passes.
        return new Intent(list, screen).putExtra("verification_data", list.verificationData.toString());
    }

    @Test
    public void emailIsVerifiedWithTheCodeSentToIt() throws Exception {
        Activity activity = Robolectric.buildActivity(EmailVerificationActivity.class,
                verificationIntent(EmailVerificationActivity.class)).setup().get();
        assertEquals("siti@example.com", text(activity, R.id.target));
        activity.findViewById(R.id.sendButton).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.verifyButton).getVisibility() == View.VISIBLE);
        assertEquals("Kode verifikasi telah dikirim ke siti@example.com.", text(activity, R.id.message));
        // Reads the code the backend generated, so the test does not depend on its value.
        String code = server.data().user("siti").getJSONObject("verification_codes").getString("email");
        TextInputLayout codeLayout = (TextInputLayout) activity.findViewById(R.id.code).getParent().getParent();

        ((TextView) activity.findViewById(R.id.code)).setText(code.equals("00000") ? "11111" : "00000");
        activity.findViewById(R.id.verifyButton).performClick();
        TestBackend.waitFor(() -> codeLayout.getError() != null);
        assertEquals("Kode verifikasi salah.", codeLayout.getError().toString());
        // A wrong code must leave the email unverified.
        assertFalse(verified().getBoolean("email"));

        ((TextView) activity.findViewById(R.id.code)).setText(code);
        activity.findViewById(R.id.verifyButton).performClick();
        TestBackend.waitFor(activity::isFinishing);
        assertTrue(verified().getBoolean("email"));
    }

    @Test
    public void ktpIsSentWithItsNumberAndPhoto() throws Exception {
        KtpVerificationActivity activity = Robolectric.buildActivity(KtpVerificationActivity.class,
                verificationIntent(KtpVerificationActivity.class)).setup().get();
        TextInputLayout numberLayout = (TextInputLayout) activity.findViewById(R.id.ktpNumber).getParent().getParent();
        ((TextView) activity.findViewById(R.id.ktpNumber)).setText("3174");
        activity.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.error_ktp_number), numberLayout.getError().toString());
        ((TextView) activity.findViewById(R.id.ktpNumber)).setText("3174012345678901");
        activity.findViewById(R.id.button).performClick();
        // With a valid number but no photo, the photo error comes as a toast.
        assertEquals(activity.getString(R.string.error_ktp_photo), LoginActivityTest.toast());

        // The photo the picker hands back: a 1x1 PNG.
        File photo = File.createTempFile("ktp", ".png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        activity.findViewById(R.id.photoButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Hands the result to the activity directly, since Robolectric opens no picker.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(activity::isFinishing);
        assertTrue(verified().getBoolean("ktp"));
        // The number stored is the full one sent on the second try.
        assertEquals("3174012345678901", server.data().user("siti").getJSONObject("ktp").getString("number"));
    }
}
