package com.w38s;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Holds the views and both item lists from when the dropdown was set up, and passes each click to
 * ShippingAddressActivity.onAddressItemClick.
 */
public final class AddressItemClickListener
        implements AdapterView.OnItemClickListener {
    public final ShippingAddressActivity activity;
    public final AutoCompleteTextView dropdown;
    public final TextInputEditText input;
    public final ArrayList firstItems;
    public final ArrayList secondItems;

    public AddressItemClickListener(ShippingAddressActivity activity, AutoCompleteTextView dropdown, TextInputEditText input, ArrayList firstItems, ArrayList secondItems) {
        this.activity = activity;
        this.dropdown = dropdown;
        this.input = input;
        this.firstItems = firstItems;
        this.secondItems = secondItems;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int n2, long l2) {
        ShippingAddressActivity.onAddressItemClick(this.activity, this.dropdown, this.input, this.firstItems, this.secondItems, adapterView, view, n2, l2);
    }
}
