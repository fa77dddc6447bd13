package com.w38s;

/**
 * The notifications (site path /akun/notifikasi).
 */
public class InfoActivity extends BaseActivity {
}
