/*
 * Shows the account's phone, email and KTP verification status as cards, loaded from the API, and
 * lets each unverified card open its own verification activity. onCreate sets the layout and an
 * optional custom HTML message, then loadVerifications requests "my_verification". On success the
 * "results" object is kept in verificationData, and populateVerifications fills the cards, swaps
 * the progress bar for the content and builds a speed dial with privacy policy and terms entries.
 * onResume repeats the load, and back navigation always restarts StartupActivity in a fresh task.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.pasarkuota.apk.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;
import app.checkout.PrivacyPolicyDialog;
import app.checkout.TosDialog;
import app.checkout.WebDialog;

import com.google.android.material.color.MaterialColors;

import util.ApiClient;

public class VerificationsActivity extends BaseActivity {
    /**
     * Holds the "results" object of the last successful load, with "required" and "verifications"
     * sub-objects; the card click handlers send it on as a string, and they are attached only
     * after it has been set.
     */
    JSONObject verificationData;

    private void loadVerifications() {
        ApiClient api = new ApiClient(this);
        // Uses the "my_verification" endpoint with the standard request parameters; the reply
        // arrives later through the callback, so nothing after this call can rely on
        // verificationData yet.
        api.request(appData.buildApiUrl("my_verification"), appData.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject responseObj = new JSONObject(result);

                    // A missing "success" key, or any missing key read in populateVerifications,
                    // throws JSONException and ends up in the catch below, where the exception
                    // message is shown instead of the cards.
                    if(responseObj.getBoolean("success")){
                        verificationData = responseObj.getJSONObject("results");
                        populateVerifications();
                    }else {
                        AlertHelper.showMessage(context, responseObj.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.showMessage(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                AlertHelper.showMessage(context, error, true);
            }
        });
    }

    private void onHelpClick(View view){
        // One tenant gets help over WhatsApp, the others through the web help page
        if(appData.getHost().equals("tenant-a.example"))
            appData.handleUrl("https://wa.me/"+appData.getConfigValue("trx_help_wa", ""));
        else{
            WebDialog webDialog = new WebDialog(this);
            // Hosts other than the first one get a web dialog; one host uses the
            // "/customer-service" page and every other host uses "/help/account-verification",
            // both made absolute by appData.
            webDialog.showTerms(getString(R.string.help), appData.ensureAbsoluteUrl(appData.getHost().equals("tenant-b.example") ? "/customer-service" : "/help/account-verification"));
        }
    }

    private void openPhoneVerification(View view){
        // The verification data travels as a JSON string extra named "verification_data"; the two
        // methods below use the same key for their screens.
        startActivity(new Intent(context, PhoneVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }

    private void openEmailVerification(View view){
        startActivity(new Intent(context, EmailVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }

    private void openKtpVerification(View view){
        startActivity(new Intent(context, KtpVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }

    /**
     * Goes through the overridden onBackPressed, so the home button also restarts the startup
     * screen.
     */
    private void onHomeClick(View view){
        onBackPressed();
    }

    /**
     * Closes the dial itself before showing the dialog and returns true to report the selection as
     * handled; the action item argument is not read.
     */
    private static boolean showPrivacyPolicy(SpeedDialView speedDial, PrivacyPolicyDialog privacyPolicyDialog, SpeedDialActionItem actionItem) {
        speedDial.close(true);
        privacyPolicyDialog.show();
        return true;
    }

    private static boolean showTos(SpeedDialView speedDial, TosDialog tosDialog, SpeedDialActionItem actionItem) {
        speedDial.close(true);
        tosDialog.show();
        return true;
    }

    private static void closeSpeedDial(SpeedDialView speedDial){
        speedDial.close(true);
    }

    /**
     * Must run only after verificationData is set, because every field below is read from it and a
     * missing key throws out to loadVerifications.
     */
    private void populateVerifications() throws JSONException {
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);
        final MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
        final TextView phoneNumber = findViewById(R.id.phoneNumber);
        final TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);
        final MaterialCardView emailCard = findViewById(R.id.emailCard);
        final TextView email = findViewById(R.id.email);
        final TextView emailInfo = findViewById(R.id.emailInfo);
        final MaterialCardView ktpCard = findViewById(R.id.ktpCard);
        final TextView ktpInfo = findViewById(R.id.ktpInfo);
        final MaterialCardView selfieKtpCard = findViewById(R.id.selfieKtpCard);
        final TextView selfieKtpInfo = findViewById(R.id.selfieKtpInfo);

        // With the default false the KTP card stays visible here, although the host check further
        // down can still hide it.
        if((Boolean) appData.getConfigValue("hide_ktp_verification_button", false))
            ktpCard.setVisibility(View.GONE);

        JSONObject verificationRequired = verificationData.getJSONObject("required");
        JSONObject verificationStatus = verificationData.getJSONObject("verifications");
        phoneNumber.setText(verificationStatus.getJSONObject("phone").getString("data"));
        phoneNumberInfo.setText(verificationRequired.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option));

        // A verified item gets a success icon and no click listener, so only unverified cards open
        // a verification screen.
        if(verificationStatus.getJSONObject("phone").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron1);
            chevron.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            // Clearing the tint lets the success icon show its own colours instead of the tint
            // applied to the chevron.
            chevron.setImageTintList(null);
        }else{
            phoneNumberCard.setOnClickListener(this::openPhoneVerification);
        }

        email.setText(verificationStatus.getJSONObject("email").getString("data"));
        emailInfo.setText(verificationRequired.getBoolean("email") ? getString(R.string.required) : getString(R.string.option));
        if(verificationStatus.getJSONObject("email").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron2);
            chevron.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron.setImageTintList(null);
        } else{
            emailCard.setOnClickListener(this::openEmailVerification);
        }

        // When KTP is not required, the label depends on the host: on the WhatsApp help host it
        // reads "option", and on any other host it reads "not required". For example, required
        // false on a fourth host gives "not required".
        ktpInfo.setText(verificationRequired.getBoolean("ktp") ? getString(R.string.required) : appData.getHost().equals("tenant-a.example") ? getString(R.string.option) : getString(R.string.not_required));
        if(verificationStatus.getJSONObject("ktp").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron3);
            chevron.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron.setImageTintList(null);
        } else{
            ktpCard.setOnClickListener(this::openKtpVerification);
        }

        // On these two hosts only the phone card is left, whatever the config flag above says,
        // because the selfie card is hidden on every host just below.
        if(appData.getHost().equals("tenant-c.example") || appData.getHost().equals("tenant-d.example")){
            emailCard.setVisibility(View.GONE);
            ktpCard.setVisibility(View.GONE);
        }

        selfieKtpCard.setVisibility(View.GONE);
        findViewById(R.id.buttonHome).setOnClickListener(this::onHomeClick);

        // Content appears only after all cards are filled, so the progress bar stays up while a
        // load is pending or when it fails.
        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);

        final SpeedDialView speedDial = findViewById(R.id.speedDial);
        speedDial.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        // The true argument is passed to both dialogs alike; agreeing reopens the dial briefly,
        // while disagreeing leaves for the startup screen and finishes this activity.
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PolicyListener() {
            @Override
            public void onAgreed() {
                speedDial.open();
                // Opens the dial so its entries are visible again, then closes it with animation
                // 1000 ms later.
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

        // Label and button backgrounds come from the theme's surface colours, falling back to
        // white and black when an attribute cannot be resolved, and the icon uses the primary
        // colour.
        FabWithLabelView privacyPolicySpeedDialItem = speedDial.addActionItem(
                new SpeedDialActionItem.Builder(R.id.buttonRefresh, R.drawable.baseline_privacy_tip_24)
                        .setLabel(R.string.privacy_policy)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                        .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                        .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                        .create());

        ((LinearLayout.LayoutParams) privacyPolicySpeedDialItem.getFab().getLayoutParams()).setMargins(0, 0, 16,0);
        // The listener is set on the item view itself, and it passes the dial and this dialog on
        // to the static helper.
        privacyPolicySpeedDialItem.setOnActionSelectedListener(actionItem -> showPrivacyPolicy(speedDial, privacyPolicyDialog, actionItem));

        FabWithLabelView tosSpeedDialItem = speedDial.addActionItem(
                new SpeedDialActionItem.Builder(R.id.button, R.drawable.ic_description_black_24dp)
                        .setLabel(R.string.tos)
                        .setLabelClickable(false)
                        .setLabelClickable(true)
                        .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                        .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                        .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                        .create());

        ((LinearLayout.LayoutParams) tosSpeedDialItem.getFab().getLayoutParams()).setMargins(0, 0, 16,0);
        tosSpeedDialItem.setOnActionSelectedListener(actionItem -> showTos(speedDial, tosDialog, actionItem));

        // Briefly shows both speed dial entries when the data first appears, and closes them one
        // second later.
        speedDial.open();
        new Handler().postDelayed(() -> closeSpeedDial(speedDial), 1000);

    }

    // Returns to the startup screen instead of the previous activity
    @Override
    public void onBackPressed() {
        // CLEAR_TASK only takes effect together with NEW_TASK; this pair empties the current task
        // so the startup screen becomes its only activity, and this screen is not kept underneath.
        Intent intent = new Intent(context, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same fade pair is used when leaving through onBackPressed.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.verifications_activity_v2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // With the empty default, has() is false and the message view keeps its layout text.
        JSONObject customMessages = (JSONObject) appData.getConfigValue("custom_messages", new JSONObject());

        if(customMessages.has("verification")){
            try {
                TextView textViewMessage = findViewById(R.id.message);
                // The version check is needed because the two-argument form of Html.fromHtml
                // exists only from API 24; the movement method makes links in the message
                // tappable.
                textViewMessage.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(customMessages.getString("verification"), Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(customMessages.getString("verification")));
                textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // The help button is set up right after the request starts, so it works before the data
        // has arrived.
        loadVerifications();
        View helpBtn = findViewById(R.id.helpBtn);
        helpBtn.setVisibility(View.VISIBLE);
        helpBtn.setOnClickListener(this::onHelpClick);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Runs again each time the activity comes back to the front, for example after a
        // verification screen started from a card, so the card states are refreshed.
        loadVerifications();
    }
}
