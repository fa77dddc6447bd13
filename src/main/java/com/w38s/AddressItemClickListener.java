/*
 * Forwards each dropdown item click to the static ShippingAddressActivity.onAddressItemClick. It
 * passes along the activity, dropdown, input field and two lists captured at construction,
 * together with the click arguments, unchanged.
 */
package com.w38s;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public final class AddressItemClickListener
        implements AdapterView.OnItemClickListener {
    public final ShippingAddressActivity activity;
    public final AutoCompleteTextView dropdown;
    public final TextInputEditText input;
    public final ArrayList regions;
    public final ArrayList cities;

    public AddressItemClickListener(ShippingAddressActivity activity, AutoCompleteTextView dropdown, TextInputEditText input, ArrayList regions, ArrayList cities) {
        this.activity = activity;
        this.dropdown = dropdown;
        this.input = input;
        this.regions = regions;
        this.cities = cities;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The listener keeps no state of its own beyond the captured references. Any change to
        // what a click does belongs in onAddressItemClick.
        ShippingAddressActivity.onAddressItemClick(this.activity, this.dropdown, this.input, this.regions, this.cities, adapterView, view, position, id);
    }
}
