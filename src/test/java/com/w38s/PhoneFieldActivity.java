package com.w38s;

import android.os.Bundle;
import android.widget.EditText;

/**
 * TEST ONLY: the smallest concrete ContactPickerActivity, one phone field and nothing else. The
 * app's own subclasses (order pages, balance, home, web) test the picker through their own screens.
 */
public class PhoneFieldActivity extends ContactPickerActivity {
    /**
     * Package-private so tests can type into the field and read it directly; there is no layout
     * resource to find it by.
     */
    EditText field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        field = new EditText(this);
        setContentView(field);
    }
}
