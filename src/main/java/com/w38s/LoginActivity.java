/*
 * Signs a user in with a username and password, a one-time code, or a Google account, and stores
 * the returned username and token in the shared AppDataStore session before handing off to
 * StartupActivity. submitLogin validates the fields and calls login, which posts to the login
 * endpoint. When the server asks for a code, showOtpDialog opens a bottom sheet; a completed
 * five-digit entry is kept in otpCode and the login button is clicked again, so the code goes out
 * in place of the password. Google sign-in runs through the shared result launcher, then
 * signInWithGoogle posts the ID token and either signs in or opens registration. onCreate and
 * onResume both leave this screen when redirectIfSignedIn finds saved credentials.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.color.MaterialColors;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.mukesh.OtpView;
import com.pasarkuota.apk.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;
import app.checkout.AlertBuilder;
import app.checkout.PrivacyPolicyDialog;
import app.checkout.TosDialog;
import app.checkout.WebDialog;

import com.google.android.gms.tasks.Task;

import util.ApiClient;

public class LoginActivity extends BaseActivity {

    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;

    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;

    /**
     * Filled when the OTP view completes and consumed by the next submitLogin, which sends it as
     * the password; while it is non-null the password length check is skipped.
     */
    private String otpCode;

    BottomSheetDialog otpDialog;
    loading.LoadingDialog progressDialog;
    Chip errorChip;
    /**
     * otpView doubles as a state flag: null means no code sheet is open, so a code demand from the
     * server opens one; non-null means a code was just tried, so failures appear as an inline
     * wrong-code error instead.
     */
    OtpView otpView;

    GoogleSignInClient googleSignInClient;

    /**
     * Registered in onCreate; settingsOpened tells its two kinds of result apart.
     */
    ActivityResultLauncher locationSettingsLauncher;
    /**
     * Requests several permissions at once; each result map is handled by handlePermissionResult.
     */
    ActivityResultLauncher permissionLauncher;

    final int resultOk = 1;
    final int resultCancel = 2;
    /**
     * 1 only while the location settings screen launched by openLocationSettings is pending,
     * otherwise 0.
     */
    int settingsOpened = 0;

    /**
     * After 200 ms the click runs onLoginClicked and then submitLogin, which sends this code as
     * the password.
     */
    private void onOtpEntered(String enteredOtpCode) {
        otpCode = enteredOtpCode;
        new Handler().postDelayed(this::clickLoginButton, 200);
    }

    /**
     * The current label decides the direction, compared without case against the show string: a
     * null masking character reveals the digits, "●" hides them, and the label flips to match.
     */
    private void toggleMaskVisibility(MaterialButton maskButton, View view) {
        String maskText = maskButton.getText().toString();
        if (maskText.equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            maskButton.setText(R.string.show);
        }
    }

    /**
     * Clearing otpView and errorChip returns login to its first-attempt state, so the next code
     * demand opens a fresh sheet, and any pending resetOtpField or hideOtpError callback returns
     * early.
     */
    private void onOtpCancelled(View view) {
        otpView = null;
        errorChip = null;
        otpDialog.dismiss();
    }

    /**
     * Runs on show because the pin view has a real height only after layout. A peek height equal
     * to that height shows the whole view, and the soft input flags keep the keyboard open with
     * the sheet resized above it.
     */
    private static void configureOtpSheet(View pinView, DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(pinView.getHeight());
        }
        if (d.getWindow() != null) {
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows one reusable progress dialog and posts the credentials, with the stored auth_username
     * and auth_token removed from the common parameters. On success with an empty otp field it
     * completes sign-in. A non-empty otp field, or a failure message containing "OTP", opens the
     * code sheet, or reports a wrong code if the sheet is already open. Other failures show as a
     * message, except while the sheet is open.
     */
    private void login(String username, String password) {
        if (progressDialog == null) {
            progressDialog = new loading.LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();
        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.remove("auth_username");
        requestParams.remove("auth_token");
        requestParams.put("username", username);
        requestParams.put("password", password);
        new ApiClient(this).request(session.buildApiUrl("login"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    // getBoolean throws when "success" is missing, and the catch below shows that
                    // error.
                    if (obj.getBoolean("success")) {
                        session.setUsername(username);
                        final JSONObject results = obj.getJSONObject("results");
                        final String otpPhone = results.getString("otp");
                        // otp_value is optional; null selects the message that names the otp value
                        // itself in showOtpDialog.
                        final String otpEmail = results.has("otp_value") ? results.getString("otp_value") : null;
                        // An empty otp field means no second step: the PIN, fingerprint and
                        // privacy flags are cleared, the token is stored, the app PIN is reset,
                        // any open sheet is closed, and StartupActivity takes over.
                        if (otpPhone.isEmpty()) {
                            session.getPrefs().edit()
                                    .remove("pref_use_pin_app")
                                    .remove("pref_fingerprint")
                                    .remove("show_privacy_policy")
                                    .apply();
                            session.setToken(results.getString("token"));
                            session.setPinApp("");
                            if (otpDialog != null && otpDialog.isShowing())
                                otpDialog.dismiss();
                            startActivity(new Intent(context, StartupActivity.class));
                            finish();
                        } else {
                            // Success with a code still required while the sheet is open means the
                            // code just sent was not accepted.
                            if (otpView == null) {
                                showOtpDialog(otpPhone, otpEmail);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        }
                    } else {
                        String msg = obj.getString("message");
                        // A failure that mentions OTP, with no sheet yet, opens one with the
                        // generic message, since no channel is known.
                        if (msg.contains("OTP")) {
                            if (otpView == null) {
                                showOtpDialog(null, null);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        } else {
                            if (otpView == null) {
                                showMessage(msg);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is shown as a message; the progress dialog is already
                    // dismissed.
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                showMessage(errorMessage);
            }
        });
    }

    /**
     * Acts only while a code sheet is open. It turns the digits red for 500 ms and then clears
     * them, and it shakes the chip and hides it after 1500 ms.
     */
    private void showOtpError(String errorMessage) {
        if (errorChip != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.otp_view_error));
            new Handler().postDelayed(this::resetOtpField, 500);
            errorChip.setText(errorMessage);
            errorChip.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            errorChip.startAnimation(shake);
            new Handler().postDelayed(this::hideOtpError, 1500);
        }
    }

    private void showMessage(String message) {
        AlertHelper.showMessage(context, message, false);
    }

    /**
     * Picks the prompt text. With a null otpPhone it uses otp_message_1. With otp_value present it
     * uses otp_message_2 with {SOURCE} set to otp_value, unless the config's custom_messages.otp
     * holds a key equal to otpPhone, in which case that custom text is used with its placeholders
     * filled from otp_value. Otherwise it uses otp_message_3 with {SOURCE} set to otpPhone.
     */
    private void showOtpDialog(String otpPhone, String otpEmail) {
        String message;
        if (otpPhone == null) {
            message = getString(R.string.otp_message_1);
        } else if (otpEmail != null) {
            message = getString(R.string.otp_message_2).replace("{SOURCE}", otpEmail);
            // Defaults to an empty object, so the has check fails when the config has no custom
            // messages.
            JSONObject customMsg = (JSONObject) session.getConfigValue("custom_messages", new JSONObject());
            if (customMsg.has("otp")) {
                try {
                    JSONObject otpCustomMsg = customMsg.getJSONObject("otp");
                    if (otpCustomMsg.has(otpPhone)) {
                        message = otpCustomMsg.getString(otpPhone).replace("{EMAIL}", otpEmail).replace("{PHONE_NUMBER}", otpEmail);
                    }
                } catch (JSONException e) {
                    // A malformed custom entry leaves the default message in place.
                    e.printStackTrace();
                }
            }
        } else {
            message = getString(R.string.otp_message_3).replace("{SOURCE}", otpPhone);
        }

        // Each call builds a new sheet and re-points otpView and errorChip at its views.
        otpDialog = new BottomSheetDialog(context);
        View pinView = View.inflate(context, R.layout.pin_view, null);
        pinView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        pinView.findViewById(R.id.footer).setVisibility(View.GONE);

        TextView textTitle = pinView.findViewById(R.id.title);
        textTitle.setText(R.string.otp_code);

        TextView textMessage = pinView.findViewById(R.id.message);
        textMessage.setText(message);
        textMessage.setVisibility(View.VISIBLE);

        errorChip = pinView.findViewById(R.id.error);
        otpView = pinView.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Five digits; filling the last one fires onOtpEntered.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(this::onOtpEntered);

        MaterialButton maskButton = pinView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(view -> toggleMaskVisibility(maskButton, view));

        TextView textCancel = pinView.findViewById(R.id.cancel);
        textCancel.setVisibility(View.VISIBLE);
        textCancel.setOnClickListener(this::onOtpCancelled);

        // Only the Cancel text can close the sheet, through onOtpCancelled, so otpView is cleared
        // only together with the dismissal.
        otpDialog.setCancelable(false);
        otpDialog.setContentView(pinView);
        otpDialog.setOnShowListener((dialog) -> configureOtpSheet(pinView, dialog));
        otpDialog.show();
    }

    private void setupPlaceholder() {
    }

    /**
     * Hides the keyboard, then validates the fields. The username must be 4 to 16 characters, and
     * the password 5 to 32 unless an OTP code is pending. Both errors can show at once; with a
     * 3-character username and an empty password, both layouts show their error and nothing is
     * sent.
     */
    private void submitLogin() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        Editable username = usernameInput.getText();
        Editable password = passwordInput.getText();
        boolean hasError = false;
        if (username == null || username.length() < 4 || username.length() > 16) {
            hasError = true;
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
        }
        // A null password fails the check only when no OTP code is pending, so the requireNonNull
        // below always holds.
        if (otpCode == null && (password == null || password.length() < 5 || password.length() > 32)) {
            hasError = true;
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
        }
        if (!hasError) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);
            String inputPassword;
            if (otpCode != null) {
                inputPassword = otpCode;
                // Clearing the code here means a rejected code is never resent; the next OTP
                // attempt needs a fresh entry.
                otpCode = null;
            } else {
                Objects.requireNonNull(password);
                inputPassword = password.toString();
            }
            login(username.toString(), inputPassword);
        }
    }

    /**
     * When the GPS provider is off, a non-cancelable alert offers the location settings or an app
     * exit. When it is on, session location updates are stopped. Nothing happens if the location
     * service is unavailable.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertBuilder builder = new AlertBuilder(context);
                builder.setIcon(R.drawable.ic_location_on_black_24dp);
                builder.setTitle("Layanan Lokasi");
                builder.setMessage("Untuk masuk ke akun anda, harap aktifkan layanan lokasi anda.");
                builder.setPositiveButton("Buka Pengaturan", (dialogInterface, i) -> openLocationSettings(dialogInterface, i));
                builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> exitApp(dialogInterface, i));
                builder.setCancelable(false);
                builder.create().show();
            } else {
                session.stopLocationUpdates();
            }
        }
    }

    /**
     * Redirects only when username, token and the web_last_reg pref are all non-empty. Removing
     * web_last_reg with the other flags means later calls, such as the one in onResume, do not
     * redirect again. finish does not return, so the rest of onCreate still runs.
     */
    private void redirectIfSignedIn() {
        if ((!session.getUsername().isEmpty() && !session.getToken().isEmpty()) && !session.getPrefs().getString("web_last_reg", "").isEmpty()) {
            session.getPrefs().edit()
                    .remove("pref_use_pin_app")
                    .remove("pref_fingerprint")
                    .remove("show_privacy_policy")
                    .remove("web_last_reg")
                    .apply();
            finish();
            startActivity(new Intent(context, StartupActivity.class));
        }
    }

    /**
     * Setting the flag before launch routes the result to the settings branch of
     * handleGoogleSignInResult.
     */
    private void openLocationSettings(DialogInterface dialogInterface, int i) {
        settingsOpened = 1;
        locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void exitApp(DialogInterface dialogInterface, int i) {
        ExitActivity.exitApplication(context);
    }

    /**
     * The sign-out task t is ignored, so the server sign-in goes ahead whatever the local sign-out
     * outcome.
     */
    private void onGoogleTokenReceived(String email, String idToken, Task<Void> t) {
        signInWithGoogle(email, idToken);
    }

    // One launcher serves both the location settings screen and Google sign-in.
    private void handleGoogleSignInResult(androidx.activity.result.ActivityResult result) {
        // settingsOpened is reset by the settings result, so a later Google sign-in result takes
        // the other branch.
        if (settingsOpened == 1) {
            settingsOpened = 0;
            // Leaving settings without an OK result checks GPS again, which shows the prompt again
            // if it is still off.
            if (result.getResultCode() != Activity.RESULT_OK) {
                checkLocationService();
            }
        } else {
            // A cancelled Google picker does nothing.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                try {
                    // getResult throws ApiException when Google sign-in failed; that case shows
                    // the oauth_error message.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String emailAddress = account.getEmail();
                    String idToken = account.getIdToken();
                    // The local Google session is signed out before the ID token is sent to the
                    // server.
                    googleSignInClient.signOut().addOnCompleteListener(this, t -> onGoogleTokenReceived(emailAddress, idToken, t));
                } catch (ApiException e) {
                    showMessage(getString(R.string.oauth_error));
                }
            }
        }
    }

    /**
     * Finishing keeps Back on the register screen from returning here.
     */
    private void openRegister(View view) {
        startActivity(new Intent(context, RegisterActivity.class));
        finish();
    }

    private void openHelp(View view) {
        // The host vendor.example gets the customer-service path, and any other host gets
        // /help/login, both passed through session.ensureAbsoluteUrl.
        new WebDialog(this).showTerms(getString(R.string.help), session.ensureAbsoluteUrl(session.getHost().equals("vendor.example") ? "/customer-service" : "/help/login"));
    }

    private static boolean showPrivacyPolicyAction(SpeedDialView speedDialView, PrivacyPolicyDialog privacyPolicyDialog, SpeedDialActionItem actionItem) {
        // The menu closes with animation before the dialog opens.
        speedDialView.close(true);
        privacyPolicyDialog.show();
        return true;
    }

    private static boolean showTosAction(SpeedDialView speedDialView, TosDialog tosDialog, SpeedDialActionItem actionItem) {
        speedDialView.close(true);
        tosDialog.show();
        return true;
    }

    private static void hideSpeedDial(SpeedDialView speedDialView) {
        speedDialView.close(true);
    }

    private void openAppSettings(DialogInterface dialogInterface, int i) {
        // Exits the app, then opens this package's system details page in a new task that stays
        // out of history and recents.
        ExitActivity.exitApplication(context);

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private void cancelPermissionRequest(DialogInterface dialogInterface, int i) {
        ExitActivity.exitApplication(context);
    }

    /**
     * Only the ACCESS_FINE_LOCATION entry is acted on. If granted, GPS is checked; if denied, a
     * non-cancelable alert offers the app settings page or an exit.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            String permissionName = entry.getKey();
            boolean granted = entry.getValue();
            if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (granted) {
                    checkLocationService();
                } else {
                    AlertBuilder builder = new AlertBuilder(context);
                    builder.setIcon(R.drawable.ic_location_on_black_24dp);
                    builder.setTitle("Layanan Lokasi");
                    builder.setMessage("Untuk masuk ke akun anda, harap izinkan aplikasi untuk mengakses lokasi anda.");
                    builder.setPositiveButton("Buka Perizinan", (dialogInterface, i) -> openAppSettings(dialogInterface, i));
                    builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> cancelPermissionRequest(dialogInterface, i));
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    private void requestGoogleSignIn(View view) {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // settingsOpened stays 0 here, so the result takes the Google branch of
        // handleGoogleSignInResult.
        locationSettingsLauncher.launch(signInIntent);
    }

    private void onUsernameFocusChanged(View view, boolean hasFocus) {
        // Any focus change, gaining or losing, clears the error shown on the field.
        usernameLayout.setErrorEnabled(false);
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        passwordLayout.setErrorEnabled(false);
    }

    private void onLoginClicked(View view) {
        // Also reached from clickLoginButton after an OTP entry, so both paths use the same
        // validation.
        submitLogin();
    }

    private void openPasswordReset(View view) {
        startActivity(new Intent(context, PasswordActivity.class));
        finish();
    }

    /**
     * The sheet may have been cancelled during the 500 ms delay, hence the null check.
     */
    private void resetOtpField() {
        if (otpView == null) return;
        otpView.setText("");
        otpView.requestFocus();
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    /**
     * Guards the same way for the 1500 ms delay after the sheet closes.
     */
    private void hideOtpError() {
        if (errorChip == null) return;
        errorChip.clearAnimation();
        errorChip.setVisibility(View.GONE);
    }

    private void clickLoginButton() {
        // performClick goes through the listener set in onCreate, so the usual submit path runs.
        findViewById(R.id.button).performClick();
    }

    /**
     * Always builds a new progress dialog and posts the Google ID token and email. An empty
     * username in the results opens RegisterActivity with the email and token, and this screen
     * stays behind it. Otherwise the username and token are stored, the app PIN and the
     * qrcode_url, PIN, fingerprint and privacy flags are cleared, and StartupActivity replaces
     * this screen.
     */
    public void signInWithGoogle(String email, String token) {
        progressDialog = new loading.LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        progressDialog.show();
        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("token", token);
        requestParams.put("email", email);
        new ApiClient(this).request(session.buildApiUrl("sign-with-google"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        JSONObject results = obj.getJSONObject("results");
                        if (results.getString("username").isEmpty()) {
                            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                            intent.putExtra("email", results.getString("email"));
                            intent.putExtra("token", results.getString("token"));
                            startActivity(intent);
                        } else {
                            session.setUsername(results.getString("username"));
                            session.setToken(results.getString("token"));
                            session.setPinApp("");
                            session.getPrefs().edit()
                                    .remove("qrcode_url")
                                    .remove("pref_use_pin_app")
                                    .remove("pref_fingerprint")
                                    .remove("show_privacy_policy")
                                    .apply();
                            finish();
                            startActivity(new Intent(context, StartupActivity.class));
                        }
                    } else {
                        String msg = obj.getString("message");
                        showMessage(msg);
                    }
                } catch (JSONException e) {
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                showMessage(errorMessage);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same fade used on entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view setup so that stored credentials skip the screen.
        redirectIfSignedIn();

        setContentView(R.layout.login_activity_v2);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Activity result launchers must be registered before the activity is started, so both are
        // created in onCreate.
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleGoogleSignInResult(result)
        );

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> handlePermissionResult(result)
        );

        setupPlaceholder();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        ImageButton signInButton = findViewById(R.id.googleSignInButton);
        signInButton.setOnClickListener(this::requestGoogleSignIn);
        signInButton.setVisibility(View.VISIBLE);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        usernameInput = findViewById(R.id.username);
        // TextInputLayout wraps its EditText in an inner frame, so the layout is the input's
        // grandparent; the cast relies on that nesting.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();

        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        // Prefills the username kept from the last sign-in.
        if (!session.getUsername().isEmpty()) {
            usernameInput.setText(session.getUsername());
        }

        usernameInput.setOnFocusChangeListener(this::onUsernameFocusChanged);

        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChanged);

        findViewById(R.id.button).setOnClickListener(this::onLoginClicked);

        findViewById(R.id.pwdButton).setOnClickListener(this::openPasswordReset);

        findViewById(R.id.btn_register).setOnClickListener(this::openRegister);

        // When both extras are present, the fields are filled and login starts at once without
        // validation.
        if (getIntent().getStringExtra("username") != null &&
                getIntent().getStringExtra("password") != null) {
            String intentUsername = getIntent().getStringExtra("username");
            String intentPassword = getIntent().getStringExtra("password");
            usernameInput.setText(intentUsername);
            passwordInput.setText(intentPassword);
            login(intentUsername, intentPassword);
        }

        MaterialButton helpButton = findViewById(R.id.helpBtn);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(this::openHelp);

        SpeedDialView speedDial = findViewById(R.id.speedDial);
        speedDial.getMainFab().setSize(com.google.android.material.floatingactionbutton.FloatingActionButton.SIZE_MINI);

        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PolicyListener() {

            // Agreeing shows the menu for one second; disagreeing goes back and then finishes the
            // activity.
            @Override
            public void onAgreed() {
                speedDial.open();
                new Handler().postDelayed(() -> speedDial.close(true), 1000);
            }

            @Override
            public void onDisagreed() {
                onBackPressed();
                finish();
            }
        });

        TosDialog tosDialog = new TosDialog(this, true);
        tosDialog.setListener(new TosDialog.TosListener() {

            @Override
            public void onAgreed() {
                speedDial.open();
                new Handler().postDelayed(() -> speedDial.close(true), 1000);
            }

            @Override
            public void onDisagreed() {
                onBackPressed();
                finish();
            }
        });

        // Theme surface colors, with white and black as fallbacks, style both menu entries.
        int bgColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE);
        int fgColor = MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK);

        FabWithLabelView privacyPolicyFab = speedDial.addActionItem(
                new SpeedDialActionItem.Builder(
                        R.id.buttonRefresh,
                        R.drawable.baseline_privacy_tip_24
                ).setLabel(R.string.privacy_policy)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(bgColor)
                        .setLabelColor(fgColor)
                        .setFabBackgroundColor(bgColor)
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                        .create()
        );
        LinearLayout.LayoutParams privacyPolicyLayoutParams = (LinearLayout.LayoutParams) privacyPolicyFab.getFab().getLayoutParams();
        // Margins are in pixels; this sets a 16-pixel right margin beside the mini button.
        privacyPolicyLayoutParams.setMargins(0, 0, 16, 0);
        privacyPolicyFab.setOnActionSelectedListener(actionItem -> showPrivacyPolicyAction(speedDial, privacyPolicyDialog, actionItem));
        FabWithLabelView tosFab = speedDial.addActionItem(
                new SpeedDialActionItem.Builder(
                        R.id.button,
                        R.drawable.ic_description_black_24dp
                ).setLabel(R.string.tos)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(bgColor)
                        .setLabelColor(fgColor)
                        .setFabBackgroundColor(bgColor)
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                        .create()
        );
        LinearLayout.LayoutParams tosLayoutParams = (LinearLayout.LayoutParams) tosFab.getFab().getLayoutParams();
        tosLayoutParams.setMargins(0, 0, 16, 0);
        tosFab.setOnActionSelectedListener(actionItem -> showTosAction(speedDial, tosDialog, actionItem));
        // The menu opens for one second at startup to show both entries, then closes.
        speedDial.open();
        new Handler().postDelayed(() -> hideSpeedDial(speedDial), 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the check each time the screen returns to the foreground.
        redirectIfSignedIn();
    }
}
