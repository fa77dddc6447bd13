package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.mukesh.OtpView;
import com.pasarkuota.apk.R;

import java.time.Duration;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;

/**
 * Robolectric tests of the login screen, each run against the TestBackend rule's server and a
 * store taken again before every test.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final TestBackend server = new TestBackend();
    private AppDataStore store;

    @Before
    public void setUp() {
        // Taken before each test because the tests read the signed-in username and token back from
        // this store.
        store = FreshStore.get();
    }

    /** The login screen as IntroActivity opens it. */
    private LoginActivity open() {
        // setup() runs create, start and resume, so the form is on screen and ready to type into
        // when this returns.
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("landing", true)).setup().get();
    }

    private static void submit(Activity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        // Uses whatever the two fields hold, so a later bare click on R.id.button resubmits the
        // last values.
        activity.findViewById(R.id.button).performClick();
    }

    static CharSequence error(Activity activity, int input) {
        // The input sits two levels below its TextInputLayout, so the error is read from the
        // grandparent; any other nesting fails the cast.
        return ((TextInputLayout) activity.findViewById(input).getParent().getParent()).getError();
    }

    /** The message of the alert shown last (AlertHelper), or null. */
    static String alert() {
        // Walks from the newest dialog back and skips closed ones and ones without message text,
        // so an alert dismissed earlier never counts.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null && message.getText().length() > 0) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** The text of the toast shown last (ToastHelper), or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The cast holds only while the helper's toasts use a plain TextView as their view.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    static void assertStartsAtStartup(Activity activity) {
        // The screen finishes only after the server answers, so the started intent is read only
        // once finishing is seen.
        TestBackend.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void formChecksThenAWrongPasswordShowsTheServersMessageThenTheRightOneSignsInAndRestartsAtStartup() {
        LoginActivity activity = open();
        submit(activity, "bud", "1234");
        // "bud" has 3 characters and "1234" has 4, both outside the allowed lengths, so each field
        // shows its own error.
        assertEquals(activity.getString(R.string.error_username_length), error(activity, R.id.username));
        assertEquals(activity.getString(R.string.password_length_helper), error(activity, R.id.password));
        submit(activity, "budi_the_seventeen", "rahasia1");
        // "budi_the_seventeen" has 18 characters, too long and not just too short.
        assertEquals(activity.getString(R.string.error_username_length), error(activity, R.id.username));
        // An invalid form never starts a request, so no progress dialog was created.
        assertNull(activity.progressDialog);

        submit(activity, "budi", "salah123");
        // The server answers off the main thread, so the test waits for the alert instead of
        // reading it at once.
        TestBackend.waitFor(() -> alert() != null);
        assertEquals("Username atau password salah.", alert());
        assertFalse(activity.isFinishing());

        submit(activity, "budi", "rahasia1");
        assertStartsAtStartup(activity);
        assertEquals("budi", store.getUsername());
        assertNotNull(server.data().sessionUser("budi", store.getToken()));
    }

    @Test
    public void aSignedInUserBackFromWebRegistrationGoesStraightToTheStart() {
        // web_last_reg holds the same name as the signed-in user.
        server.signIn("budi").getPrefs().edit().putString("web_last_reg", "budi").apply();
        LoginActivity activity = open();
        assertStartsAtStartup(activity);
        // The default is "", so this passes whether the key was removed or set empty.
        assertEquals("", FreshStore.get().getPrefs().getString("web_last_reg", ""));
    }

    @Test
    public void otpStepRejectsAWrongCodeThenSignsInWithTheOneSent() {
        LoginActivity activity = open();
        submit(activity, "siti", "sandi456");
        // otpView is set only once the server asks for a code.
        TestBackend.waitFor(() -> activity.otpView != null);
        Dialog sheet = activity.otpDialog;
        assertTrue(((TextView) sheet.findViewById(R.id.message)).getText().toString().contains("siti@example.com"));
        String code = server.data().loginCode("siti");
        OtpView otp = sheet.findViewById(R.id.otp_view);

        // Takes a 5-digit code sure to differ from the one sent: "11111" if the sent code is
        // "00000", else "00000".
        otp.setText(code.equals("00000") ? "11111" : "00000");
        // Advances the main looper clock so work posted after the code is entered gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View chip = sheet.findViewById(R.id.error);
        TestBackend.waitFor(() -> chip.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.wrong_otp_code), ((TextView) chip).getText().toString());
        // Cancelled while the error shows: the sheet closes, and the next login opens a fresh one.
        sheet.findViewById(R.id.cancel).performClick();
        // Long enough for the sheet's delayed close to run after cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(sheet.isShowing());

        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(() -> activity.otpView != null);
        // The sheet is read again from otpDialog, because the second login opens a new one.
        otp = activity.otpDialog.findViewById(R.id.otp_view);
        otp.setText(server.data().loginCode("siti"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertStartsAtStartup(activity);
        assertNotNull(server.data().sessionUser("siti", store.getToken()));
    }

    @Test
    public void helpOpensTheLoginHelpPageAndTheLinksOpenRegistrationAndForgotPassword() {
        LoginActivity activity = open();
        activity.findViewById(R.id.helpBtn).performClick();
        // The help page loads inside a dialog's WebView, not in a new screen.
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals(server.url() + "/help/login", shadowOf(page).getLastLoadedUrl());

        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new screen, so the finish asserted below comes from the forgot-password link alone.
        activity = open();
        activity.findViewById(R.id.pwdButton).performClick();
        assertEquals(PasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Shows the sheet of a speed-dial action (R.id.buttonRefresh: privacy policy, R.id.button: terms) once loaded. */
    static Dialog openPolicy(Activity activity, int action) {
        SpeedDialView speedDial = activity.findViewById(R.id.speedDial);
        ((FabWithLabelView) speedDial.findViewById(action)).getFab().performClick();
        // Runs the posted work that shows the sheet.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        WebView page = sheet.findViewById(R.id.webView);
        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand with
        // the URL the sheet asked for.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return sheet;
    }

    @Test
    public void termsAndPrivacyPolicyFromTheSpeedDialAgreeStaysDisagreeLeaves() {
        LoginActivity activity = open();
        // Here R.id.button is the speed-dial action for the terms, not the login button.
        Dialog terms = openPolicy(activity, R.id.button);
        assertEquals(server.url() + "/tos", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.tos), ((TextView) terms.findViewById(R.id.title)).getText().toString());
        terms.findViewById(R.id.agree).performClick();
        assertFalse(terms.isShowing());
        assertFalse(activity.isFinishing());

        Dialog privacy = openPolicy(activity, R.id.buttonRefresh);
        assertEquals(server.url() + "/privacy-policy", shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
        privacy.findViewById(R.id.disagree).performClick();
        assertTrue(activity.isFinishing());
    }

    /** What the Google sign-in activity hands back for an account (the picker itself can't run here). */
    private static void returnGoogleAccount(LoginActivity activity, String email) {
        activity.findViewById(R.id.googleSignInButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request.intent, shadowOf(activity).getNextStartedActivity());
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "google-id-token", email, null, null, null, null,
                Long.MAX_VALUE / 2000, "x", new HashSet<>());
        // The result carries the account and a success status under the extra keys the sign-in
        // library reads.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void googleAccountOfAUserSignsInAndAnUnknownOneGoesToRegistration() {
        LoginActivity activity = open();
        returnGoogleAccount(activity, "budi@example.com");
        assertStartsAtStartup(activity);
        assertEquals("budi", store.getUsername());

        LoginActivity other = open();
        returnGoogleAccount(other, "baru@example.com");
        // Registration starts only after a server round trip, so the test waits for the start.
        TestBackend.waitFor(() -> shadowOf(other).peekNextStartedActivity() != null);
        Intent register = shadowOf(other).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("baru@example.com", register.getStringExtra("email"));
        // The token passed to registration must prove this email to the server.
        assertTrue(server.data().hasProof(register.getStringExtra("token"), "email", "baru@example.com"));
    }

    @Test
    public void aGoogleAccountStillSignsInAfterTheLocationSettingsWereOpened() {
        LoginActivity activity = open();
        // With GPS off and location permission granted, the permission result leads to the prompt
        // to turn location on.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The settings result is handed back first, so the sign-in result that follows is the one
        // still expected.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        returnGoogleAccount(activity, "budi@example.com");
        assertStartsAtStartup(activity);
    }
}
