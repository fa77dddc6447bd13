/*
 * Shows a bottom sheet that collects the user's PIN in a row of boxes sized to the stored maximum
 * PIN length, and reports the result to a PinListener. setListener must be called before
 * buildDialog or showDialog builds the sheet. The entry, cancel, forgot and cancel-sheet handlers
 * are attached only if a listener is present at build time. A full PIN, or the Done key with a
 * shorter one, is reported after 300 ms. The Cancel button, cancelling the sheet and a successful
 * forgot-PIN request all report cancellation. Submitting does not close the sheet; closing is left
 * to dismissDialog.
 */
package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.pasarkuota.apk.R;

import app.config.AppDataStore;

public class PinDialogHelper {
    private final AppDataStore prefs;
    final Activity activity;
    /**
     * Package-visible so ForgotPinCallback can report cancellation through it.
     */
    PinListener listener;
    /**
     * Null until buildDialog runs; showDialog builds it on first use and reuses it afterwards.
     */
    private BottomSheetDialog dialog;

    public PinDialogHelper(Activity activity) {
        this.activity = activity;
        this.prefs = AppDataStore.getInstance(activity);
    }

    private void toggleMask(MaterialButton button, OtpView otpView, View view) {
        // The button label holds the masking state. If it reads "show" (ignoring case), the PIN is
        // unmasked and the label flips to "hide"; otherwise the mask character comes back.
        if (button.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
            otpView.setMaskingChar(null);
            button.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            button.setText(R.string.show);
        }
    }

    private void notifyPinEntered(String pin) {
        listener.onPinSubmitted(this, pin);
    }

    private void scheduleNotify(String pin) {
        // Handler() binds to the calling thread's looper, so the delayed report runs on that
        // thread with the completed PIN text.
        new Handler().postDelayed(() -> notifyPinEntered(pin), 300);
    }

    /**
     * Reads the box text when the delayed call runs, not when Done was pressed.
     */
    private void submitPin(OtpView otpView) {
        listener.onPinSubmitted(this, otpView.getText().toString());
    }

    /**
     * Example with a maximum PIN length of 6: Done with 4 or 5 characters submits, and 3 does
     * nothing. With 6 characters this branch is skipped, because the completion listener has
     * already scheduled the submit.
     */
    private boolean onEditorAction(OtpView otpView, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The Done key submits only once at least 4 characters are entered and the boxes are not
            // all filled (the completion listener submits a full PIN); other input leaves the key
            // to its default action.
            if (otpView.getText() != null && otpView.getText().length() >= 4
                    && otpView.getText().length() < prefs.getMaxPinLength()) {
                new Handler().postDelayed(() -> submitPin(otpView), 300);
                return true;
            }
        }
        // Returning false leaves the Done key to its default handling.
        return false;
    }

    private void onCancelClicked(View v) {
        listener.onPinCancelled(this);
    }

    private void onForgotClicked(View v) {
        new ForgotPinRequester(activity)
                .setListener(new ForgotPinCallback(this))
                .showConfirm();
    }

    /**
     * Runs when the sheet is cancelled by Back or an outside tap, which setCancelable(true)
     * allows. A plain dismiss() does not trigger it.
     */
    private void onDismissed(DialogInterface dialogInterface) {
        listener.onPinCancelled(this);
    }

    private static void setupDialogWindow(View inflatedView, DialogInterface dialogInterface) {
        BottomSheetDialog modal = (BottomSheetDialog) dialogInterface;
        if (modal.getWindow() != null) {
            // Removing the dim keeps the screen behind visible. The keyboard is forced open and
            // the window resizes so the boxes stay above it.
            modal.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            modal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        FrameLayout bottomSheet = modal.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(inflatedView.getHeight());
        }
    }

    public PinDialogHelper buildDialog() {
        dialog = new BottomSheetDialog(activity);
        View dialogView = View.inflate(activity, R.layout.pin_view, null);
        dialogView.findViewById(R.id.icon).setVisibility(View.GONE);
        dialogView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.pin);
        TextView messageView = dialogView.findViewById(R.id.message);
        messageView.setText(prefs.getCustomMessage("pin_helper", activity.getString(R.string.please_verify_pin)));
        messageView.setVisibility(View.VISIBLE);
        OtpView otpView = dialogView.findViewById(R.id.otp_view);
        // Autofill settings exist only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The box count equals the stored maximum PIN length, which also sets the upper limit in
        // the Done-key rule.
        otpView.setItemCount(prefs.getMaxPinLength());
        otpView.requestFocus();
        MaterialButton maskButton = dialogView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMask(maskButton, otpView, v));
        MaterialButton closeButton = dialogView.findViewById(R.id.close);
        closeButton.setText(R.string.cancel);
        MaterialButton forgotButton = dialogView.findViewById(R.id.forgot_pin);
        // Without a listener, none of these handlers are attached; the sheet can still be
        // cancelled but nothing is reported.
        if (listener != null) {
            otpView.setOtpCompletionListener(this::scheduleNotify);
            otpView.setOnEditorActionListener((v, actionId, event) -> onEditorAction(otpView, v, actionId, event));
            closeButton.setOnClickListener(this::onCancelClicked);
            forgotButton.setOnClickListener(this::onForgotClicked);
            dialog.setOnCancelListener(this::onDismissed);
        }
        dialog.setCancelable(true);
        dialog.setContentView(dialogView);
        // Window setup waits for the show callback, because the sheet container and the view's
        // height exist only then.
        dialog.setOnShowListener(dialogInterface -> setupDialogWindow(dialogView, dialogInterface));
        return this;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public PinDialogHelper setListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog() {
        // A sheet built earlier is shown again as it is, with any text still in it.
        if (dialog == null) {
            buildDialog();
        }
        dialog.show();
    }

    public interface PinListener {
        void onPinSubmitted(PinDialogHelper helper, String pin);

        void onPinCancelled(PinDialogHelper helper);
    }
}
