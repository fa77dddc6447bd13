package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.checkout.PinDialogHelper;

/**
 * Finishes a PIN-confirmed transfer with the values still in the sheet's fields.
 */
class PinConfirmListener implements PinDialogHelper.PinListener {
    final BalanceActivity owner;
    final TextInputEditText userField;
    final EditText amountField;
    final TextInputEditText noteField;

    PinConfirmListener(
            BalanceActivity owner, TextInputEditText userField,
            EditText amountField, TextInputEditText noteField) {
        this.owner = owner;
        this.userField = userField;
        this.amountField = amountField;
        this.noteField = noteField;
    }

    @Override
    public void onPinSubmitted(PinDialogHelper pinDialogHelper, String pin) {
        pinDialogHelper.dismissDialog();
        // Sends an empty password with the PIN, and strips grouping separators from the amount as
        // the password path does.
        owner.sendBalance(
                userField.getText().toString(),
                amountField.getText().toString().replaceAll("[^\\d]", ""),
                noteField.getText() != null ? noteField.getText().toString() : "",
                "", pin);
    }

    @Override
    public void onPinCancelled(PinDialogHelper pinDialogHelper) {
        pinDialogHelper.dismissDialog();
    }
}
