package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.pasarkuota.apk.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.checkout.WebDialog;
import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;

/** The web sheets: the help popup (WebDialog.showHelp, WebDialogClient), the terms sheet and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
    /**
     * budi's session supplies the token the auth prompt must answer with.
     */
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("landing", true)).setup().get();
    }

    /** The popup HomeActivity shows for a "popup_webview" page, here on a plain screen. */
    @Test
    public void theHelpPopupOpensSignedInKeepsItsPageAndHandsOtherLinksToTheApp() throws Exception {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The store whose token the popup signs in with.
        AppDataStore store = FreshStore.on(screen);
        WebDialog popup = new WebDialog(screen);
        popup.showHelp("/help/panduan");
        idle();
        WebView page = popup.findViewById(R.id.webView);
        // The first URL loaded is a sign-in step; its 302 to the requested help page shows the
        // session was taken.
        HttpURLConnection signIn = WebViewActivityTest.get(shadowOf(page).getLastLoadedUrl());
        assertEquals(302, signIn.getResponseCode());
        String help = signIn.getHeaderField("Location");
        assertEquals(server.url() + "/help/panduan", help);

        WebViewClient client = shadowOf(page).getWebViewClient();
        // The help page itself loads inside the popup.
        assertFalse(client.shouldOverrideUrlLoading(page, help));
        // Called by hand because Robolectric's WebView loads nothing; only then is the page shown
        // and the spinner hidden.
        client.onPageFinished(page, help);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.progressBar).getVisibility());

        // A sign-in prompt of the page's own host gets the session; another host's gets nothing.
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            public void cancel() {
                answers.add("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(page, handler, "localhost", "site");
        client.onReceivedHttpAuthRequest(page, handler, "example.org", "site");
        // The own host gets the username and token; the other host is cancelled.
        assertEquals(List.of("budi:" + store.getToken(), "cancel"), answers);

        // The page's "Isi saldo" link: the popup closes and the app's own deposit screen opens.
        assertTrue(client.shouldOverrideUrlLoading(page, server.url() + "/akun/deposit"));
        assertFalse(popup.isShowing());
        assertEquals(DepositActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Shown again to check that an HTTP error closes it; the null request and response must be
        // tolerated.
        popup.showHelp("/help/panduan");
        idle();
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, null, null);
        assertFalse(popup.isShowing());
    }

    @Test
    public void theTermsSheetShowsThePageUnderOneCloseButton() {
        login().findViewById(R.id.helpBtn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        WebView page = sheet.findViewById(R.id.webView);
        // Opened from help, the sheet has no disagree button, and agree serves as close.
        assertEquals(View.GONE, sheet.findViewById(R.id.disagree).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.progressLayout).getVisibility());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Links inside the terms load in the sheet.
        assertFalse(client.shouldOverrideUrlLoading(page, server.url() + "/faq"));
        client.onPageFinished(page, server.url() + "/faq");
        assertEquals(View.GONE, sheet.findViewById(R.id.progressLayout).getVisibility());

        TextView close = sheet.findViewById(R.id.agree);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.close), close.getText().toString());
        close.performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void thePrivacyPolicyCanBeAgreedToOnlyOnceLoadedAndKeepsItsPage() {
        LoginActivity activity = login();
        SpeedDialView speedDial = activity.findViewById(R.id.speedDial);
        ((FabWithLabelView) speedDial.findViewById(R.id.buttonRefresh)).getFab().performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        WebView page = sheet.findViewById(R.id.webView);
        View agree = sheet.findViewById(R.id.agree);
        // Agree stays disabled until the page has finished loading.
        assertFalse(agree.isEnabled());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Links from the policy are overridden, so the policy page stays in place.
        assertTrue(client.shouldOverrideUrlLoading(page, server.url() + "/faq"));
        // A failed image of the page leaves the policy readable.
        client.onReceivedError(page, WebViewActivityTest.request(server.url() + "/logo.png", false), null);
        assertEquals(View.VISIBLE, page.getVisibility());
        // Finishing the URL last loaded is what enables agree.
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(agree.isEnabled());

        agree.performClick();
        assertFalse(sheet.isShowing());
        // Agreeing closes only the sheet: the speed dial stays open and login keeps running.
        assertTrue(speedDial.isOpen());
        assertFalse(activity.isFinishing());
    }
}
