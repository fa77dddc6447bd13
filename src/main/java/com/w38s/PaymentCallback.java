/*
 * Receives checkout events from an OrderFlow started by OrderActivityV2. A finished order opens
 * TransactionDetailsActivity with the transaction id and an optional customer name, then closes
 * the order screen. Field actions call back into the activity's contact picker, scanner or date
 * picker, and errors appear as messages.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import app.checkout.AlertHelper;
import app.checkout.OrderFlow;

class PaymentCallback implements OrderFlow.CheckoutListener {
    final OrderActivityV2 activity;

    PaymentCallback(OrderActivityV2 activity) {
        this.activity = activity;
    }

    @Override
    public void onOrderCompleted(int transactionId, String customerName) {
        Intent i = new Intent(activity.context, TransactionDetailsActivity.class);
        i.putExtra("id", transactionId);
        if (customerName != null) i.putExtra("data", customerName);
        activity.startActivity(i);
        // Finishing here means going back from the details screen does not return to the completed
        // order form.
        activity.finish();
    }

    @Override
    public void onClearField(TextInputEditText editText) {
        activity.showContactPicker(editText, (value, name, photo) -> {
            applyPhoneSuggestion(editText, value, name, photo);
        });
    }

    @Override
    public void onPickContact(TextInputEditText editText) {
        // Checks the activity's flags in order: barcode first, then date, with the contact picker
        // only when neither is set.
        if (activity.requiresBarcode) activity.scanBarcodeInto(editText);
        else if (activity.requiresDate) activity.showDatePicker(editText);
        else activity.showContactPicker(editText, (value, name, photo) -> {
            applyCustomerSuggestion(editText, value, name, photo);
        });
    }

    private void applyPhoneSuggestion(TextInputEditText editText, String value, String name, String photo) {
        activity.setTextAndCursor(editText, value);
    }

    @Override
    public void onError(String errorMessage) {
        AlertHelper.showMessage(activity.context, errorMessage, false);
    }

    private void applyCustomerSuggestion(TextInputEditText editText, String value, String name, String photo) {
        activity.setTextAndCursor(editText, value);
    }
}
