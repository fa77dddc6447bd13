package com.w38s;

/**
 * The questions and answers (site path /faq).
 */
public class FaqActivity extends BaseActivity {
}
