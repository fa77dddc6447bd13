package com.w38s;

import android.os.Bundle;

/**
 * The terms of service (the drawer's terms entry).
 */
public class TosActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the server's tos page; no layout is set here first.
        loadPage("tos", null);
    }
}
