/*
 * Carries the outcome of a forgot-PIN request back to the PIN dialog. On success it reports the
 * PIN entry as cancelled to the helper's listener and then opens a chat with the server's message.
 * On failure it shows the message as a short toast.
 */
package app.checkout;

import android.widget.Toast;

import util.ToastHelper;

class ForgotPinCallback implements ForgotPinRequester.ForgotPinListener {
    final PinDialogHelper helper;

    ForgotPinCallback(PinDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onVerificationSent(String message) {
        helper.listener.onPinCancelled(helper);
        new ChatLauncher(helper.activity).launchChat(message);
    }

    @Override
    public void onVerificationError(String message) {
        ToastHelper.make(helper.activity, message, Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
    }
}
