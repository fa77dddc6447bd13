package com.w38s;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;
import util.ImageDecoder;
import util.ToastHelper;

/**
 * Verifying the account holder's identity card (opened by VerificationsActivity with extra "verification_data"):
 * the user enters the card's number (NIK) and picks a photo of it, both go to the server, then the screen returns.
 */
public class KtpVerificationActivity extends BaseActivity {
    private TextInputEditText numberInput;
    private TextInputLayout numberLayout;
    private String photo;
    private ActivityResultLauncher<String> photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);
        numberInput = findViewById(R.id.ktpNumber);
        // This relies on the input sitting two levels below its TextInputLayout.
        numberLayout = (TextInputLayout) numberInput.getParent().getParent();
        try {
            // A missing extra ends in the NullPointerException caught below. A missing
            // "verifications" or "ktp" object throws JSONException. A missing "data" leaves the
            // field empty.
            JSONObject data = new JSONObject(getIntent().getStringExtra("verification_data"));
            numberInput.setText(data.getJSONObject("verifications").getJSONObject("ktp").optString("data"));
        } catch (JSONException | NullPointerException e) {
            // true closes the screen. Returning early leaves the buttons without listeners.
            AlertHelper.showMessage(context, String.valueOf(e.getMessage()), true);
            return;
        }
        // Registered in onCreate, because the launcher must be registered before the screen
        // starts.
        photoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);
        findViewById(R.id.photoButton).setOnClickListener(v -> photoPicker.launch("image/*"));
        findViewById(R.id.button).setOnClickListener(v -> submit());
    }

    private void onPhotoPicked(Uri uri) {
        // uri is null when the user backs out of the picker, and any earlier photo stays.
        if (uri == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // NO_WRAP keeps the Base64 on one line. A 3000-byte image becomes 4000 characters.
            photo = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            ((ImageView) findViewById(R.id.photo)).setImageBitmap(ImageDecoder.decodeBitmap(photo));
        } catch (IOException | NullPointerException e) {
            AlertHelper.showMessage(context, String.valueOf(e.getMessage()), false);
        }
    }

    private void submit() {
        String number = numberInput.getText() == null ? "" : numberInput.getText().toString().trim();
        // The number must be exactly 16 ASCII digits after trimming. 15 or 17 digits, or any
        // letter, is refused.
        if (!number.matches("\\d{16}")) {
            numberLayout.setError(getString(R.string.error_ktp_number));
            return;
        }
        // The error clears only once the number passes, before the photo check.
        numberLayout.setError(null);
        if (photo == null) {
            ToastHelper.make(context, getString(R.string.error_ktp_photo), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            return;
        }
        Map<String, String> params = appData.buildRequestParams();
        params.put("type", "ktp");
        params.put("ktp_number", number);
        params.put("ktp_photo", photo);
        // false keeps the screen open after a failure, so the user can try again.
        callApi("verification", params, R.string.processing, false, json -> {
            // success false is a refusal: its top-level message shows and the screen stays open.
            if (json.getBoolean("success")) {
                ToastHelper.make(context, json.getJSONObject("results").getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                // RESULT_OK tells the opening screen the verification was sent.
                setResult(RESULT_OK);
                finish();
            } else {
                AlertHelper.showMessage(context, json.getString("message"), false);
            }
        });
    }
}
