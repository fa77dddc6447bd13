package com.w38s;

/**
 * The settings (site path /akun/pengaturan; extra "action": pin-app, pin-trx or edit-pin).
 */
public class SettingsActivity extends BaseActivity {
}
