/*
 * Builds the settings screen from a JSON array that mixes built-in section tags and
 * server-described categories of items. The array and the account come either from the constructor
 * or from loadAccount, and buildScreen turns them into the preference tree. buildScreen runs again
 * after any save marked refreshOnChange. Change listeners return false, so the framework stores
 * nothing itself: each handler sets the shown value, then calls saveSettingRemote directly or
 * after a PIN dialog. The confirm-callback classes call back into saveSettingRemote or
 * applyItemOptions. Local options (theme, receipt printing, logo, PIN and fingerprint switches)
 * are kept in sessionStore's shared preferences.
 */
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

import androidx.activity.result.contract.ActivityResultContracts;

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
    /**
     * Entries are either plain strings naming built-in sections or objects describing a category
     * with items. It stays null until parsed or loaded, and buildScreen then fills in a default.
     */
    JSONArray settings;
    ApiClient apiClient;

    /**
     * Registered in onCreatePreferences and launched by pickLogo; the picked image arrives in
     * onLogoPicked.
     */
    ActivityResultLauncher<String> logoPicker;
    /**
     * Created by addPrintSection; the logo menu handlers and onLogoPicked all use it, so they can
     * only run once the print section exists.
     */
    ImagePreference logoPreference;

    // Shows the selected entry (list) or the entered text (edit text) as the summary
    private static boolean updateSummary(Preference preference, Object value) {
        // For a list, the stored value is mapped to its visible entry label; a value not among the
        // entry values gives an empty summary.
        String newValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int selectedIndex = listPreference.findIndexOfValue(newValue);
            newValue = (selectedIndex >= 0)
                    ? listPreference.getEntries()[selectedIndex].toString()
                    : "";
        } else if (!(preference instanceof EditTextPreference)) {
            // Other preference types keep their summary. Returning true still lets the framework
            // store the value.
            return true;
        }
        preference.setSummary(newValue);
        return true;
    }

    /**
     * Returns true, so header and footer texts are stored by the framework under their own keys,
     * unlike the server-backed items.
     */
    Preference.OnPreferenceChangeListener summaryListener = SettingsFragment::updateSummary;

    /**
     * A null or unparsable settings string leaves settings null, which makes onCreatePreferences
     * fetch them through loadAccount.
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
     * The URL is handed to sessionStore.handleUrl. Returning false reports the click as not
     * consumed.
     */
    private boolean openUrl(String url, Preference preference) {
        sessionStore.handleUrl(url);
        return false;
    }

    /**
     * When given to saveSettingRemote, this receives the raw response and replaces the method's
     * own parsing, toasts and restore.
     */
    interface SettingsCallback {
        void onResult(String response);
    }

    /**
     * Saves one setting through the "get" endpoint with action "set". It sends the key, the value
     * string, the PIN (empty when none is needed) and the refresh flag. The reply then updates
     * settings, shows the server message and, when refresh is set, rebuilds the screen. jsonObject
     * is the item description used to restore the preference; it may be null, as from
     * saveSwitchSetting, and then no restore happens.
     */
    void saveSettingRemote(final Preference preference, final String key, final JSONObject jsonObject, String value, String pin, boolean refresh, SettingsFragment.SettingsCallback callback) {
        final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        // A refreshing save shows a blocking dialog because the whole screen is rebuilt
        // afterwards. Otherwise only this preference is disabled, so it cannot be changed again
        // before the reply.
        if(refresh) dialog.show();
        else if(preference!=null) preference.setEnabled(false);

        Map<String, String> params = sessionStore.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", (refresh?"1":"0"));

        apiClient.request(sessionStore.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Drops any locally stored value under the preference's key, on success and on
                // error alike. The next build then takes its values from the settings JSON.
                sessionStore.getPrefs().edit().remove("custom_set_" + key).apply();
                if(refresh) dialog.dismiss();
                else if(preference!=null) preference.setEnabled(true);

                // With a callback, all response handling below is skipped and left to the caller.
                if(callback!=null) callback.onResult(response);
                else {
                    try {
                        JSONObject json = new JSONObject(response);
                        if(json.getBoolean("success")) {
                            // The "settings" block carries the result of the set action; it may be
                            // missing, in which case only the optional refresh follows.
                            if(json.has("settings")) {
                                if(json.getJSONObject("settings").getBoolean("success")) {
                                    // The returned results replace the whole settings array, so a
                                    // following buildScreen shows the server's current state.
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
                            // The rebuild runs on any top-level success, whether or not the
                            // settings block itself succeeded.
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
                else if(preference!=null) preference.setEnabled(true);
                try {
                    // Puts the preference back to the item's defaultValue, since the handler had
                    // already shown the new value.
                    if(preference!=null) applyItemOptions(preference, jsonObject);
                } catch (JSONException ignored) {}
                ToastHelper.make(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    private void addDisplaySection(PreferenceScreen screen) {
        // Theme section: a single list whose entries and entry values are the same labels from
        // sessionStore.getThemeOptions().
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.display);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        // App Theme
        final String[] themeOptions = sessionStore.getThemeOptions();
        // app_theme_id is an index into themeOptions. An id at or past the end falls back to index
        // 0; with three options, a stored 3 shows themeOptions[0].
        int appTheme = sessionStore.getPrefs().getInt("app_theme_id", 0);
        ListPreference mAppTheme = new ListPreference(activity);
        mAppTheme.setKey("app_theme_name");
        mAppTheme.setTitle(R.string.theme);
        mAppTheme.setDialogTitle(R.string.theme);
        mAppTheme.setIconSpaceReserved(false);
        mAppTheme.setSummary((appTheme<themeOptions.length)?themeOptions[appTheme]:themeOptions[0]);
        mAppTheme.setEntries(themeOptions);
        // Values equal the visible labels, which is why onThemeChange compares against localized
        // strings.
        mAppTheme.setEntryValues(themeOptions);
        mAppTheme.setValueIndex((appTheme<themeOptions.length)?appTheme:0);
        mAppTheme.setOnPreferenceChangeListener(this::onThemeChange);
        category.addPreference(mAppTheme);
    }

    /**
     * Maps the chosen label to id 0 (system default), 1 (light) or 2 (dark) and sets the matching
     * night mode. A label matching none of the three leaves the stored id unchanged but still
     * restarts.
     */
    private boolean onThemeChange(Preference preference, Object newValue) {
        if (newValue.toString().equals(getString(R.string.default_system))) {
            // disabled_restart is written together with the id and removed again after the
            // activity finishes.
            sessionStore.getPrefs().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();

            // For the system default, the current configuration's night bit decides which fixed
            // mode is applied.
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
        ((AppCompatActivity) activity).getDelegate().applyDayNight();

        // HomeActivity is restarted with a cleared task, so every screen is recreated under the
        // new theme.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        sessionStore.getPrefs().edit().remove("disabled_restart").apply();
        // Returning false keeps the framework from storing the label. The stored id is the only
        // source of the selection on the next build.
        return false;
    }

    /**
     * Builds the logo menu from the current state each time the preference is clicked. Item 1 is
     * always shown. Item 2 is shown only when an image exists. Items 3 and 4 are shown only with
     * an image and only one at a time, chosen by the summary text.
     */
    private boolean prepareLogoMenu(Menu menu, AlertDialog popupMenu, Preference preference) {
        menu.findItem(R.id.menu2).setVisible(logoPreference.getImage()!=null);
        menu.findItem(R.id.menu3).setVisible(logoPreference.getImage()!=null);
        menu.findItem(R.id.menu4).setVisible(logoPreference.getImage()!=null);

        // The summary text equal to the "used" string is the state marker here, so it must stay in
        // step with print_use_logo.
        if(logoPreference.getSummary()!=null && logoPreference.getSummary().toString().equals(getString(R.string.used))) {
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
        // Only the flag is cleared; the stored logo and the image stay, so the logo can be used
        // again without being picked again.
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
        // Removes both the stored image and the flag, then clears the preview; the menu then
        // offers only picking.
        sessionStore.getPrefs().edit().remove("logo").remove("print_use_logo").apply();
        popupMenu.dismiss();
        logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
        logoPreference.setImage(null, true);
        return true;
    }

    private boolean pickLogo(AlertDialog popupMenu, MenuItem menuItem) {
        popupMenu.dismiss();

        // The filter limits the picker to images; the result arrives asynchronously in
        // onLogoPicked.
        logoPicker.launch("image/*");
        return true;
    }

    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        // Paper Size
        ListPreference mPaperSize = new ListPreference(activity);
        mPaperSize.setKey("print_size");
        mPaperSize.setTitle(R.string.paper_size);

        // Defaults to "58mm". Index 0 is chosen for "58mm" and index 1 for any other stored size,
        // so the order of getPrinterPaperSizes() must match.
        String paperSize = sessionStore.getPrefs().getString("print_size", "58mm");
        mPaperSize.setSummary(paperSize);
        mPaperSize.setEntries(sessionStore.getPrinterPaperSizes());
        mPaperSize.setEntryValues(sessionStore.getPrinterPaperSizes());
        mPaperSize.setDialogTitle(R.string.paper_size);
        mPaperSize.setValueIndex(paperSize.equals("58mm")?0:1);
        mPaperSize.setIconSpaceReserved(false);
        // With a key and no change listener, the framework stores the choice under print_size
        // itself.
        category.addPreference(mPaperSize);

        // Print Logo
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(getString(R.string.logo));
        logoPreference.setIconSpaceReserved(false);
        Bitmap logo = sessionStore.getLogo(1);
        if(logo!=null) {
            logoPreference.setImage(logo, false);
            // The used/not-used summary is read from print_use_logo only when a logo is stored;
            // without one it always reads "not used".
            logoPreference.setSummary(sessionStore.getPrefs().getBoolean("print_use_logo", false)?getString(R.string.used):getString(R.string.not_used));
        } else {
            logoPreference.setImage(null, false);
            logoPreference.setSummary(getString(R.string.not_used));
        }

        // The popup view and dialog are built once per section build, and the menu listeners below
        // capture this dialog.
        NavigationView popupMenu = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        final Menu menu = popupMenu.getMenu();
        AlertBuilder alertBuilder = new AlertBuilder(activity);
        alertBuilder.setCancelable(true);
        alertBuilder.setView(popupMenu);
        final AlertDialog logoMenu = alertBuilder.create();

        menu.findItem(R.id.menu1).setOnMenuItemClickListener(menuItem -> pickLogo(logoMenu, menuItem));
        menu.findItem(R.id.menu2).setOnMenuItemClickListener(menuItem -> removeLogo(logoMenu, menuItem));
        menu.findItem(R.id.menu3).setOnMenuItemClickListener(menuItem -> useLogo(logoMenu, menuItem));
        menu.findItem(R.id.menu4).setOnMenuItemClickListener(menuItem -> unuseLogo(logoMenu, menuItem));

        logoPreference.setOnPreferenceClickListener(preference -> prepareLogoMenu(menu, logoMenu, preference));
        category.addPreference(logoPreference);

        // Print Header
        EditTextPreference mHeader = new EditTextPreference(activity);
        mHeader.setKey("print_header");
        mHeader.setTitle(R.string.header);
        mHeader.setDialogTitle(R.string.header);
        mHeader.setSummary(sessionStore.getPrefs().getString("print_header", ""));
        mHeader.setIconSpaceReserved(false);
        // Attaches summaryListener and sets the initial summary from the stored text.
        bindEditPreference(mHeader);
        category.addPreference(mHeader);

        // Print Footer
        EditTextPreference mFooter = new EditTextPreference(activity);
        mFooter.setKey("print_footer");
        mFooter.setDialogTitle(getString(R.string.footer));
        mFooter.setTitle(getString(R.string.footer));
        mFooter.setSummary(sessionStore.getPrefs().getString("print_footer", ""));
        mFooter.setIconSpaceReserved(false);
        bindEditPreference(mFooter);
        category.addPreference(mFooter);

        // No listener: the framework stores the switch directly under print_show_form.
        SwitchPreferenceCompat printHelpTag = new SwitchPreferenceCompat(activity);
        printHelpTag.setKey("print_show_form");
        printHelpTag.setTitle(getString(R.string.show_settings));
        printHelpTag.setSummary(getString(R.string.help_print_message));
        printHelpTag.setIconSpaceReserved(false);
        category.addPreference(printHelpTag);
    }

    /**
     * Fetches account details and settings in one request, then builds the screen. The screen is
     * built even when the request or parsing fails, using whatever settings and account are
     * already held.
     */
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
                // A screen re-created or closed meanwhile (a theme change) has another fragment.
                if (!isAdded()) return;

                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        // The account is replaced only when the top-level request succeeded.
                        account = UserAccount.fromJson(json.getJSONObject("account_details").getJSONObject("results"));

                        // Settings are replaced only when their own block succeeded; otherwise the
                        // previous array, or the default list from buildScreen, is used.
                        if(json.has("settings"))
                            if(json.getJSONObject("settings").getBoolean("success"))
                                settings = json.getJSONObject("settings").getJSONArray("results");
                        buildScreen();
                    } else {
                        // On failure the screen is still built; a null account makes
                        // addSecuritySection show only the password entry.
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
                if (!isAdded()) return;
                try {
                    buildScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends OTP, login-notify and order-verify together, so each change handler passes the current
     * values of the other two. The preference stays disabled until the reply arrives.
     */
    private void updateSecuritySettingsRemote(final Preference preference, String otp, boolean loginNotify, boolean orderVerify) {
        preference.setEnabled(false);
        Map<String, String> params = sessionStore.buildRequestParams();
        params.put("otp", otp);
        params.put("login_notify", (loginNotify ? "1" : "0"));
        // Login notify is sent as "1"/"0", while order verification is sent as "yes"/"no".
        params.put("password_verify", (orderVerify ? "yes" : "no"));
        apiClient.request(sessionStore.buildApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                preference.setEnabled(true);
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
                preference.setEnabled(true);
                ToastHelper.make(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }

    private boolean openPasswordScreen(Preference preference) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * The summary label is looked up by the value's index in entryValues; a value outside that
     * array gives index -1 and throws.
     */
    private boolean onOtpChange(ListPreference preference, String[] entries, String[] entryValues, SwitchPreference loginNotify, SwitchPreference orderVerify, Preference changed, Object newValue) {
        // The handler applies the value itself and returns false, so the framework does not store
        // it.
        preference.setValue(newValue.toString());
        preference.setSummary(entries[(Arrays.asList(entryValues).indexOf(newValue.toString()))]);

        // Removes any locally stored copy so the framework's stored value cannot stand in for the
        // account's.
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        updateSecuritySettingsRemote(preference, preference.getValue(), loginNotify.isChecked(), orderVerify.isChecked());
        return false;
    }

    private boolean onLoginNotifyChange(SwitchPreference preference, ListPreference otpPreference, SwitchPreference orderVerify, Preference changed, Object newValue) {
        // The framework passes a Boolean for a switch. It is applied here and then sent with the
        // current OTP and order-verify values.
        preference.setChecked((boolean)newValue);

        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        updateSecuritySettingsRemote(preference, otpPreference.getValue(), preference.isChecked(), orderVerify.isChecked());
        return false;
    }

    private boolean onOrderVerifyChange(SwitchPreference preference, ListPreference otpPreference, SwitchPreference loginNotify, Preference changed, Object newValue) {
        // Same pattern as login notify, with this switch supplying the order-verify value.
        preference.setChecked((boolean)newValue);

        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        updateSecuritySettingsRemote(preference, otpPreference.getValue(), loginNotify.isChecked(), preference.isChecked());
        return false;
    }

    private void addSecuritySection(PreferenceScreen screen) {
        // Security section: a password link always, then OTP, login notify and order verify taken
        // from the account's security data.
        PreferenceCategory category = new PreferenceCategory(this.activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        //Change password
        final Preference preference = new Preference(this.activity);
        preference.setTitle(R.string.password);
        preference.setSummary(R.string.change_password);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(this::openPasswordScreen);
        category.addPreference(preference);
        // The options below show the account's values: without an account (its load failed) they are left out.
        if (account == null) {
            return;
        }

        // OTP
        String sms = getString(R.string.otp_to_sms);
        // For one specific host, the SMS wording in the label is replaced with another channel
        // name.
        if(sessionStore.getHost().equals("reseller.example")) sms = sms.replace("SMS", "WhatsApp");
        String[] otpEntries =  {getString(R.string.otp_to_email), sms, getString(R.string.otp_disabled)};
        String[] otpEntryValues = {"email", "sms", "none"};

        final ListPreference otpPreference = new ListPreference(activity);
        otpPreference.setKey("pref_otp");
        otpPreference.setTitle(R.string.otp_label);
        otpPreference.setDialogTitle(R.string.otp_label);
        // A null or empty OTP from the account is shown as "none".
        otpPreference.setValue((account.getSecurity().getOtp()!=null && !account.getSecurity().getOtp().isEmpty())?account.getSecurity().getOtp():"none");
        otpPreference.setSummary(otpEntries[Arrays.asList(otpEntryValues).indexOf(otpPreference.getValue())]);
        otpPreference.setIconSpaceReserved(false);
        otpPreference.setEntries(otpEntries);
        otpPreference.setEntryValues(otpEntryValues);
        category.addPreference(otpPreference);

        // Login Notify
        final SwitchPreference loginNotify = new SwitchPreference(this.activity);
        loginNotify.setKey("pref_login_notify");
        loginNotify.setTitle(R.string.login_notify);
        loginNotify.setIconSpaceReserved(false);
        loginNotify.setSummary(R.string.login_notify_label);
        loginNotify.setDefaultValue(account.getSecurity().isLoginNotify());
        // The switch is not stored locally, so it shows the default just applied (the account's
        // value), not any earlier stored value.
        loginNotify.setPersistent(false);
        category.addPreference(loginNotify);

        // Order Verify
        final SwitchPreference orderVerify = new SwitchPreference(this.activity);
        orderVerify.setKey("pref_order_verify");
        orderVerify.setTitle(R.string.order_verify_title);
        orderVerify.setIconSpaceReserved(false);
        orderVerify.setSummary(R.string.order_verify_label);
        orderVerify.setDefaultValue(account.getSecurity().isOrderVerify());
        orderVerify.setPersistent(false);
        category.addPreference(orderVerify);

        // The listeners are attached after all three preferences exist, because each handler reads
        // the other two.
        otpPreference.setOnPreferenceChangeListener((changed, newValue) -> this.onOtpChange(otpPreference, otpEntries, otpEntryValues, loginNotify, orderVerify, changed, newValue));
        loginNotify.setOnPreferenceChangeListener((changed, newValue) -> this.onLoginNotifyChange(loginNotify, otpPreference, orderVerify, changed, newValue));
        orderVerify.setOnPreferenceChangeListener((changed, newValue) -> this.onOrderVerifyChange(orderVerify, otpPreference, loginNotify, changed, newValue));
    }

    private void addPinCategory(PreferenceScreen screen) {
        // PIN and fingerprint section. The two PIN switches only change after a PIN dialog and a
        // server reply. The fingerprint switch only changes after a biometric prompt succeeds.
        final PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin_and_finger_print);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        // Change pin
        final Preference preference = new Preference(activity);
        preference.setTitle(R.string.change_pin);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(this::openPinSetup);
        category.addPreference(preference);

        // Opening settings with action "edit-pin" launches the PIN setup flow immediately, once:
        // the action is taken from the Intent so a rebuild does not open it again.
        if(activity.getIntent().hasExtra("action") && activity.getIntent().getStringExtra("action").equals("edit-pin")) {
            // The extra is removed before the launcher is shown, so later rebuilds of this section
            // do not trigger it again.
            activity.getIntent().removeExtra("action");
            ChatLauncher chat = new ChatLauncher(activity);
            chat.show();
        }

        // PIN Transaction
        final SwitchPreferenceCompat pinTrx = new SwitchPreferenceCompat(activity);
        pinTrx.setKey("pref_use_pin_trx");
        pinTrx.setTitle(R.string.pin_trx);
        pinTrx.setIconSpaceReserved(false);
        pinTrx.setSummary(getString(R.string.pin_trx_summary));
        // The change listener opens the PIN dialog and returns false; the switch flips later in
        // saveSwitchSetting.
        pinTrx.setOnPreferenceChangeListener((changed, newValue) -> onPinTrxChange(pinTrx, changed, newValue));
        category.addPreference(pinTrx);

        // PIN App
        final SwitchPreferenceCompat pinApp = new SwitchPreferenceCompat(activity);
        pinApp.setKey("pref_use_pin_app");
        pinApp.setTitle(R.string.pin_app);
        pinApp.setIconSpaceReserved(false);
        pinApp.setSummary(getString(R.string.pin_app_summary));
        pinApp.setOnPreferenceChangeListener((changed, newValue) -> onPinAppChange(pinApp, changed, newValue));
        category.addPreference(pinApp);

        // Fingerprint
        final SwitchPreferenceCompat fingerprint = new SwitchPreferenceCompat(activity);
        fingerprint.setKey("pref_fingerprint");
        fingerprint.setTitle(R.string.finger_print);
        fingerprint.setIconSpaceReserved(false);
        // Disabled until the biometric check below confirms that weak-class biometrics can be
        // used.
        fingerprint.setEnabled(false);
        fingerprint.setSummary(getString(R.string.finger_print_summary));
        category.addPreference(fingerprint);

        if(BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprint.setEnabled(true);
        } else {
            // Without usable biometrics, the switch is forced off both on screen and in the stored
            // preference.
            fingerprint.setChecked(false);
            sessionStore.getPrefs().edit().putBoolean(fingerprint.getKey(), false).apply();
        }

        fingerprint.setOnPreferenceChangeListener((changed, newValue) -> onFingerprintChange(fingerprint, changed, newValue));
    }

    private boolean onFingerprintChange(SwitchPreferenceCompat preference, Preference changed, Object newValue) {
        // Returning false leaves the switch as it is; only a successful authentication flips it.
        showBiometricPrompt(preference);
        return false;
    }

    private boolean onPinAppChange(SwitchPreferenceCompat preference, Preference changed, Object newValue) {
        // A new dialog and listener are created per change, and the submitted PIN goes to
        // saveSwitchSetting.
        PinDialogHelper pinDialog = new PinDialogHelper(activity);
        pinDialog.setListener(new PinAppConfirmCallback(this, preference));

        pinDialog.showDialog();
        return false;
    }

    private boolean onPinTrxChange(SwitchPreferenceCompat preference, Preference changed, Object newValue) {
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
     * Sends the opposite of the switch's current state, since the listener returned false and the
     * switch still shows the old value. A checked switch sends "0" and an unchecked one sends "1".
     * The switch flips only when the server's settings block reports success.
     */
    final void saveSwitchSetting(SwitchPreferenceCompat preference, String pin) {
        String key = preference.getKey();
        String value = (preference.isChecked()?"0":"1");

        // A null item means there is nothing to restore on failure; the switch simply stays
        // unchanged.
        saveSettingRemote(preference, key, null, value, pin, false, new SettingsFragment.SettingsCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if(json.getBoolean("success")) {
                        if(json.has("settings")) {
                            if(json.getJSONObject("settings").getBoolean("success")) {
                                // Stores and shows the new state together, so the stored flag and
                                // the switch agree.
                                sessionStore.getPrefs().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                                // For the app PIN, the PIN just entered is also kept through
                                // setPinApp.
                                if(key.equals("pref_use_pin_app")) sessionStore.setPinApp(pin);
                                preference.setChecked(!preference.isChecked());

                                if(json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                }
                            } else {
                                if(json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                }
                            }
                        }
                    } else {
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    /**
     * Resets a preference to the state its JSON item describes: entries from "items" (label/value
     * pairs) and the value from "defaultValue". A null item leaves it unchanged. A missing key
     * throws JSONException to the caller.
     */
    final void applyItemOptions(Preference preference, JSONObject item) throws JSONException {
        if(item==null) return;

        // DropDownPreference is tested before ListPreference because it is a subclass of it; the
        // other order would take the list branch.
        if(preference instanceof DropDownPreference) {
            DropDownPreference mItem = (DropDownPreference) preference;
            JSONArray items = item.getJSONArray("items");
            // With no items, the drop-down keeps its current entries and value.
            if(items.length()==0) return;

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for(int i=0; i<items.length(); i++) {
                JSONObject jItem = items.getJSONObject(i);
                entries[i] = jItem.getString("label");
                entryValues[i] = jItem.getString("value");
            }

            mItem.setEntries(entries);
            mItem.setEntryValues(entryValues);
            mItem.setValue(item.getString("defaultValue"));
        } else if(preference instanceof SwitchPreference) {
            SwitchPreference mItem = (SwitchPreference) preference;
            // The default is set as well as the checked state, so both follow the item.
            mItem.setDefaultValue(item.getBoolean("defaultValue"));
            mItem.setChecked(item.getBoolean("defaultValue"));
        } else if(preference instanceof CheckBoxPreference) {
            CheckBoxPreference mItem = (CheckBoxPreference) preference;
            mItem.setDefaultValue(item.getBoolean("defaultValue"));
            mItem.setChecked(item.getBoolean("defaultValue"));
        } else if(preference instanceof ListPreference) {
            ListPreference mItem = (ListPreference) preference;
            JSONArray items = item.getJSONArray("items");
            // As for the drop-down, an empty items array leaves the list untouched.
            if(items.length()<=0) return;

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for(int i=0; i<items.length(); i++) {
                JSONObject jItem = items.getJSONObject(i);
                entries[i] = jItem.getString("label");
                entryValues[i] = jItem.getString("value");
            }

            mItem.setEntries(entries);
            mItem.setEntryValues(entryValues);
            mItem.setValue(item.getString("defaultValue"));
        } else if(preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference mItem = (MultiSelectListPreference) preference;
            JSONArray items = item.getJSONArray("items");

            // defaultValue is comma-separated; "a,b" becomes the set {a, b}.
            Set<String> DValues = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));

            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for(int i=0; i<items.length(); i++) {
                JSONObject jItem = items.getJSONObject(i);
                entries[i] = jItem.getString("label");
                entryValues[i] = jItem.getString("value");
            }

            mItem.setEntries(entries);
            mItem.setEntryValues(entryValues);
            mItem.setValues(DValues);
        } else if(preference instanceof EditTextPreference) {
            EditTextPreference mItem = (EditTextPreference) preference;
            // Only the text is set; an edit-text item has no items array.
            mItem.setText(item.getString("defaultValue"));
        }
    }

    private void addDropDownItem(PreferenceCategory category, JSONObject item) throws JSONException {
        JSONArray items = item.getJSONArray("items");
        // A drop-down with no options is not added to the category at all.
        if(items.length()==0) return;

        final DropDownPreference preference = new DropDownPreference(activity);
        String key = item.getString("key");
        // The "custom_set_" prefix matches the key removed in saveSettingRemote; the server is
        // sent the bare key.
        preference.setKey("custom_set_" + key);
        preference.setTitle(item.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        preference.setEnabled(item.getBoolean("enable"));
        // The initial value comes from the item's defaultValue.
        applyItemOptions(preference, item);
        preference.setIconSpaceReserved(false);
        // Clearing the stored value on click ensures the dialog starts from the value set by
        // applyItemOptions. Returning false lets the dialog open as usual.
        preference.setOnPreferenceClickListener(clicked -> resetDropDownPreference(preference, clicked));

        // Both flags are optional and count as false when absent.
        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.setOnPreferenceChangeListener((changed, newValue) -> onDropDownChange(preference, pinVerification, key, item, refresh, changed, newValue));
        category.addPreference(preference);
    }

    private boolean onDropDownChange(final DropDownPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference changed, Object newValue) {
        // The new value is shown at once, while the PIN dialog or request is pending. On cancel,
        // on server refusal and on error it is restored from the item.
        preference.setValue(newValue.toString());
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new DropDownConfirmCallback(this, preference, key, item, newValue, refresh, changed));

            pinDialog.showDialog();
        } else {
            // An empty string is sent as the PIN when verification is off.
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        // Returning false keeps the framework from storing the value; the server is the source of
        // truth.
        return false;
    }

    private boolean resetDropDownPreference(DropDownPreference preference, Preference clicked) {
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Switch items follow the same build pattern as the drop-down, without the empty-items check
     * because they have no options.
     */
    private void addSwitchItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final SwitchPreference preference = new SwitchPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        applyItemOptions(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(clicked -> resetSwitchPreference(preference, clicked));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.setOnPreferenceChangeListener((changed, newValue) -> onSwitchChange(preference, pinVerification, key, item, refresh, changed, newValue));
        category.addPreference(preference);
    }

    private boolean onSwitchChange(final SwitchPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference changed, Object newValue) {
        // The framework passes a Boolean, so newValue.toString() sends "true" or "false".
        preference.setChecked((boolean)newValue);
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new SwitchConfirmCallback(this, preference, key, item, newValue, refresh, changed));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetSwitchPreference(SwitchPreference preference, Preference clicked) {
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Checkbox items mirror switch items, and changes are confirmed by CheckBoxConfirmCallback.
     */
    private void addCheckBoxItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final CheckBoxPreference preference = new CheckBoxPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        applyItemOptions(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(clicked -> resetCheckBoxPreference(preference, clicked));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.setOnPreferenceChangeListener((changed, newValue) -> onCheckBoxChange(preference, pinVerification, key, item, refresh, changed, newValue));
        category.addPreference(preference);
    }

    private boolean onCheckBoxChange(final CheckBoxPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference changed, Object newValue) {
        // As with the switch, the value is sent as "true" or "false".
        preference.setChecked((boolean)newValue);
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new CheckBoxConfirmCallback(this, preference, key, item, newValue, refresh, changed));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetCheckBoxPreference(CheckBoxPreference preference, Preference clicked) {
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    private void addMultiSelectItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final MultiSelectListPreference preference = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(item.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        preference.setEnabled(item.getBoolean("enable"));
        applyItemOptions(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(clicked -> resetMultiSelectPreference(preference, clicked));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.setOnPreferenceChangeListener((changed, newValue) -> onMultiSelectChange(preference, pinVerification, key, item, refresh, changed, newValue));
        category.addPreference(preference);
    }

    private boolean onMultiSelectChange(final MultiSelectListPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference changed, Object newValue) {
        // The framework passes a Set of the chosen values. It is copied into an array in the set's
        // iteration order and joined with commas, so {x, y} is sent as "x,y" or "y,x".
        Set<String> set = (Set<String>) newValue;
        preference.setValues(set);

        int size = set.size();
        String[] values = new String[size];
        Iterator<String> iterator = set.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            values[i++] = iterator.next();
        }

        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            // The joined string is passed as newValue, so the callback sends exactly this string.
            pinDialog.setListener(new MultiSelectConfirmCallback(this, preference, key, item, StringUtils.join(values, ","), refresh, changed));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, StringUtils.join(values, ","), "", refresh, null);
        }
        return false;
    }

    private boolean resetMultiSelectPreference(MultiSelectListPreference preference, Preference clicked) {
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Edit-text items: the dialog title repeats the item title and the text comes from
     * defaultValue.
     */
    private void addEditTextItem(PreferenceCategory category, JSONObject item) throws JSONException {
        final EditTextPreference preference = new EditTextPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(item.getString("title"));
        preference.setDialogTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        applyItemOptions(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(clicked -> resetEditTextPreference(preference, clicked));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.setOnPreferenceChangeListener((changed, newValue) -> onEditTextChange(preference, pinVerification, key, item, refresh, changed, newValue));
        category.addPreference(preference);
    }

    private boolean onEditTextChange(final EditTextPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference changed, Object newValue) {
        // The entered text is shown before saving and restored from defaultValue if the save is
        // cancelled or refused.
        preference.setText(newValue.toString());
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new EditTextConfirmCallback(this, preference, key, item, newValue, refresh, changed));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetEditTextPreference(EditTextPreference preference, Preference clicked) {
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    private void addListItem(PreferenceCategory category, JSONObject item) throws JSONException {
        JSONArray items = item.getJSONArray("items");
        // As with the drop-down, a list with no options is skipped.
        if(items.length()==0) return;

        final ListPreference preference = new ListPreference(activity);
        String key = item.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(item.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        preference.setEnabled(item.getBoolean("enable"));
        applyItemOptions(preference, item);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(clicked -> resetListPreference(preference, clicked));

        boolean pinVerification = (item.has("pinVerification") && item.getBoolean("pinVerification"));
        boolean refresh = (item.has("refreshOnChange") && item.getBoolean("refreshOnChange"));
        preference.setOnPreferenceChangeListener((changed, newValue) -> onListChange(preference, pinVerification, key, item, refresh, changed, newValue));
        category.addPreference(preference);
    }

    private boolean onListChange(final ListPreference preference, boolean pinVerification, String key, JSONObject item, boolean refresh, Preference changed, Object newValue) {
        // Same flow as the drop-down, with ListConfirmCallback used for PIN confirmation.
        preference.setValue(newValue.toString());
        if(pinVerification) {
            PinDialogHelper pinDialog = new PinDialogHelper(activity);
            pinDialog.setListener(new ListConfirmCallback(this, preference, key, item, newValue, refresh, changed));

            pinDialog.showDialog();
        } else {
            saveSettingRemote(preference, key, item, newValue.toString(), "", refresh, null);
        }
        return false;
    }

    private boolean resetListPreference(ListPreference preference, Preference clicked) {
        sessionStore.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    private void addUrlItem(PreferenceCategory category, JSONObject item) throws JSONException {
        // A link item without a key, so nothing is stored. Its defaultValue holds the URL that a
        // click hands to openUrl.
        Preference preference = new Preference(activity);
        preference.setTitle(item.getString("title"));
        preference.setEnabled(item.getBoolean("enable"));
        if(!item.getString("summary").isEmpty())
            preference.setSummary(item.getString("summary"));
        preference.setIconSpaceReserved(false);

        final String url = item.getString("defaultValue");
        preference.setOnPreferenceClickListener(clicked -> openUrl(url, clicked));
        category.addPreference(preference);
    }

    /**
     * Rebuilds the whole screen from settings, in array order. String entries add built-in
     * sections, and object entries add a category with its typed items. Afterwards, any built-in
     * section not named appears at the end.
     */
    public void buildScreen() throws JSONException {
        // With nothing loaded, all four built-in sections are shown.
        if(settings==null)
            settings = new JSONArray().put("display").put("pin").put("print").put("security");

        PreferenceScreen screen = this.getPreferenceScreen();
        // Clearing first lets a rebuild replace everything, including what the XML resource added.
        screen.removeAll();
        ArrayList<String> addedTags = new ArrayList<>();
        for(int i = 0; i<settings.length(); i++) {
            if(settings.get(i) instanceof String) {
                // Every string is recorded, even one the switch does not know, so "_print" adds
                // nothing here but still suppresses the print section below.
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
                category.setTitle(set.getString("title"));
                category.setEnabled(set.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);

                JSONArray items = set.getJSONArray("items");
                for(int j = 0; j<items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // Item types not listed here are ignored.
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

        // A built-in section appears at the end when neither its tag nor its "_" form was seen.
        // For ["pin", "_print"] the order is pin, display, security, and print is left out.
        if(!addedTags.contains("display") && !addedTags.contains("_display")) addDisplaySection(screen);
        if(!addedTags.contains("pin") && !addedTags.contains("_pin")) addPinCategory(screen);
        if(!addedTags.contains("print") && !addedTags.contains("_print")) addPrintSection(screen);
        if(!addedTags.contains("security") && !addedTags.contains("_security")) addSecuritySection(screen);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The launcher must be registered while the fragment is being created, before it is
        // started.
        this.logoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onLogoPicked);
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Without both settings and account, the screen is built only after the network call
        // returns.
        if(settings==null || account==null) loadAccount();
        else {
            try {
                buildScreen();
            } catch (JSONException e) {
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                // A settings array that cannot be built closes the screen after showing the error.
                activity.onBackPressed();
            }
        }
    }

    /**
     * The picker gives a null Uri when the user backs out, and then nothing changes.
     */
    private void onLogoPicked(Uri uri) {
        if(uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                // Both copies keep the picked image's aspect ratio. A 1000x500 image has ratio 2,
                // giving a 252x126 thumbnail and a 320x160 print logo.
                float imgRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                //logo for thumbnail
                int imgWidth = 252;
                int imgHeight = Math.round(imgWidth / imgRatio);
                final Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);

                //logo for print
                imgWidth = 320;
                imgHeight = Math.round(imgWidth / imgRatio);
                final Bitmap printLogo = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);

                // Only the print-size copy is stored, as Base64 PNG, and picking a logo also turns
                // its use on.
                sessionStore.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmap(printLogo)).apply();
                logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(thumbnail, true);
            } catch (IOException e) {
                e.printStackTrace();
                ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        }
    }

    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private void bindEditPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        // Runs the listener once with the stored text from the default shared preferences to set
        // the initial summary.
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    private void showBiometricPrompt(final SwitchPreferenceCompat preference) {
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // Errors and failed attempts leave the switch and stored value unchanged.
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The opposite of the current state is stored and then shown, the only place the
                // fingerprint switch is toggled.
                sessionStore.getPrefs().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                preference.setChecked(!preference.isChecked());
            }
        });

        // The prompt asks for the weak class, the one availability was checked with.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.finger_print))
                .setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText(getString(R.string.cancel)).build());
    }
}
