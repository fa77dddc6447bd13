/*
 * Fills a text field from the favorite-contact dialog. A picked favorite's phone number goes into
 * the field, and the cursor moves to its end when the field has focus. Tapping the dialog's phone
 * icon hands a listener to the picker activity, so a phone-book result later fills the dialog's
 * own name and phone fields.
 */
package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.checkout.FavoriteContactDialog;

import app.config.ContactItem;

class ContactPickFieldListener implements FavoriteContactDialog.ContactPickListener {
    final EditText text;
    final ContactPickerActivity picker;

    /**
     * A null name or phone leaves that field unchanged. The photo argument is ignored.
     */
    private static void setEditTexts(TextInputEditText nameField, TextInputEditText phoneField, String phone, String name, String photo) {
        if (name != null) {
            nameField.setText(name);
            if (nameField.isFocused()) {
                nameField.setSelection(name.length());
            }
        }
        if (phone != null) {
            phoneField.setText(phone);
            if (phoneField.isFocused()) {
                phoneField.setSelection(phone.length());
            }
        }
    }

    @Override
    public void onContactPicked(int position, ContactItem item) {
        text.setText(item.getPhone());
        if (text.isFocused()){
            text.setSelection(item.getPhone().length());
        }
    }

    @Override
    public void onPhoneIconClicked(TextInputEditText nameField, TextInputEditText phoneField) {
        // This replaces the activity's only listener and starts its permission check, which can
        // end in opening a contact picker.
        picker.setContactListener((phone, name, photo) -> setEditTexts(nameField, phoneField, phone, name, photo));
    }

    ContactPickFieldListener(ContactPickerActivity activity, EditText view) {
        this.picker = activity;
        this.text = view;
    }
}
