/*
 * Answers a FavoriteContactDialog on behalf of WebViewActivity. A picked contact's number is
 * written into the page element whose id is the activity's targetField, and a change event is
 * fired on it. A phone-icon click instead registers a contact listener on the activity, which
 * later fills the dialog's own name and phone inputs.
 */
package com.w38s;

import app.checkout.FavoriteContactDialog;
import app.config.ContactItem;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

class FormDialogCallback implements FavoriteContactDialog.ContactPickListener {
    final WebViewActivity activity;

    FormDialogCallback(final WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContactPicked(int position, ContactItem item) {
        // JSONObject.quote turns the id and the number into quoted, escaped JavaScript string
        // literals. Dispatching change lets page scripts react as if the user had typed the value.
        activity.webView.loadUrl("javascript:(function()" +
                "{var e = document.getElementById(" +
                JSONObject.quote(activity.targetField) + "); e.value = " +
                JSONObject.quote(String.valueOf(item.getNumber())) + ";e.dispatchEvent(new Event('change'));})()");
    }

    @Override
    public void onPhoneIconClicked(TextInputEditText contactName, TextInputEditText contactPhone) {
        activity.setContactListener((phoneStr, nameStr, photo) -> fillFields(contactName, contactPhone, phoneStr, nameStr, photo));
    }

    private static void fillFields(TextInputEditText contactName, TextInputEditText contactPhone, String phoneStr, String nameStr, String photo) {
        // A null name or phone leaves that input untouched. The cursor is moved to the end of the
        // inserted text only when the field has focus.
        if (nameStr != null) {
            contactName.setText(nameStr);
            if (contactName.isFocused())
                contactName.setSelection(nameStr.length());
        }

        if (phoneStr != null) {
            contactPhone.setText(phoneStr);
            if (contactPhone.isFocused())
                contactPhone.setSelection(phoneStr.length());
        }
    }
}
