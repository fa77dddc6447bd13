package com.w38s;

/**
 * Sending money to another user (site path /akun/kirim-uang).
 */
public class SMActivity extends BaseActivity {
}
