package com.w38s;

import android.os.Bundle;

/**
 * The notifications (site path /akun/notifikasi).
 */
public class InfoActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage("notifications", null);
    }
}
