/*
 * Runs a two-stage sign-up screen. A choice panel built from the "reg_step_wa_email" app config
 * lets the user pick WhatsApp or email; the chosen step reuses one form, asks the "pre-register"
 * endpoint to send a code, and collects that code in a five-digit OTP bottom sheet. A correct code
 * stores the returned token, locks the verified field and turns the same form into the full
 * registration form. Registration validates the fields, gets a token through ProductChoiceLoader
 * when a key came back from "register-terms", posts to "register" and passes the credentials on to
 * LoginActivity. The tokens and the dialog views live in fields shared by these callbacks.
 */
package com.w38s;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.mukesh.OtpView;
import com.pasarkuota.apk.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.PrivacyPolicyDialog;
import app.checkout.TosDialog;
import app.checkout.WebDialog;

import errors.RequestException;

import loading.LoadingDialog;

import com.google.android.material.color.MaterialColors;

import util.ApiClient;
import util.ToastHelper;

import verification.ProductChoiceLoader;
import verification.ProductChoiceResponse;

public class RegisterActivity extends BaseActivity {
    /**
     * Filled from "recaptcha_key" in the "register-terms" response. While it is null or empty,
     * every verify step skips ProductChoiceLoader and sends an empty token instead.
     */
    String recaptchaKey;
    ActivityResultLauncher<String[]> permissionLauncher;
    TextInputEditText addressInput;
    TextInputLayout addressLayout;
    ApiClient apiClient;
    RelativeLayout tosLayout;
    TextInputEditText refInput;
    TextInputLayout refLayout;
    TextInputEditText pinInput;
    TextInputLayout pinLayout;
    TextInputEditText emailInput;
    TextInputLayout emailLayout;
    TextInputEditText phoneInput;
    TextInputLayout phoneLayout;
    TextInputEditText usernameInput;
    TextInputLayout usernameLayout;
    MaterialButton submitButton;
    MaterialCheckBox tosCheckBox;
    TextInputEditText passwordInput;
    TextInputLayout passwordLayout;
    final int stepWhatsapp = 1;
    final int stepEmail = 2;
    /**
     * Starts as the "email" intent extra. A successful email OTP check replaces it with the
     * server's email, and showRegisterForm then writes it into the field and disables the field.
     */
    String prefillEmail;
    /**
     * Starts as the "token" intent extra and is replaced by the token from a successful email OTP
     * check. register sends it as both "etoken" and "email_token".
     */
    String emailToken;
    /**
     * Cleared each time an OTP sheet opens, and set only by a successful WhatsApp OTP check.
     * register sends it as both "ptoken" and "phone_token".
     */
    String whatsappToken;
    /**
     * Shared by sendPreRegister, verifyOtp and register, each of which dismisses it in its own
     * network callback. register reuses whatever instance is already stored.
     */
    LoadingDialog progressDialog;
    /**
     * The sheet currently asking for the code. verifyOtp only runs while both this and otpView are
     * non-null.
     */
    BottomSheetDialog otpSheet;
    /**
     * Set when the sheet is built and nulled by closeOtpSheet. Delayed resets and late completions
     * then see null and do nothing.
     */
    OtpView otpView;
    /**
     * Shows OTP errors. It is nulled together with otpView when the sheet is cancelled, so delayed
     * hides skip it.
     */
    Chip errorChip;
    ActivityResultLauncher<android.content.Intent> locationSettingsLauncher;
    /**
     * 1 means the location settings screen was launched from this screen, so its result should
     * trigger a fresh provider check.
     */
    int awaitingLocationSettings = 0;

    /**
     * Hides the choice panel, shows the shared form, then narrows the form to the WhatsApp code
     * request.
     */
    private void onWaCardClick(View unused) {
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.GONE);
        showWaStep();
    }

    /**
     * Same switch as the WhatsApp card, but narrows the form to the email code request.
     */
    private void onEmailCardClick(View unused) {
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.GONE);
        showEmailStep();
    }

    private void goToLoginFromDialog(DialogInterface dialog, int which) {
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    /**
     * Only the ACCESS_FINE_LOCATION entry is looked at; other permissions in the result map are
     * ignored.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals("android.permission.ACCESS_FINE_LOCATION")) {
                if (entry.getValue()) {
                    // Granted: go on to check that the GPS provider is actually switched on.
                    checkLocationAndProceed();
                } else {
                    // Denied: show a blocking dialog. One button opens the app's system settings,
                    // the other returns to login, and the dialog cannot be dismissed any other
                    // way.
                    AlertBuilder dialog = new AlertBuilder(context);
                    dialog.setIcon(R.drawable.ic_location_on_black_24dp);
                    dialog.setTitle("Layanan Lokasi");
                    dialog.setMessage("Untuk melakukan pendaftaran, harap izinkan aplikasi untuk mengakses lokasi anda.");
                    dialog.setPositiveButton("Buka Perizinan", this::openAppSettings);
                    dialog.setNegativeButton(R.string.cancel, this::goToLoginFromDialog);
                    dialog.setCancelable(false);
                    dialog.create().show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Applies the same fade pair used when this screen opened.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both launchers are registered before setContentView. registerForActivityResult has to be
        // called before the activity reaches the STARTED state, so it cannot move into a later
        // click handler.
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onLocationSettingsResult
        );

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

        apiClient = new ApiClient(this);
        // Optional extras. When present, they pre-fill the email field and seed emailToken before
        // any OTP step has run.
        prefillEmail = getIntent().getStringExtra("email");
        emailToken = getIntent().getStringExtra("token");

        setContentView(R.layout.register_activity_v2);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        SpeedDialView speedDialView = findViewById(R.id.speedDial);
        speedDialView.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        // Both legal dialogs are built with true as the second argument. Disagreeing with either
        // one leaves for LoginActivity and finishes this screen.
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PolicyListener() {
            @Override
            public void onAgreed() {
                onPolicyAccepted();
            }

            @Override
            public void onDisagreed() {
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });
        TosDialog tos = new TosDialog(this, true);
        tos.setListener(new TosDialog.TosListener() {
            @Override
            public void onAgreed() {

            }

            @Override
            public void onDisagreed() {
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });

        // Adds the privacy-policy action to the speed dial. The second setLabelClickable call is
        // the one that takes effect, so the label is clickable. The margin line below adds 16 px
        // on the right of the mini fab.
        FabWithLabelView privacyPolicyFab = speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.buttonRefresh, R.drawable.baseline_privacy_tip_24)
                .setLabel(R.string.privacy_policy)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());
        ((LinearLayout.LayoutParams) privacyPolicyFab.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        // Closes the speed dial menu before the dialog opens, and returns true so the menu treats
        // the selection as handled.
        privacyPolicyFab.setOnActionSelectedListener(speedDialActionItem -> {
            speedDialView.close(true);
            privacyPolicyDialog.show();
            return true;
        });

        // Builds the terms action the same way as the privacy one. It reuses R.id.button as its
        // item id.
        FabWithLabelView tosFab = speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.button, R.drawable.ic_description_black_24dp)
                .setLabel(R.string.tos)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());
        ((LinearLayout.LayoutParams) tosFab.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        tosFab.setOnActionSelectedListener(speedDialActionItem -> {
            speedDialView.close(true);
            tos.show();
            return true;
        });

        final TextView txtTos = findViewById(R.id.tosContent);
        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            txtTos.setText(Html.fromHtml(getString(R.string.reg_tos_checkbox)));
        } else {
            txtTos.setText(Html.fromHtml(getString(R.string.reg_tos_checkbox), Html.FROM_HTML_MODE_LEGACY));
        }
        tosLayout = findViewById(R.id.tosLayout);
        tosCheckBox = findViewById(R.id.tosCheckBox);
        // Links in the checkbox text are handled by hand. The touch is mapped to a character
        // offset, and the URLSpan there chooses the dialog: "tos" opens the terms,
        // "privacy-policy" opens the policy.
        txtTos.setOnTouchListener((v, event) -> {
            CharSequence text = txtTos.getText();
            int off = getOffsetForTouch(txtTos, event.getX(), event.getY());
            URLSpan[] links = ((Spanned) text).getSpans(off, off, URLSpan.class);

            if (links.length > 0) {
                if (links[0].getURL().equals("tos")) {
                    tos.show();
                } else if (links[0].getURL().equals("privacy-policy")) {
                    privacyPolicyDialog.show();
                }

                // On a link the listener returns false, so the TextView still gets the event.
                // Touches elsewhere return true and are consumed, so the text itself does not
                // react to them.
                return false;
            }

            return true;
        });

        usernameInput = findViewById(R.id.username);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Trims leading and trailing whitespace as the user types, for example " budi "
            // becomes "budi". Spaces inside the text stay. The watcher removes itself before
            // setText and adds itself back afterwards; without that, setText would fire
            // afterTextChanged again and loop.
            @Override
            public void afterTextChanged(Editable s) {
                usernameInput.removeTextChangedListener(this);
                usernameInput.setText(s.toString().trim());
                if (usernameInput.getText() != null)
                    usernameInput.setSelection(usernameInput.getText().length());
                usernameInput.addTextChangedListener(this);
            }
        });

        // Goes up two parents to reach the TextInputLayout, matching how TextInputLayout nests its
        // EditText inside an inner frame. If the layout nesting changes, this cast fails.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = findViewById(R.id.address);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        pinInput = findViewById(R.id.pin);
        pinLayout = (TextInputLayout) pinInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = findViewById(R.id.email);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        refInput = findViewById(R.id.ref);
        refLayout = (TextInputLayout) refInput.getParent().getParent();
        submitButton = findViewById(R.id.button);

        // Hint changes for two specific hosts only. Every other host keeps the layout's default
        // hints.
        if (dataStore.getHost().equals("reseller-one.example")) {
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        }
        if (dataStore.getHost().equals("reseller-two.example")) {
            refLayout.setHint("Referral (Opsional)");
        }

        // Turns off the default focus highlight, which exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // Fetches the terms configuration once at startup. It hides the progress view inside the
        // terms dialog and stores the verification key. If the request or the parse fails,
        // recaptchaKey stays null and later steps send an empty token.
        apiClient.request(dataStore.buildApiUrl("register-terms"), dataStore.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String txt) {
                View view = tos.getContentView();
                view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(txt);
                    recaptchaKey = json.getString("recaptcha_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String txt) {
            }
        });

        MaterialButton helpBtn = findViewById(R.id.helpBtn);
        helpBtn.setVisibility(View.VISIBLE);
        helpBtn.setOnClickListener(this::onHelpClick);

        findViewById(R.id.btn_login).setOnClickListener(this::onLoginButtonClick);

        // Expected config shape: {title, message, data: {whatsapp: {...}, email: {...}}}. If title
        // or message is missing, both fall back to string resources.
        JSONObject dataJson = (JSONObject) dataStore.getAppConfigValue("reg_step_wa_email", new JSONObject());
        try {
            ((TextView) findViewById(R.id.title)).setText(dataJson.getString("title"));
            ((TextView) findViewById(R.id.message)).setText(dataJson.getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.title)).setText(R.string.verifications);
            ((TextView) findViewById(R.id.message)).setText(R.string.reg_step_wa_email_message);
        }

        // The screen opens on the WhatsApp/email choice panel. The form stays hidden until a card
        // is tapped.
        findViewById(R.id.form).setVisibility(View.GONE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.VISIBLE);

        MaterialCardView waCard = findViewById(R.id.waCard);
        waCard.setOnClickListener(this::onWaCardClick);

        MaterialCardView emailCard = findViewById(R.id.emailCard);
        emailCard.setOnClickListener(this::onEmailCardClick);

        // If "data" is missing, both cards stay visible with their layout defaults. If only one
        // key is missing, that card is hidden.
        try {
            JSONObject data = dataJson.getJSONObject("data");
            if (data.has("whatsapp")) {
                final TextView waTitle = findViewById(R.id.waTitle);
                final TextView waInfo = findViewById(R.id.waInfo);
                try {
                    // Each entry needs title, summary and enable. A parse failure part-way hides
                    // the summary line but leaves whatever was already set. A false "enable"
                    // disables the card's click.
                    JSONObject wa = data.getJSONObject("whatsapp");

                    waTitle.setText(wa.getString("title"));
                    waInfo.setText(wa.getString("summary"));
                    waCard.setEnabled(wa.getBoolean("enable"));
                } catch (JSONException e2) {
                    waInfo.setVisibility(View.GONE);
                }
            } else {
                waCard.setVisibility(View.GONE);
            }

            if (data.has("email")) {
                final TextView emailTitle = findViewById(R.id.emailTitle);
                final TextView emailInfo = findViewById(R.id.emailInfo);
                try {
                    JSONObject em = data.getJSONObject("email");

                    emailTitle.setText(em.getString("title"));
                    emailInfo.setText(em.getString("summary"));
                    emailCard.setEnabled(em.getBoolean("enable"));
                } catch (JSONException e2) {
                    emailInfo.setVisibility(View.GONE);
                }
            } else {
                emailCard.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onHelpClick(View v) {
        WebDialog webDialog = new WebDialog(this);
        // One specific host gets "/customer-service"; all others get "/help/register". Either path
        // is made absolute by the data store before the web dialog loads it.
        webDialog.showTerms(getString(R.string.help), dataStore.ensureAbsoluteUrl(dataStore.getHost().equals("reseller-three.example") ? "/customer-service" : "/help/register"));
    }

    private void onLoginButtonClick(View v) {
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    // Keeps digits and dots, then turns the 628 international prefix into the local 08 form.
    public String normalizePhone(String phone) {
        // Empty input is returned unchanged. Example: "+62 812-345" becomes "62812345" after
        // filtering, and since it starts with "628" it becomes "0812345".
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) phone = "08" + phone.substring(3);
        }
        return phone;
    }

    private void onPolicyAccepted() {}

    /**
     * Callback for ProductChoiceLoader on the email step. Only a non-empty token moves on to the
     * pre-register call.
     */
    private void onEmailVerified(ProductChoiceResponse.ProductChoiceResult result) {
        if (result.getToken() != null && !result.getToken().isEmpty()) {
            sendPreRegister("email", emailInput.getText().toString(), result.getToken());
        } else {
            AlertHelper.showMessage(context, getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * A RequestException shows the generic "cannot verify" text. Other exceptions show their own
     * message, and nothing is shown when that message is null.
     */
    private void onEmailVerifyError(Exception e) {
        if (e instanceof RequestException) {
            AlertHelper.showMessage(context, getString(R.string.cannot_verify_request), false);
        } else if (e.getMessage() != null) {
            AlertHelper.showMessage(context, e.getMessage(), false);
        }
    }

    private void onSendEmailCode(View v) {
        if (emailInput.getText() == null || emailInput.getText().length() <= 6 || !emailInput.getText().toString().contains("@")) {
            ToastHelper.make(context, getString(R.string.error_email), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }

        // With a key, the code request waits for ProductChoiceLoader's token. Without one, it goes
        // straight out with an empty token.
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            ProductChoiceLoader.getClient(context)
                    .verify(recaptchaKey)
                    .addOnSuccessListener(this, result -> onEmailVerified(result))
                    .addOnFailureListener(this, exception -> onEmailVerifyError(exception));

        } else {
            sendPreRegister("email", emailInput.getText().toString(), "");
        }
    }

    /**
     * Same as onEmailVerified, but sends the phone field to pre-register as type "whatsapp".
     */
    private void onWhatsappVerified(ProductChoiceResponse.ProductChoiceResult result) {
        if (result.getToken() != null && !result.getToken().isEmpty()) {
            sendPreRegister("whatsapp", phoneInput.getText().toString(), result.getToken());
        } else {
            AlertHelper.showMessage(context, getString(R.string.cannot_verify_request), false);
        }
    }

    private void onWhatsappVerifyError(Exception e) {
        if (e instanceof RequestException) {
            AlertHelper.showMessage(context, getString(R.string.cannot_verify_request), false);
        } else if (e.getMessage() != null) {
            AlertHelper.showMessage(context, e.getMessage(), false);
        }
    }

    private void onSendWaCode(View v) {
        // Needs more than 8 characters, so "081234567" (9) passes and "08123456" (8) does not. The
        // raw text is sent; normalizePhone is applied only in register.
        if (phoneInput.getText() == null || phoneInput.getText().length() <= 8) {
            ToastHelper.make(context, getString(R.string.error_wa), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }

        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            ProductChoiceLoader.getClient(context)
                    .verify(recaptchaKey)
                    .addOnSuccessListener(this, result -> onWhatsappVerified(result))
                    .addOnFailureListener(this, exception -> onWhatsappVerifyError(exception));

        } else {
            sendPreRegister("whatsapp", phoneInput.getText().toString(), "");
        }
    }

    private void showWaStep() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        // Takes the step message from data.whatsapp.message in the config, and falls back to a
        // string resource if any level is missing.
        try {
            JSONObject dataJson = (JSONObject) dataStore.getAppConfigValue("reg_step_wa_email", new JSONObject());
            ((TextView) findViewById(R.id.message)).setText(dataJson.getJSONObject("data").getJSONObject("whatsapp").getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.message)).setText(R.string.reg_step_wa_message);
        }

        // Leaves only the phone field, relabelled as a WhatsApp number, visible in the form.
        usernameLayout.setVisibility(View.GONE);

        phoneLayout.setHint(getString(R.string.wa_number));
        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);

        emailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        submitButton.setText(R.string.send_code);
        // Replaces the submit listener, so the same button now requests a WhatsApp code.
        submitButton.setOnClickListener(this::onSendWaCode);
    }

    private void showEmailStep() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        try {
            JSONObject dataJson = (JSONObject) dataStore.getAppConfigValue("reg_step_wa_email", new JSONObject());
            ((TextView) findViewById(R.id.message)).setText(dataJson.getJSONObject("data").getJSONObject("email").getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.message)).setText(R.string.reg_step_email_message);
        }

        // A pre-filled email from the intent is shown, but it stays editable at this step.
        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailInput.setText(prefillEmail);
        }

        usernameLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        submitButton.setText(R.string.send_code);
        // Replaces the submit listener, so the same button now requests an email code.
        submitButton.setOnClickListener(this::onSendEmailCode);
    }

    /**
     * Runs 500 ms after an error, putting the OTP boxes back to their normal colour and background
     * and clearing the digits for a new try.
     */
    private void resetOtpField() {
        if (otpView == null) return;
        otpView.setText("");
        otpView.requestFocus();
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    private void hideOtpError() {
        // Runs 1500 ms after an error. The null check covers a sheet that was cancelled in
        // between.
        if (errorChip == null) return;
        errorChip.clearAnimation();
        errorChip.setVisibility(View.GONE);
    }

    private void verifyOtpCompleted(String type, String identity, String token, String otp) {
        verifyOtp(type, identity, token, otp);
    }

    private void toggleOtpMask(MaterialButton showHideBtn, View v) {
        // The button text holds the current mode. While it reads "show", the digits are masked, so
        // a null masking char reveals them and the label flips to "hide".
        if (showHideBtn.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            showHideBtn.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            showHideBtn.setText(R.string.show);
        }
    }

    /**
     * Nulls the view fields before dismissing, so pending Handler callbacks and verifyOtp's guard
     * see a closed sheet.
     */
    private void closeOtpSheet(View v) {
        otpView = null;
        errorChip = null;
        otpSheet.dismiss();
    }

    /**
     * Sets the peek height to the content's measured height so the sheet opens fully. It also
     * drops the dimmed background and keeps the keyboard visible, resizing the window around it.
     */
    private static void configureBottomSheet(View contentView, DialogInterface dialogInterface) {
        final BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(contentView.getHeight());
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void showOtpSheet(String type, String phoneOrEmail, String token, String message) {
        // Clears any earlier WhatsApp token, so only a check made in this sheet can set it again.
        whatsappToken = null;
        // An empty server message falls back to a template with {NUMBER} or {EMAIL} replaced. A
        // type other than "whatsapp" or "email" keeps the empty text.
        if (message.isEmpty()) {
            if (type.equals("whatsapp")) {
                message = getString(R.string.verification_sent_to_wa).replace("{NUMBER}", phoneOrEmail);
            } else if (type.equals("email")) {
                message = getString(R.string.verification_sent_to_email).replace("{EMAIL}", phoneOrEmail);
            }
        }

        otpSheet = new BottomSheetDialog(context);
        View dialogView = View.inflate(context, R.layout.pin_view, null);
        dialogView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.footer).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.otp_code);

        final TextView messageText = dialogView.findViewById(R.id.message);
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);

        errorChip = dialogView.findViewById(R.id.error);
        otpView = dialogView.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Five boxes. Filling the fifth fires the completion listener, which sends the code to
        // verifyOtp with the identity and token from this sheet.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(otp ->
                verifyOtpCompleted(type, phoneOrEmail, token, otp)
        );

        final MaterialButton showHideBtn = dialogView.findViewById(R.id.maskButton);
        showHideBtn.setOnClickListener(v -> toggleOtpMask(showHideBtn, v));

        final TextView cancelBtn = dialogView.findViewById(R.id.cancel);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(this::closeOtpSheet);

        // The sheet cannot be cancelled by back or outside taps, so the cancel button is the only
        // manual way to close it.
        otpSheet.setCancelable(false);
        otpSheet.setContentView(dialogView);
        otpSheet.setOnShowListener(dialog -> configureBottomSheet(dialogView, dialog));
        otpSheet.show();
    }

    /**
     * Posts the code to the same "pre-register" endpoint, this time with a "code" field. The
     * auth_username and auth_token entries from the shared params are removed first. Any reply
     * other than success true shows the wrong-code error.
     */
    private void verifyOtp(String type, String identity, String token, String otp) {
        if (otpView != null && otpSheet != null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            progressDialog.show();

            Map<String, String> params = dataStore.buildRequestParams();
            params.remove("auth_username");
            params.remove("auth_token");
            // Example: type "whatsapp" sends {phone, token, code}; any other type sends {email,
            // token, code}.
            params.put(type.equals("whatsapp") ? "phone" : "email", identity);
            params.put("token", token);
            params.put("code", otp);

            apiClient.request(dataStore.buildApiUrl("pre-register"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    progressDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.getBoolean("success")) {
                            View verifiedInput;
                            if (type.equals("whatsapp")) {
                                // Keeps the server's token and normalised phone, then locks the
                                // field so the verified number cannot be edited before register
                                // runs.
                                whatsappToken = json.getJSONObject("results").getString("token");
                                phoneInput.setText(json.getJSONObject("results").getString("phone"));
                                phoneInput.clearFocus();
                                phoneInput.setClickable(false);
                                phoneInput.setFocusable(false);
                                phoneInput.setFocusableInTouchMode(false);
                                verifiedInput = phoneInput;
                            } else {
                                // The returned email also goes into prefillEmail, so
                                // showRegisterForm keeps the field filled and disabled.
                                emailToken = json.getJSONObject("results").getString("token");
                                prefillEmail = json.getJSONObject("results").getString("email");
                                emailInput.setText(json.getJSONObject("results").getString("email"));
                                emailInput.clearFocus();
                                emailInput.setClickable(false);
                                emailInput.setFocusable(false);
                                emailInput.setFocusableInTouchMode(false);
                                verifiedInput = emailInput;
                            }
                            verifiedInput.setEnabled(false);
                            otpSheet.dismiss();
                            // Switches the same form to full registration, which shows the fields
                            // and moves the submit button to validateAndRegister.
                            showRegisterForm();
                        } else {
                            showOtpError(getString(R.string.wrong_otp_code));
                        }
                    } catch (JSONException e) {
                        showOtpError(getString(R.string.wrong_otp_code));
                    }
                }

                @Override
                public void onError(String error) {
                    progressDialog.dismiss();
                    showOtpError(getString(R.string.wrong_otp_code));
                }
            });
        }
    }

    /**
     * Shows the error state in red, then clears the code after 500 ms and hides the chip after
     * 1500 ms. It does nothing once the sheet has been closed.
     */
    private void showOtpError(String message) {
        if (errorChip != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
            new Handler().postDelayed(this::resetOtpField, 500);
            errorChip.setText(message);
            errorChip.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            errorChip.startAnimation(shake);
            new Handler().postDelayed(this::hideOtpError, 1500);
        }
    }

    /**
     * Asks the server to send a code to the phone or email, after the auth_username and auth_token
     * entries are removed from the shared params. On success the OTP sheet opens using the
     * identity and token from "results" and the optional "message".
     */
    private void sendPreRegister(final String type, final String phoneOrEmail, String token) {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        progressDialog.show();

        Map<String, String> params = dataStore.buildRequestParams();
        params.remove("auth_username");
        params.remove("auth_token");

        if (type.equals("whatsapp")) {
            params.put("phone", phoneOrEmail);
        } else {
            params.put("email", phoneOrEmail);
        }

        params.put("token", token);
        apiClient.request(dataStore.buildApiUrl("pre-register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.getBoolean("success")) {
                        // The identity shown and passed on comes from the server's "results", not
                        // from the text the user typed.
                        showOtpSheet(type, json.getJSONObject("results").getString(type.equals("whatsapp") ? "phone" : "email"), json.getJSONObject("results").getString("token"), json.getJSONObject("results").has("message") ? json.getJSONObject("results").getString("message") : "");
                    } else {
                        AlertHelper.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A JSON parse failure shows the exception's own message. requireNonNull
                    // throws if that message is null.
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    AlertHelper.showMessage(context, message, false);
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                AlertHelper.showMessage(context, error, false);
            }
        });
    }

    /**
     * Each layout gets its own watcher, which clears and collapses that layout's error as soon as
     * its text changes.
     */
    private android.text.TextWatcher clearErrorOnType(TextInputLayout layout) {
        return new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                layout.setError("");
                layout.setErrorEnabled(false);
            }
        };
    }

    /**
     * Turns the shared form into the registration form: username, phone, email and password are
     * visible, while address and referral are hidden.
     */
    private void showRegisterForm() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        usernameLayout.setVisibility(View.VISIBLE);

        phoneLayout.setHint(getString(R.string.wa_number));
        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);

        ((TextView) findViewById(R.id.message)).setText(R.string.register_help);
        // A "register" entry in the custom_messages config replaces the default help text.
        JSONObject customMessages = (JSONObject) dataStore.getAppConfigValue("custom_messages", new JSONObject());
        if (customMessages.has("register")) {
            try {
                ((TextView) findViewById(R.id.message)).setText(customMessages.getString("register"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        submitButton.setText(R.string.register);

        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        // An email that was passed in or verified earlier is shown and locked.
        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailInput.setText(prefillEmail);
            emailInput.setEnabled(false);
        }
        refLayout.setVisibility(View.GONE);

        usernameInput.addTextChangedListener(clearErrorOnType(usernameLayout));
        emailInput.addTextChangedListener(clearErrorOnType(emailLayout));
        phoneInput.addTextChangedListener(clearErrorOnType(phoneLayout));
        passwordInput.addTextChangedListener(clearErrorOnType(passwordLayout));
        addressInput.addTextChangedListener(clearErrorOnType(addressLayout));
        pinInput.addTextChangedListener(clearErrorOnType(pinLayout));
        refInput.addTextChangedListener(clearErrorOnType(refLayout));

        submitButton.setOnClickListener(this::validateAndRegister);

        // The referral field is forced to upper case and capped at 20 characters.
        refInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(20)
        });
    }

    /**
     * Shows a blocking dialog if the GPS provider is off. Otherwise it shows a loading dialog and
     * asks for one GPS fix, and the dialog closes when that fix arrives. A null LocationManager
     * does nothing.
     */
    private void checkLocationAndProceed() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertBuilder dialog = new AlertBuilder(context);
                dialog.setIcon(R.drawable.ic_location_on_black_24dp);
                dialog.setTitle("Layanan Lokasi");
                dialog.setMessage("Untuk melakukan pendaftaran, harap aktifkan layanan lokasi anda.");
                dialog.setPositiveButton("Buka Pengaturan", this::onOpenLocationSettings);
                dialog.setNegativeButton(R.string.cancel, this::goToLoginFromLocationDialog);
                dialog.setCancelable(false);
                dialog.create().show();
            } else {
                final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .setMessage(getString(R.string.please_wait_))
                        .setCancelable(false)
                        .build();
                progressDialog.show();
                // A null Looper makes requestSingleUpdate deliver on the calling thread's looper,
                // here the main thread.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, (location) -> dismissOnLocation(progressDialog, location), null);
            }
        }
    }

    /**
     * Converts a view x coordinate into layout space. It removes the left padding, clamps to the
     * text area, then adds the horizontal scroll. Example: width 300, paddings 10, x 295 gives
     * 285, which is clamped to 279.
     */
    private float clampTouchX(TextView widget, float localX) {
        localX -= widget.getTotalPaddingLeft();
        localX = Math.max(0.0f, localX);
        localX = Math.min(widget.getWidth() - widget.getTotalPaddingRight() - 1, localX);
        localX += widget.getScrollX();

        return localX;
    }

    /**
     * The same clamping on the y axis, then asks the Layout which text line holds that height.
     */
    private int getTouchLine(TextView widget, float localY) {
        localY -= widget.getTotalPaddingTop();
        localY = Math.max(0.0f, localY);
        localY = Math.min(widget.getHeight() - widget.getTotalPaddingBottom() - 1, localY);
        localY += widget.getScrollY();

        Layout layout = widget.getLayout();
        return layout.getLineForVertical((int) localY);
    }

    private int getTouchOffset(TextView widget, int line, float x) {
        x = clampTouchX(widget, x);

        Layout layout = widget.getLayout();
        return layout.getOffsetForHorizontal(line, x);
    }

    /**
     * Returns -1 before the first layout pass. Otherwise it returns the character offset under the
     * touch, which the checkbox text uses to find a link.
     */
    public int getOffsetForTouch(TextView widget, float x, float y) {
        final Layout layout = widget.getLayout();
        if (layout == null) return -1;

        final int line = getTouchLine(widget, y);
        final int offset = getTouchOffset(widget, line, x);
        return offset;
    }

    /**
     * Callback for the final verification token. Only a non-empty token goes on to register.
     */
    private void onRecaptchaTokenReceived(ProductChoiceResponse.ProductChoiceResult result) {
        if (result.getToken() != null && !result.getToken().isEmpty()) {
            submitWithRecaptcha(result.getToken());
        } else {
            AlertHelper.showMessage(context, getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Unlike the code-request handlers, a missing message still shows the generic text instead of
     * nothing.
     */
    private void onRecaptchaError(Exception e) {
        if (e instanceof RequestException) {
            AlertHelper.showMessage(context, getString(R.string.cannot_verify_request), false);
        } else {
            AlertHelper.showMessage(context, e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Without a key, registration goes ahead straight away with an empty token.
     */
    private void startRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            ProductChoiceLoader.getClient(context)
                    .verify(recaptchaKey)
                    .addOnSuccessListener(this, result -> onRecaptchaTokenReceived(result))
                    .addOnFailureListener(this, exception -> onRecaptchaError(exception));
        } else {
            submitWithRecaptcha("");
        }
    }

    private void submitWithRecaptcha(String token) {
        register(token);
    }

    private void register(String token) {
        // Disabled until the request finishes. Each failure path turns it back on so the user can
        // try again.
        submitButton.setEnabled(false);
        // A dialog kept from the code steps is reused, and show is skipped when it is already
        // visible.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Map<String, String> params = dataStore.buildRequestParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // Only the phone is normalised here, for example "628123456789" becomes "08123456789".
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        params.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");
        params.put("ref", "");
        // Both token pairs are sent under two names each. Missing tokens become empty strings,
        // never null.
        params.put("etoken", emailToken == null ? "" : emailToken);
        params.put("email_token", emailToken == null ? "" : emailToken);
        params.put("ptoken", whatsappToken == null ? "" : whatsappToken);
        params.put("phone_token", whatsappToken == null ? "" : whatsappToken);
        params.put("token", token);

        apiClient.request(dataStore.buildApiUrl("register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.getBoolean("success")) {
                        // Success clears the stored "show_privacy_policy" flag and opens
                        // LoginActivity with the username and password just sent.
                        dataStore.getPrefs().edit().remove("show_privacy_policy").apply();
                        ToastHelper.make(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("username", params.get("username"));
                        intent.putExtra("password", params.get("password"));
                        startActivity(intent);
                        finish();
                    } else {
                        submitButton.setEnabled(true);
                        AlertHelper.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                    AlertHelper.showMessage(context, e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                submitButton.setEnabled(true);
                AlertHelper.showMessage(context, error, false);
            }
        });
    }

    private void clearTosShake() {
        tosLayout.clearAnimation();
    }

    /**
     * Runs every check before stopping, so all invalid fields show their errors together. Limits:
     * username 4–32, email at least 4, phone at least 4, password 6–32, and the terms box must be
     * ticked.
     */
    private void validateAndRegister(View view) {
        boolean hasError = false;
        if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            hasError = true;
        }

        if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.error_email));
            hasError = true;
        }

        if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.error_wa));
            hasError = true;
        }

        if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            hasError = true;
        }
        // An unticked terms box shakes its row, and the animation is cleared after 500 ms.
        if (!tosCheckBox.isChecked()) {
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            tosLayout.startAnimation(shake);
            new Handler().postDelayed(this::clearTosShake, 500);
            hasError = true;
        }

        if (!hasError) {
            startRecaptcha();
        }
    }

    /**
     * The fix itself is not used; its arrival only closes the waiting dialog.
     */
    private static void dismissOnLocation(LoadingDialog dialog, Location validLocation) {
        dialog.dismiss();
    }

    // Re-checks the location provider when the settings screen returns without RESULT_OK.
    private void onLocationSettingsResult(androidx.activity.result.ActivityResult result) {
        if (awaitingLocationSettings == 1 && result.getResultCode() != Activity.RESULT_OK) {
            checkLocationAndProceed();
        }
    }

    private void onOpenLocationSettings(DialogInterface dialog, int which) {
        // Set before launching so onLocationSettingsResult knows the settings screen was opened
        // from this dialog.
        awaitingLocationSettings = 1;
        locationSettingsLauncher.launch(new android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void goToLoginFromLocationDialog(DialogInterface dialog, int which) {
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    /**
     * Opens this app's system details page so location permission can be granted there.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        // ExitActivity.exitApplication runs before the settings screen opens. The intent uses NEW_TASK
        // because it is started from the context.
        ExitActivity.exitApplication(context);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
