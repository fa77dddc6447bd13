package com.w38s;

import android.os.Bundle;

/**
 * The questions and answers (site path /faq).
 */
public class FaqActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage("faq", null);
    }
}
