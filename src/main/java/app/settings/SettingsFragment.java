package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.pasarkuota.apk.R;
import com.w38s.HomeActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import d.b_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertBuilder;
import app.checkout.ChatLauncher;
import app.checkout.PinDialogHelper;
import app.config.AppDataStore;
import app.config.UserAccount;

import loading.LoadingDialog;

import app.text.StringUtils;

import util.ApiClient;
import util.ToastHelper;

public class SettingsFragment extends PreferenceFragmentCompat {
    Activity activity;
    AppDataStore sessionStore;
    UserAccount account;
    JSONArray settings;
    ApiClient apiClient;

    ActivityResultLauncher<String> logoPicker;
    ImagePreference logoPreference;

    // Shows the selected entry (list) or the entered text (edit text) as the summary
    private static boolean updateSummary(Preference preference, Object value) {
        String newValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // A value not among the entry values gives index -1, and the summary is blanked rather
            // than indexing out of range.
            int selectedIndex = listPreference.R0(newValue);
            newValue = (selectedIndex >= 0)
                    ? listPreference.S0()[selectedIndex].toString()
                    : "";
        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }
        preference.A0(newValue);
        return true;
    }

    Preference.OnPreferenceChangeListener logoChangeListener = SettingsFragment::updateSummary;

    /**
     * Settings arrive as a JSON array string; null or unparsable text leaves the field null, which
     * later triggers a remote load or the built-in section list.
     */
    public SettingsFragment(Activity activity, UserAccount account, String settings) {
        this.activity = activity;
        this.sessionStore = AppDataStore.getInstance(getContext());
        this.apiClient = new ApiClient(activity);
        this.account = account;

        if(settings!=null) {
            try {
                this.settings = new JSONArray(settings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false so the click is treated as not consumed by the preference itself.
     */
    private boolean openUrl(String url, Preference preference) {
        sessionStore.handleUrl(url);
        return false;
    }

    interface SettingsCallback {
        void onResult(String response);
    }

    /**
     * Sends one setting change to the server. With refresh a blocking dialog covers the screen and
     * the whole screen is rebuilt on success; without it only this preference is disabled until
     * the reply arrives.
     */
    void saveSettingRemote(final Preference preference, final String key, final JSONObject jsonObject, String value, String pin, boolean refresh, SettingsFragment.SettingsCallback callback) {
        final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        if(refresh) dialog.show();
        else if(preference!=null) preference.n0(false);

        Map<String, String> params = sessionStore.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", (refresh?"1":"0"));

        apiClient.request(sessionStore.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The local "custom_set_" copy is dropped on both success and error, so the server
                // stays the only source of the value.
                sessionStore.getPrefs().edit().remove("custom_set_" + key).apply();
                if(refresh) dialog.dismiss();
                else if(preference!=null) preference.n0(true);

                // A supplied callback takes over all reply handling, including the error toasts
                // and the restore below.
                if(callback!=null) callback.onResult(response);
                else {
                    try {
                        JSONObject json = new JSONObject(response);
                        if(json.getBoolean("success")) {
                            if(json.has("settings")) {
                                if(json.getJSONObject("settings").getBoolean("success")) {
                                    if(json.getJSONObject("settings").has("results"))
                                        settings = json.getJSONObject("settings").getJSONArray("results");

                                    if(json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                        ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                    }
                                } else {
                                    // restore
                                    if(preference!=null) applyItemOptions(preference, jsonObject);
                                    
                                    if(json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                        ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                    }
                                }
                            }
                            // The rebuild runs even when the settings block is missing or failed,
                            // as long as the top-level success is true.
                            if(refresh) buildScreen();
                        } else {
                            ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                        }
                    } catch (JSONException e) {
                        ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String response) {
                sessionStore.getPrefs().edit().remove("custom_set_" + key).apply();
                if(refresh) dialog.dismiss();
                else if(preference!=null) preference.n0(true);
                ToastHelper.make(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    private void addDisplaySection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.display);
        category.r0(false);
        screen.K0(category);

        // App Theme
        final String[] themeOptions = sessionStore.getThemeOptions();
        // The stored theme id indexes themeOptions; an id past the end falls back to entry 0, both
        // for the summary and the selected index.
        int appTheme = sessionStore.getPrefs().getInt("app_theme_id", 0);
        ListPreference mAppTheme = new ListPreference(activity);
        mAppTheme.t0("app_theme_name");
        mAppTheme.C0(R.string.theme);
        mAppTheme.P0(R.string.theme);
        mAppTheme.r0(false);
        mAppTheme.A0((appTheme<themeOptions.length)?themeOptions[appTheme]:themeOptions[0]);
        mAppTheme.X0(themeOptions);
        mAppTheme.Y0(themeOptions);
        mAppTheme.a1((appTheme<themeOptions.length)?appTheme:0);
        mAppTheme.w0(this::onThemeChange);
        category.K0(mAppTheme);
    }

    /**
     * Ids written here are 0 for system, 1 for light and 2 for dark, matched against localized
     * strings. A value matching none still restarts the home screen without changing the mode.
     */
    private boolean onThemeChange(Preference preference, Object newValue) {
        if (newValue.toString().equals(getString(R.string.default_system))) {
            sessionStore.getPrefs().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();

            // For "system" the current night state is pinned explicitly from the configuration
            // rather than following the system.
            boolean darkModeOn = ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            if (darkModeOn) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if(newValue.toString().equals(getString(R.string.light))) {
            sessionStore.getPrefs().edit().putInt("app_theme_id", 1).putBoolean("disabled_restart", true).apply();

            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if(newValue.toString().equals(getString(R.string.dark))) {
            sessionStore.getPrefs().edit().putInt("app_theme_id", 2).putBoolean("disabled_restart", true).apply();

            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        ((AppCompatActivity) activity).getDelegate().f();

        // The task is cleared and the home screen restarted so every activity picks up the new
        // night mode.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        // The "disabled_restart" flag is set before the restart and cleared right after it;
        // anything reading it must do so within that window.
        sessionStore.getPrefs().edit().remove("disabled_restart").apply();
        // Returns false so the list preference does not persist the value itself; app_theme_id is
        // the stored state.
        return false;
    }

    /**
     * Remove, use and unuse show only when a logo image exists; "use" and "unuse" are mutually
     * exclusive based on the current summary text.
     */
    private boolean prepareLogoMenu(Menu menu, AlertDialog popupMenu, Preference preference) {
        menu.findItem(R.id.menu2).setVisible(logoPreference.getImage()!=null);
        menu.findItem(R.id.menu3).setVisible(logoPreference.getImage()!=null);
        menu.findItem(R.id.menu4).setVisible(logoPreference.getImage()!=null);

        if(logoPreference.z()!=null && logoPreference.z().toString().equals(getString(R.string.used))) {
            menu.findItem(R.id.menu3).setVisible(false);
            menu.findItem(R.id.menu4).setVisible(logoPreference.getImage()!=null);
        } else {
            menu.findItem(R.id.menu3).setVisible(logoPreference.getImage()!=null);
            menu.findItem(R.id.menu4).setVisible(false);
        }

        popupMenu.show();
        return false;
    }

    private boolean unuseLogo(AlertDialog popupMenu, MenuItem menuItem) {
        sessionStore.getPrefs().edit().remove("print_use_logo").apply();
        popupMenu.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
        return true;
    }

    private boolean useLogo(AlertDialog popupMenu, MenuItem menuItem) {
        sessionStore.getPrefs().edit().putBoolean("print_use_logo", true).apply();
        popupMenu.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
        return true;
    }

    private boolean removeLogo(AlertDialog popupMenu, MenuItem menuItem) {
        // Removing the logo also clears the use flag, so printing cannot refer to a missing logo.
        sessionStore.getPrefs().edit().remove("logo").remove("print_use_logo").apply();
        popupMenu.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
        logoPreference.setImage(null, true);
        return true;
    }

    private boolean pickLogo(AlertDialog popupMenu, MenuItem menuItem) {
        popupMenu.dismiss();

        logoPicker.launch("image/*");
        return true;
    }

    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.print_receipt);
        category.r0(false);
        screen.K0(category);

        // Paper Size
        ListPreference mPaperSize = new ListPreference(activity);
        mPaperSize.t0("print_size");
        mPaperSize.C0(R.string.paper_size);

        String paperSize = sessionStore.getPrefs().getString("print_size", "58mm");
        mPaperSize.A0(paperSize);
        mPaperSize.X0(sessionStore.getPrinterPaperSizes());
        mPaperSize.Y0(sessionStore.getPrinterPaperSizes());
        mPaperSize.P0(R.string.paper_size);
        // Any stored size other than "58mm" selects index 1, so this assumes the paper size list
        // has at least two entries in that order.
        mPaperSize.a1(paperSize.equals("58mm")?0:1);
        mPaperSize.r0(false);
        category.K0(mPaperSize);

        // Print Logo
        logoPreference = new ImagePreference(activity);
        logoPreference.D0(getString(R.string.logo));
        logoPreference.r0(false);
        // Without a stored logo the summary always reads "not used", whatever print_use_logo
        // holds.
        Bitmap logo = sessionStore.getLogo(1);
        if(logo!=null) {
            logoPreference.setImage(logo, false);
            logoPreference.A0(sessionStore.getPrefs().getBoolean("print_use_logo", false)?getString(R.string.used):getString(R.string.not_used));
        } else {
            logoPreference.setImage(null, false);
            logoPreference.A0(getString(R.string.not_used));
        }

        NavigationView popupMenu = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        final Menu menu = popupMenu.getMenu();
        AlertBuilder alertBuilder = new AlertBuilder(activity);
        alertBuilder.setCancelable(true);
        alertBuilder.setView(popupMenu);
        // The menu dialog is created once per section build and reused on every logo tap.
        final AlertDialog logoMenu = alertBuilder.create();

        menu.findItem(R.id.menu1).setOnMenuItemClickListener(menuItem -> pickLogo(logoMenu, menuItem));
        menu.findItem(R.id.menu2).setOnMenuItemClickListener(menuItem -> removeLogo(logoMenu, menuItem));
        menu.findItem(R.id.menu3).setOnMenuItemClickListener(menuItem -> useLogo(logoMenu, menuItem));
        menu.findItem(R.id.menu4).setOnMenuItemClickListener(menuItem -> unuseLogo(logoMenu, menuItem));

        logoPreference.x0(preference -> prepareLogoMenu(menu, logoMenu, preference));
        category.K0(logoPreference);

        // Print Header
        EditTextPreference mHeader = new EditTextPreference(activity);
        mHeader.t0("print_header");
        mHeader.C0(R.string.header);
        mHeader.P0(R.string.header);
        mHeader.A0(sessionStore.getPrefs().getString("print_header", ""));
        mHeader.r0(false);
        bindEditPreference(mHeader);
        category.K0(mHeader);

        // Print Footer
        EditTextPreference mFooter = new EditTextPreference(activity);
        mFooter.t0("print_footer");
        mFooter.Q0(getString(R.string.footer));
        mFooter.D0(getString(R.string.footer));
        mFooter.A0(sessionStore.getPrefs().getString("print_footer", ""));
        mFooter.r0(false);
        bindEditPreference(mFooter);
        category.K0(mFooter);

        SwitchPreferenceCompat printHelpTag = new SwitchPreferenceCompat(activity);
        printHelpTag.t0("print_show_form");
        printHelpTag.D0(getString(R.string.show_settings));
        printHelpTag.A0(getString(R.string.help_print_message));
        printHelpTag.r0(false);
        category.K0(printHelpTag);
    }

    private void loadAccount() {
        final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        dialog.show();

        Map<String, String> params = sessionStore.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        apiClient.request(sessionStore.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        account = UserAccount.fromJson(json.getJSONObject("account_details").getJSONObject("results"));

                        if(json.has("settings"))
                            if(json.getJSONObject("settings").getBoolean("success"))
                                settings = json.getJSONObject("settings").getJSONArray("results");
                        buildScreen();
                    } else {
                        try {
                            buildScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    try {
                        buildScreen();
                    } catch (JSONException ex) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String response) {
                dialog.dismiss();
                try {
                    buildScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateSecuritySettingsRemote(final Preference preference, String otp, boolean loginNotify, boolean orderVerify) {
        preference.n0(false);
        Map<String, String> params = sessionStore.buildRequestParams();
        params.put("otp", otp);
        params.put("login_notify", (loginNotify ? "1" : "0"));
        params.put("password_verify", (orderVerify ? "yes" : "no"));
        apiClient.request(sessionStore.buildApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                preference.n0(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if(!json.getBoolean("success"))
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String response) {
                preference.n0(true);
                ToastHelper.make(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    private boolean openPasswordScreen(Preference preference) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * The summary label is looked up by the value's index in entryValues2; a value outside that
     * array gives index -1 and throws.
     */
    private boolean onOtpChange(ListPreference preference, String[] entryValues, String[] entryValues2, SwitchPreference loginNotify, SwitchPreference orderVerify, Preference preference2, Object newValue) {
        preference.Z0(newValue.toString());
        preference.A0(entryValues[(Arrays.asList(entryValues2).indexOf(newValue.toString()))]);

        // The local copy is dropped and false is returned, so the server request, not the
        // framework, owns the stored value.
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        // All three security flags are sent together, so each change resends the current state of
        // the other two.
        updateSecuritySettingsRemote(preference, preference.V0(), loginNotify.J0(), orderVerify.J0());
        return false;
    }

    private boolean onLoginNotifyChange(SwitchPreference preference, ListPreference otpPreference, SwitchPreference orderVerify, Preference preference2, Object newValue) {
        preference.K0((boolean)newValue);

        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        updateSecuritySettingsRemote(preference, otpPreference.V0(), preference.J0(), orderVerify.J0());
        return false;
    }

    private boolean onOrderVerifyChange(SwitchPreference preference, ListPreference otpPreference, SwitchPreference loginNotify, Preference preference2, Object newValue) {
        preference.K0((boolean)newValue);

        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        updateSecuritySettingsRemote(preference, otpPreference.V0(), loginNotify.J0(), preference.J0());
        return false;
    }

    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(this.activity);
        category.C0(R.string.security);
        category.r0(false);
        screen.K0(category);

        //Change password
        final Preference preference = new Preference(this.activity);
        preference.C0(R.string.password);
        preference.z0(R.string.change_password);
        preference.r0(false);
        preference.x0(this::openPasswordScreen);
        category.K0(preference);

        // OTP
        String sms = getString(R.string.otp_to_sms);
        // For this one host the SMS label is shown as WhatsApp; the submitted value stays "sms".
        if(sessionStore.getHost().equals("reseller.example")) sms = sms.replace("SMS", "WhatsApp");
        String[] otpEntries =  {getString(R.string.otp_to_email), sms, getString(R.string.otp_disabled)};
        String[] otpEntryValues = {"email", "sms", "none"};

        final ListPreference otpPreference = new ListPreference(activity);
        otpPreference.t0("pref_otp");
        otpPreference.C0(R.string.otp_label);
        otpPreference.P0(R.string.otp_label);
        // An empty or null OTP setting from the account is shown as "none", which keeps the
        // indexOf lookup below in range.
        otpPreference.Z0((account.getSecurity().getOtp()!=null && !account.getSecurity().getOtp().isEmpty())?account.getSecurity().getOtp():"none");
        otpPreference.A0(otpEntries[Arrays.asList(otpEntryValues).indexOf(otpPreference.V0())]);
        otpPreference.r0(false);
        otpPreference.X0(otpEntries);
        otpPreference.Y0(otpEntryValues);
        category.K0(otpPreference);

        // Login Notify
        final SwitchPreference loginNotify = new SwitchPreference(this.activity);
        loginNotify.t0("pref_login_notify");
        loginNotify.C0(R.string.login_notify);
        loginNotify.r0(false);
        loginNotify.z0(R.string.login_notify_label);
        loginNotify.m0(account.getSecurity().isLoginNotify());
        // The checked state is set from the default just applied so the switch reflects the
        // account, not any earlier stored value.
        loginNotify.K0(loginNotify.J0());
        category.K0(loginNotify);

        // Order Verify
        final SwitchPreference orderVerify = new SwitchPreference(this.activity);
        orderVerify.t0("pref_order_verify");
        orderVerify.C0(R.string.order_verify_title);
        orderVerify.r0(false);
        orderVerify.z0(R.string.order_verify_label);
        orderVerify.m0(account.getSecurity().isOrderVerify());
        orderVerify.K0(orderVerify.J0());
        category.K0(orderVerify);

        otpPreference.w0((preference1, newValue) -> this.onOtpChange(otpPreference, otpEntries, otpEntryValues, loginNotify, orderVerify, preference1, newValue));
        loginNotify.w0((preference1, newValue) -> this.onLoginNotifyChange(loginNotify, otpPreference, orderVerify, preference1, newValue));
        orderVerify.w0((preference1, newValue) -> this.onOrderVerifyChange(orderVerify, otpPreference, loginNotify, preference1, newValue));
    }

    private void addPinCategory(PreferenceScreen screen) {
        final PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.pin_and_finger_print);
        category.r0(false);
        screen.K0(category);

        // Change pin
        final Preference preference = new Preference(activity);
        preference.C0(R.string.change_pin);
        preference.r0(false);
        preference.x0(this::openPinSetup);
        category.K0(preference);

        // Opening settings with action "edit-pin" launches the PIN setup flow immediately.
        if(activity.getIntent().hasExtra("action") && activity.getIntent().getStringExtra("action").equals("edit-pin")) {
            ChatLauncher chat = new ChatLauncher(activity);
            chat.show();
        }

        // PIN Transaction
        final SwitchPreferenceCompat pinTrx = new SwitchPreferenceCompat(activity);
        pinTrx.t0("pref_use_pin_trx");
        pinTrx.C0(R.string.pin_trx);
        pinTrx.r0(false);
        pinTrx.A0(getString(R.string.pin_trx_summary));
        pinTrx.w0((preference1, newValue) -> onPinTrxChange(pinTrx, preference1, newValue));
        category.K0(pinTrx);

        // PIN App
        final SwitchPreferenceCompat pinApp = new SwitchPreferenceCompat(activity);
        pinApp.t0("pref_use_pin_app");
        pinApp.C0(R.string.pin_app);
        pinApp.r0(false);
        pinApp.A0(getString(R.string.pin_app_summary));
        pinApp.w0((preference1, newValue) -> onPinAppChange(pinApp, preference1, newValue));
        category.K0(pinApp);

        // Fingerprint
        final SwitchPreferenceCompat fingerprint = new SwitchPreferenceCompat(activity);
        fingerprint.t0("pref_fingerprint");
        fingerprint.C0(R.string.finger_print);
        fingerprint.r0(false);
        // The switch starts disabled and is enabled only when weak biometrics are available;
        // otherwise it is forced off and stored as false.
        fingerprint.n0(false);
        fingerprint.A0(getString(R.string.finger_print_summary));
        category.K0(fingerprint);

        if(BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprint.n0(true);
        } else {
            fingerprint.K0(false);
            sessionStore.getPrefs().edit().putBoolean(fingerprint.o(), false).apply();
        }

        fingerprint.w0((preference1, newValue) -> onFingerprintChange(fingerprint, preference1, newValue));
    }

    /**
     * Returns false so the switch flips only after a successful biometric prompt.
     */
    private boolean onFingerprintChange(SwitchPreferenceCompat preference, Preference preference2, Object newValue) {
        showBiometricPrompt(preference);
        return false;
    }

    private boolean onPinAppChange(SwitchPreferenceCompat preference, Preference preference2, Object newValue) {
        PinDialogHelper pinDialog = new PinDialogHelper(activity);
        pinDialog.setListener(new PinAppConfirmCallback(this, preference));

        pinDialog.showDialog();
        return false;
    }

    private boolean onPinTrxChange(SwitchPreferenceCompat preference, Preference preference2, Object newValue) {
        PinDialogHelper pinDialog = new PinDialogHelper(activity);
        pinDialog.setListener(new PinTrxConfirmCallback(this, preference));

        pinDialog.showDialog();
        return false;
    }

    private boolean openPinSetup(Preference preference) {
        new ChatLauncher(activity).show();
        return false;
    }

    /**
     * Sends the inverse of the current checked state; the switch and its stored value flip only
     * after the server reports success.
     */
    final void saveSwitchSetting(SwitchPreferenceCompat preference, String pin) {
        String key = preference.o();
        String value = (preference.J0()?"0":"1");

        saveSettingRemote(preference, key, null, value, pin, false, new SettingsFragment.SettingsCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        if(json.has("settings")) {
                            if(json.getJSONObject("settings").getBoolean("success")) {
                                sessionStore.getPrefs().edit().putBoolean(preference.o(), !preference.J0()).apply();
                                preference.K0(!preference.J0());

                                if(json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                }
                            } else {
                                if(json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets a control to the server item's options and default value; a null item does nothing.
     * DropDownPreference is tested before ListPreference because it is a subclass.
     */
    final void applyItemOptions(Preference preference, JSONObject item) throws JSONException {
        if(item==null) return;

        if(preference instanceof DropDownPreference) {
            DropDownPreference mItem = (DropDownPreference) preference;
            JSONArray items = item.getJSONArray("items");
            // An empty items array leaves the current entries untouched.
            if(items.length()==0) return;

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for(int i=0; i<items.length(); i++) {
                JSONObject jItem = items.getJSONObject(i);
                entries[i] = jItem.getString("label");
                entryValues[i] = jItem.getString("value");
            }

            mItem.X0(entries);
            mItem.Y0(entryValues);
            mItem.Z0(item.getString("defaultValue"));
        } else if(preference instanceof SwitchPreference) {
            SwitchPreference mItem = (SwitchPreference) preference;
            mItem.m0(item.getBoolean("defaultValue"));
            mItem.K0(item.getBoolean("defaultValue"));
        } else if(preference instanceof CheckBoxPreference) {
            CheckBoxPreference mItem = (CheckBoxPreference) preference;
            mItem.m0(item.getBoolean("defaultValue"));
            mItem.K0(item.getBoolean("defaultValue"));
        } else if(preference instanceof ListPreference) {
            ListPreference mItem = (ListPreference) preference;
            JSONArray items = item.getJSONArray("items");
            if(items.length()<=0) return;

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for(int i=0; i<items.length(); i++) {
                JSONObject jItem = items.getJSONObject(i);
                entries[i] = jItem.getString("label");
                entryValues[i] = jItem.getString("value");
            }

            mItem.X0(entries);
            mItem.Y0(entryValues);
            mItem.Z0(item.getString("defaultValue"));
        } else if(preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference mItem = (MultiSelectListPreference) preference;
            JSONArray items = item.getJSONArray("items");

            // The default is a comma-separated list, for example "a,b" selects values a and b; an
            // empty default yields a set holding one empty string.
            Set<String> DValues = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for(int i=0; i<items.length(); i++) {
                JSONObject jItem = items.getJSONObject(i);
                entries[i] = jItem.getString("label");
                entryValues[i] = jItem.getString("value");
            }

            mItem.U0(entries);
            mItem.V0(entryValues);
            mItem.W0(DValues);
        } else if(preference instanceof EditTextPreference) {
            EditTextPreference mItem = (EditTextPreference) preference;
            mItem.T0(item.getString("defaultValue"));
        }
    }

    private void addDropDownItem(PreferenceCategory category, JSONObject item) throws JSONException {
        JSONArray items = item.getJSONArray("items");
        if(items.length()==0) return;

        final DropDownPreference preference = new DropDownPreference(activity);
        String key = item.getString("key");
        // The "custom_set_" prefix keeps server-defined keys apart from local preference keys; the
        // bare key is what is sent to the server.
        preference.t0("custom_set_" + key);
        preference.D0(item.getString("title"));
        // The dialog title reuses the preference title set just above.
        preference.Q0(preference.B());
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        preference.n0(item.getBoolean("enable"));
        applyItemOptions(preference, item);
        preference.r0(false);
        // A tap drops the local copy so the control reflects server state rather than a stale
        // saved value.
        preference.x0(prefer -> resetDropDownPreference(preference, prefer));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.w0((prefer, newValue) -> onDropDownChange(preference, pinVerification, key, item, refresh, prefer, newValue));
        category.K0(preference);
    }

    private boolean onDropDownChange(final DropDownPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference preference2, Object newValue) {
        // The control shows the new value at once; a rejected save or a cancelled PIN restores the
        // default through applyItemOptions.
        preference.Z0(newValue.toString());
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new DropDownConfirmCallback(this, preference, key, item, newValue, refresh, preference2));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetDropDownPreference(DropDownPreference preference, Preference preference2) {
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        return false;
    }

    private void addSwitchItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final SwitchPreference preference = new SwitchPreference(activity);
        String key = item.getString("key");
        preference.t0("custom_set_" + key);
        preference.D0(item.getString("title"));
        preference.n0(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        applyItemOptions(preference, item);
        preference.r0(false);
        preference.x0(prefer -> resetSwitchPreference(preference, prefer));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.w0((prefer, newValue) -> onSwitchChange(preference, pinVerification, key, item, refresh, prefer, newValue));
        category.K0(preference);
    }

    private boolean onSwitchChange(final SwitchPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference preference2, Object newValue) {
        preference.K0((boolean)newValue);
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new SwitchConfirmCallback(this, preference, key, item, newValue, refresh, preference2));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetSwitchPreference(SwitchPreference preference, Preference preference2) {
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        return false;
    }

    private void addCheckBoxItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final CheckBoxPreference preference = new CheckBoxPreference(activity);
        String key = item.getString("key");
        preference.t0("custom_set_" + key);
        preference.D0(item.getString("title"));
        preference.n0(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        applyItemOptions(preference, item);
        preference.r0(false);
        preference.x0(prefer -> resetCheckBoxPreference(preference, prefer));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.w0((prefer, newValue) -> onCheckBoxChange(preference, pinVerification, key, item, refresh, prefer, newValue));
        category.K0(preference);
    }

    private boolean onCheckBoxChange(final CheckBoxPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference preference2, Object newValue) {
        preference.K0((boolean)newValue);
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new CheckBoxConfirmCallback(this, preference, key, item, newValue, refresh, preference2));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetCheckBoxPreference(CheckBoxPreference preference, Preference preference2) {
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        return false;
    }

    private void addMultiSelectItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final MultiSelectListPreference preference = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        preference.t0("custom_set_" + key);
        preference.D0(item.getString("title"));
        preference.Q0(preference.B());
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        preference.n0(item.getBoolean("enable"));
        applyItemOptions(preference, item);
        preference.r0(false);
        preference.x0(prefer -> resetMultiSelectPreference(preference, prefer));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.w0((prefer, newValue) -> onMultiSelectChange(preference, pinVerification, key, item, refresh, prefer, newValue));
        category.K0(preference);
    }

    private boolean onMultiSelectChange(final MultiSelectListPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference preference2, Object newValue) {
        // The selected set is joined with commas, for example {"a","b"} becomes "a,b"; set order
        // is not fixed.
        Set<String> set = (Set<String>) newValue;
        preference.W0(set);

        int size = set.size();
        String[] values = new String[size];
        Iterator<String> iterator = set.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            values[i++] = iterator.next();
        }

        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new MultiSelectConfirmCallback(this, preference, key, item, StringUtils.join(values, ","), refresh, preference2));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, StringUtils.join(values, ","), "", refresh, null);
        }
        return false;
    }

    private boolean resetMultiSelectPreference(MultiSelectListPreference preference, Preference preference2) {
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        return false;
    }

    private void addEditTextItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final EditTextPreference preference = new EditTextPreference(activity);
        String key = item.getString("key");
        preference.t0("custom_set_" + key);
        preference.D0(item.getString("title"));
        preference.Q0(item.getString("title"));
        preference.n0(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        applyItemOptions(preference, item);
        preference.r0(false);
        preference.x0(prefer -> resetEditTextPreference(preference, prefer));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.w0((prefer, newValue) -> onEditTextChange(preference, pinVerification, key, item, refresh, prefer, newValue));
        category.K0(preference);
    }

    private boolean onEditTextChange(final EditTextPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference preference2, Object newValue) {
        preference.T0(newValue.toString());
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new EditTextConfirmCallback(this, preference, key, item, newValue, refresh, preference2));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetEditTextPreference(EditTextPreference preference, Preference preference2) {
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        return false;
    }

    private void addListItem(PreferenceCategory category, JSONObject item) throws JSONException {
        JSONArray items = item.getJSONArray("items");
        if(items.length()==0) return;

        final ListPreference preference = new ListPreference(activity);
        String key = item.getString("key");
        preference.t0("custom_set_" + key);
        preference.D0(item.getString("title"));
        preference.Q0(preference.B());
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        preference.n0(item.getBoolean("enable"));
        applyItemOptions(preference, item);
        preference.r0(false);
        preference.x0(prefer -> resetListPreference(preference, prefer));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.w0((prefer, newValue) -> onListChange(preference, pinVerification, key, item, refresh, prefer, newValue));
        category.K0(preference);
    }

    private boolean onListChange(final ListPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference preference2, Object newValue) {
        preference.Z0(newValue.toString());
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new ListConfirmCallback(this, preference, key, item, newValue, refresh, preference2));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetListPreference(ListPreference preference, Preference preference2) {
        sessionStore.getPrefs().edit().remove(preference.o()).apply();
        return false;
    }

    private void addUrlItem(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference preference = new Preference(activity);
        preference.D0(item.getString("title"));
        preference.n0(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.A0(item.getString("summary"));
        preference.r0(false);

        final String url = item.getString("defaultValue");
        preference.x0(prefer -> openUrl(url, prefer));
        category.K0(preference);
    }

    /**
     * Plain strings in settings name the built-in sections in order; a name prefixed with "_"
     * suppresses that section. Objects become server-defined categories.
     */
    public void buildScreen() throws JSONException {
        if(settings==null)
            settings = new JSONArray().put("display").put("pin").put("print").put("security");

        PreferenceScreen screen = this.t();
        // The screen is cleared first so a rebuild after refresh does not duplicate sections.
        screen.S0();
        ArrayList<String> addedTags = new ArrayList<>();
        for(int i = 0; i<settings.length(); i++) {
            if(settings.get(i) instanceof String) {
                addedTags.add(settings.getString(i));
                switch (settings.getString(i)) {
                    case "print":
                        addPrintSection(screen);
                        break;
                    case "pin":
                        addPinCategory(screen);
                        break;
                    case "security":
                        addSecuritySection(screen);
                        break;
                    case "display":
                        addDisplaySection(screen);
                        break;
                }
            } else if(settings.get(i) instanceof JSONObject) {
                JSONObject set = settings.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.D0(set.getString("title"));
                category.n0(set.getBoolean("enable"));
                category.r0(false);
                screen.K0(category);

                JSONArray items = set.getJSONArray("items");
                for(int j = 0; j<items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    switch(item.getString("type")) {
                        case "switch":
                            addSwitchItem(category, item);
                            break;
                        case "editText":
                            addEditTextItem(category, item);
                            break;
                        case "dropDown":
                            addDropDownItem(category, item);
                            break;
                        case "checkbox":
                            addCheckBoxItem(category, item);
                            break;
                        case "list":
                            addListItem(category, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectItem(category, item);
                            break;
                        case "url":
                            addUrlItem(category, item);
                            break;
                    }
                }
            }
        }

        // Built-in sections not listed and not suppressed are appended after the listed ones.
        if(!addedTags.contains("display") && !addedTags.contains("_display")) addDisplaySection(screen);
        if(!addedTags.contains("pin") && !addedTags.contains("_pin")) addPinCategory(screen);
        if(!addedTags.contains("print") && !addedTags.contains("_print")) addPrintSection(screen);
        if(!addedTags.contains("security") && !addedTags.contains("_security")) addSecuritySection(screen);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The picker must be registered here, during creation, because activity result
        // registration is not allowed once the fragment is started.
        this.logoPicker = registerForActivityResult(new b_2(), this::onLogoPicked);
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Without both settings and account the screen is built only after the remote load, which
        // builds it even on failure.
        if(settings==null || account==null) loadAccount();
        else {
            try {
                buildScreen();
            } catch (JSONException e) {
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                activity.onBackPressed();
            }
        }
    }

    private void onLogoPicked(Uri uri) {
        if(uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                // Both scaled copies keep the aspect ratio; for example a 1000 by 500 image gives
                // 252 by 126 and 320 by 160.
                float imgRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                //logo for thumbnail
                int imgWidth = 252;
                int imgHeight = Math.round(imgWidth / imgRatio);
                final Bitmap img1 = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);

                //logo for print
                imgWidth = 320;
                imgHeight = Math.round(imgWidth / imgRatio);
                final Bitmap img2 = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);

                // Only the 320-pixel copy is stored for printing, as a Base64 PNG; the 252-pixel
                // copy is only shown in the preference.
                sessionStore.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmap(img2)).apply();
                logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(img1, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private void bindEditPreference(Preference preference) {
        preference.w0(logoChangeListener);
        // Called once with the stored value so the summary is filled before any edit.
        logoChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.o(), ""));
    }

    private void showBiometricPrompt(final SwitchPreferenceCompat preference) {
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.h(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The switch and its stored value flip only on successful authentication; errors
                // and failures leave both unchanged.
                sessionStore.getPrefs().edit().putBoolean(preference.o(), !preference.J0()).apply();
                preference.K0(!preference.J0());
            }
        });

        // The prompt asks for strong biometrics although availability was checked with the weak
        // class.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .e(getString(R.string.finger_print))
                .c(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .d(getString(R.string.cancel)).build());
    }
}
