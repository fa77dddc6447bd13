package com.w38s;

import android.os.Bundle;

/**
 * The contact screen (site path /akun/contact-us): how to reach the shop, and its contact entries.
 */
public class ContactUsActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage("contact_us", null);
    }
}
