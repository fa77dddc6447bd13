package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pasarkuota.apk.R;
import com.w38s.HomeActivity;
import com.w38s.SettingsActivity;
import com.w38s.settings.PasswordActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.AppDataStore;
import app.config.TestBackend;

/** The settings screen's jobs, through SettingsActivity and its fragment against the backend stand-in (user budi). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public final TestBackend server = new TestBackend();
    private AppDataStore store;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // signIn replaces the store, so the field must hold the store it returns. The config is
        // saved on that store before any screen opens.
        store = server.signIn("budi");
        server.saveConfig(store);
    }

    /** Opens the screen with the Intent the app's router gives for this path, and waits for the stand-in's lists. */
    private void open(String path) {
        // The Intent comes from the app's own URL resolution, so each test also covers the route
        // to the screen.
        Intent intent = store.resolveIntent(store.resolveUrl(path), path);
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shown(controller.get());
    }

    /** The screen's fragment, once it has built its lists. */
    private void shown(SettingsActivity screen) {
        activity = screen;
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The lists arrive from the backend asynchronously. An empty screen means they are not
        // built yet.
        TestBackend.waitFor(() -> fragment.getPreferenceScreen().getPreferenceCount() > 0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String keyOrTitle) {
        // Looks up the key first, then falls back to a title search for items without a key, such
        // as "Password" and "Logo".
        T found = fragment.findPreference(keyOrTitle);
        return found != null ? found : (T) titled(fragment.getPreferenceScreen(), keyOrTitle);
    }

    private static Preference titled(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Preference found = preference instanceof PreferenceGroup ? titled((PreferenceGroup) preference, title) : null;
            // The search is depth first and returns the first match in order. A match inside a
            // nested group wins over the group's own title, and duplicate titles resolve to the
            // earliest.
            if (found != null || title.equals(String.valueOf(preference.getTitle()))) return found != null ? found : preference;
        }
        return null;
    }

    private static Dialog dialog() {
        // Only the latest dialog is returned. Callers assume the sheet they act on is the one
        // opened last.
        return ShadowDialog.getLatestDialog();
    }

    private static void enterPin(String pin) {
        ((EditText) dialog().findViewById(R.id.otp_view)).setText(pin);
        // Advances the main looper's clock past the PIN sheet's delay before it hands the PIN on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private String setting(String key) {
        // The server's stored value for this user. It is null while the setting has never been
        // sent.
        return server.data().setting(server.data().user("budi"), key);
    }

    private void waitForSetting(String key, String value) {
        TestBackend.waitFor(() -> value.equals(setting(key)));
    }

    private static String toast() {
        // Toasts follow server replies, so this waits for one. The reset makes the next call wait
        // for a new toast instead of returning this one.
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        String text = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        ShadowToast.reset();
        return text;
    }

    private List<String> sections() {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        // Top-level sections only. Items nested inside the sections are not listed.
        for (int i = 0; i < screen.getPreferenceCount(); i++) titles.add(screen.getPreference(i).getTitle().toString());
        return titles;
    }

    @Test
    public void opensFromTheSiteMenuWithTheStandInsValues() {
        open("/akun/pengaturan");
        assertEquals(List.of("Tampilan", "PIN dan sidik jari", "Transaksi", "Toko", "Cetak struk", "Keamanan"), sections());
        assertEquals("Tanpa OTP", pref("pref_otp").getSummary().toString());
        assertTrue(((TwoStatePreference) pref("pref_login_notify")).isChecked());
        assertFalse(((TwoStatePreference) pref("pref_order_verify")).isChecked());
        assertTrue(((TwoStatePreference) pref("custom_set_store_mode")).isChecked());
        assertEquals("Konter Budi Cell", ((androidx.preference.EditTextPreference) pref("custom_set_store_name")).getText());
        assertEquals(Set.of("email"), ((androidx.preference.MultiSelectListPreference) pref("custom_set_promo_channels")).getValues());
        assertEquals("Ikuti sistem", pref("app_theme_name").getSummary().toString());
    }

    @Test
    public void builtInSectionsFollowTheListAndUnlistedOnesAreAppendedUnlessSuppressed() throws Exception {
        open("/in-app/settings");
        // The expected list shows the rule. Listed sections come first, in list order, and the
        // object adds a section titled "Lain". "unknown" adds nothing, and "_pin" keeps the PIN
        // section out. Built-in sections that are not listed follow.
        fragment.settings = new JSONArray("[\"security\",\"_pin\",{\"title\":\"Lain\",\"enable\":true,\"items\":[]},\"unknown\"]");
        fragment.buildScreen();
        assertEquals(List.of("Keamanan", "Lain", "Tampilan", "Cetak struk"), sections());
    }

    @Test
    public void pinForTransactionsSwitchesOnlyWithTheRightPin() throws Exception {
        open("/in-app/settings/pin-trx");
        TwoStatePreference pinTrx = pref("pref_use_pin_trx");
        pinTrx.performClick();
        // With a wrong PIN the switch stays off and nothing reaches the server.
        enterPin("111111");
        assertEquals("PIN salah.", toast());
        assertFalse(pinTrx.isChecked());
        assertNull(setting("pref_use_pin_trx"));

        pinTrx.performClick();
        enterPin("123456");
        waitForSetting("pref_use_pin_trx", "1");
        // The switch flips only after the server has stored the value, so the test waits instead
        // of asserting at once.
        TestBackend.waitFor(pinTrx::isChecked);
        assertTrue(store.isPinTrxEnabled());

        // The next start loads the config again: the switch stays on, so an order asks for the PIN.
        Map<String, String> params = store.buildRequestParams();
        params.put("requests[0]", "config");
        String config = TestBackend.request(store.buildApiUrl("get"), params);
        // The value is cleared locally first, so the wait below can only pass if saveConfig takes
        // it from the server's config.
        store.getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
        store.saveConfig(new JSONObject(config));
        TestBackend.waitFor(store::isPinTrxEnabled);

        // A cancelled PIN leaves the app PIN switch off, with nothing sent.
        TwoStatePreference pinApp = pref("pref_use_pin_app");
        pinApp.performClick();
        // The close button cancels the PIN sheet.
        dialog().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pinApp.isChecked());
        assertFalse(dialog().isShowing());
        assertNull(setting("pref_use_pin_app"));

        // With the right PIN it switches on and keeps that PIN as the app lock's (StartupActivity).
        pinApp.performClick();
        enterPin("123456");
        TestBackend.waitFor(pinApp::isChecked);
        // The PIN typed to turn the switch on is kept as the app lock's PIN.
        assertEquals("123456", store.getPinApp());
    }

    @Test
    public void eachServerItemTypeIsSavedOnTheStandIn() {
        open("/in-app/settings");
        pref("custom_set_trx_notify_whatsapp").performClick();
        // A click toggles a switch item (here from true to false). List, multi-select and text
        // items go through the change listener. Each change is sent on its own.
        waitForSetting("trx_notify_whatsapp", "false");
        pref("custom_set_receipt_email").performClick();
        waitForSetting("receipt_email", "true");
        pref("custom_set_default_payment").callChangeListener("qris");
        waitForSetting("default_payment", "qris");
        pref("custom_set_receipt_language").callChangeListener("en");
        waitForSetting("receipt_language", "en");
        pref("custom_set_promo_channels").callChangeListener(new HashSet<>(Arrays.asList("push", "whatsapp")));
        TestBackend.waitFor(() -> setting("promo_channels") != null);
        // The multi-select value is stored comma-joined in no fixed order, so it is compared as a
        // set.
        assertEquals(Set.of("push", "whatsapp"), new HashSet<>(Arrays.asList(setting("promo_channels").split(","))));

        pref("custom_set_store_name").callChangeListener("Budi Pulsa");
        // A store name change asks for the PIN first and is sent only after the PIN is entered.
        enterPin("123456");
        waitForSetting("store_name", "Budi Pulsa");
        // The toasts of the settings above may still arrive: wait for this one's.
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null
                && ((TextView) ShadowToast.getLatestToast().getView()).getText().toString().equals("Nama toko disimpan."));

        // Store mode refreshes the screen: the store name, which needs it, is rebuilt disabled.
        pref("custom_set_store_mode").performClick();
        waitForSetting("store_mode", "false");
        // The screen is rebuilt after the reply. pref() is called inside the wait so that each
        // pass finds the rebuilt item, not the replaced one.
        TestBackend.waitFor(() -> !pref("custom_set_store_name").isEnabled());
    }

    @Test
    public void aRefusedOrCancelledChangeRestoresTheItem() {
        open("/in-app/settings");
        androidx.preference.EditTextPreference storeName = pref("custom_set_store_name");
        storeName.callChangeListener("Salah PIN");
        // The item shows the new text while the PIN is pending. A refusal puts the old text back.
        assertEquals("Salah PIN", storeName.getText());
        enterPin("000000");
        assertEquals("PIN salah.", toast());
        TestBackend.waitFor(() -> "Konter Budi Cell".equals(storeName.getText()));

        storeName.callChangeListener("Batal");
        dialog().findViewById(R.id.close).performClick();
        // A cancel restores the old text at once, with no server round trip.
        assertEquals("Konter Budi Cell", storeName.getText());

        androidx.preference.ListPreference payment = pref("custom_set_default_payment");
        payment.callChangeListener("cash");
        // A value outside the allowed ones is refused with a toast. The null server value below
        // shows nothing was sent.
        assertEquals("Nilai Pembayaran utama tidak valid.", toast());
        assertEquals("balance", payment.getValue());
        assertEquals("Konter Budi Cell", setting("store_name"));
        assertNull(setting("default_payment"));
    }

    @Test
    public void securityOptionsAreSentTogether() throws Exception {
        open("/in-app/settings");
        pref("pref_otp").callChangeListener("email");
        // Fetched once. The waits below read it again on each pass.
        JSONObject security = server.data().user("budi").getJSONObject("security");
        // The test waits for the item to be enabled again as well as for the value.
        TestBackend.waitFor(() -> security.optString("otp").equals("email") && pref("pref_otp").isEnabled());
        assertEquals("Kirim OTP ke email", pref("pref_otp").getSummary().toString());
        pref("pref_order_verify").performClick();
        TestBackend.waitFor(() -> security.optString("password_verify").equals("yes"));
        // The options travel together. Changing password_verify keeps the otp and login_notify
        // values already on the server.
        assertEquals("email", security.getString("otp"));
        assertTrue(security.getBoolean("login_notify"));
    }

    @Test
    public void theSecuritySwitchesShowTheSignedInAccountNotAnEarlierOnes() throws Exception {
        open("/in-app/settings");
        // Another account in a fresh store. The screen must read this account's values, not the
        // ones kept from the first.
        store = server.signIn("siti");
        open("/in-app/settings");
        assertFalse(((TwoStatePreference) pref("pref_login_notify")).isChecked());
        assertTrue(((TwoStatePreference) pref("pref_order_verify")).isChecked());
        pref("pref_order_verify").performClick();
        JSONObject security = server.data().user("siti").getJSONObject("security");
        TestBackend.waitFor(() -> security.optString("password_verify").equals("no"));
        // Sending the switch did not carry the first account's login_notify value.
        assertFalse(security.getBoolean("login_notify"));
    }

    @Test
    public void thePasswordIsChangedAndTheNewOneSignsIn() {
        open("/in-app/settings");
        pref("Password").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.password)).setText("salah123");
        ((EditText) screen.findViewById(R.id.new_password)).setText("baru5678");
        screen.findViewById(R.id.save).performClick();
        assertEquals("Password sekarang salah.", toast());
        // A wrong current password keeps the screen open for another try.
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.password)).setText("rahasia1");
        screen.findViewById(R.id.save).performClick();
        TestBackend.waitFor(screen::isFinishing);

        Map<String, String> login = new HashMap<>();
        login.put("username", "budi");
        login.put("password", "baru5678");
        String reply = TestBackend.request(store.buildApiUrl("login"), login);
        // The reply is passed as the message, so a failure shows what the server answered.
        assertTrue(reply, reply.contains("\"success\":true"));
    }

    @Test
    public void withoutTheAccountTheScreenIsBuiltWithoutItsOptions() {
        // With a stale token the account is refused. The screen is still built with its local
        // items, but without the account's options.
        store.setToken("stale");
        open("/in-app/settings");
        assertNotNull(pref("Password"));
        assertNull(pref("pref_otp"));
        // With a port that cannot be reached, the screen comes out the same. The rule clears the
        // property after the test.
        System.setProperty("backend.url", "http://localhost:1");
        open("/in-app/settings");
        assertNull(pref("pref_otp"));
    }

    @Test
    public void theEditPinRouteOpensTheChangePinDialogAndTheAppLockTakesTheNewPin() throws Exception {
        // The app lock is turned on with its PIN, so the changed PIN has to reach it as well.
        store.getPrefs().edit().putBoolean("pref_use_pin_app", true).apply();
        store.setPinApp("123456");
        open("/in-app/settings/edit-pin");
        AlertDialog changePin = (AlertDialog) dialog();
        ((EditText) changePin.findViewById(R.id.code)).setText("123456");
        ((EditText) changePin.findViewById(R.id.newPin)).setText("2468");
        changePin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's PIN changes first, then the local app lock's PIN.
        TestBackend.waitFor(() -> server.data().user("budi").optString("pin").equals("2468"));
        TestBackend.waitFor(() -> store.getPinApp().equals("2468"));
        // A change that refreshes the screen rebuilds it without opening the dialog again.
        pref("custom_set_store_mode").performClick();
        waitForSetting("store_mode", "false");
        TestBackend.waitFor(() -> !pref("custom_set_store_name").isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one change-PIN dialog was ever shown. The rebuild does not reopen it from the
        // route.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown.findViewById(R.id.newPin) != null).count());
    }

    @Test
    public void aPickedLogoShowsAndCanBeRemoved() throws Exception {
        open("/in-app/settings");
        File png = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The source picture is 500x250.
            Bitmap.createBitmap(500, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Preference logo = pref("Logo");
        logo.performClick();
        ((NavigationView) dialog().findViewById(R.id.logo_menu)).getMenu().performIdentifierAction(R.id.menu1, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Dipakai", logo.getSummary().toString());
        assertTrue(store.getPrefs().getBoolean("print_use_logo", false));
        // The 500-pixel-wide picture is stored 320 wide.
        assertEquals(320, store.getLogo(0).getWidth());
        RecyclerView list = fragment.getListView();
        // Row views exist only once laid out and bound, so the test scrolls to the logo's row and
        // idles before reading it.
        int row = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(logo);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView shown = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.image);
        // The preview in the row is 252 wide, not the stored 320.
        assertEquals(252, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        logo.performClick();
        ((NavigationView) dialog().findViewById(R.id.logo_menu)).getMenu().performIdentifierAction(R.id.menu2, 0);
        assertEquals("Tidak dipakai", logo.getSummary().toString());
        // Removing the logo clears the stored picture as well as the summary.
        assertNull(store.getLogo(0));

        pref("print_header").callChangeListener("Konter Budi Cell");
        assertEquals("Konter Budi Cell", pref("print_header").getSummary().toString());
    }

    @Test
    public void aThemeIsAppliedAndHomeRestartedAndTheScreenSurvivesRecreation() {
        open("/in-app/settings");
        // A rotation re-creates the screen: its fragment is built again.
        controller.recreate();
        shown(controller.get());
        pref("app_theme_name").callChangeListener("Gelap");
        shadowOf(Looper.getMainLooper()).idle();
        // The night mode is process-wide, which is why the end of the test sets it back to
        // following the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(2, store.getPrefs().getInt("app_theme_id", 0));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home starts as a new task with the old one cleared, and this screen finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void theFingerprintSwitchFlipsOnlyAfterTheSensorAccepts() {
        open("/in-app/settings");
        TwoStatePreference fingerprint = pref("pref_fingerprint");
        assertTrue(fingerprint.isEnabled());
        fingerprint.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A click alone must not flip the switch. It flips only after the sensor accepts.
        assertFalse(fingerprint.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fingerprint.isChecked());
        assertTrue(store.getPrefs().getBoolean("pref_fingerprint", false));
    }
}
