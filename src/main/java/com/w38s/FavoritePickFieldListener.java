/*
 * Writes a picked favorite contact's phone number into one text field, moving the cursor to the
 * end when the field is focused. Its phone-icon handler registers a listener on the picker
 * activity so a phone-book result later fills the favorites dialog's name and phone fields.
 */
package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.checkout.FavoriteContactDialog;

import app.config.ContactItem;

class FavoritePickFieldListener implements FavoriteContactDialog.ContactPickListener {
    final EditText text;
    final ContactPickerActivity picker;

    /**
     * The name and phone fields are each set only when their value is non-null. The photo is
     * ignored.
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
        // This replaces the activity's stored listener and starts its permission flow, which may
        // open a contact picker.
        picker.setContactListener((phone, name, photo) -> setEditTexts(nameField, phoneField, phone, name, photo));
    }

    FavoritePickFieldListener(ContactPickerActivity activity, EditText view) {
        this.picker = activity;
        this.text = view;
    }
}
