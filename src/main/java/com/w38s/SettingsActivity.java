package com.w38s;

import android.os.Bundle;

import com.pasarkuota.apk.R;

import app.settings.SettingsFragment;

/**
 * The settings (site path /akun/pengaturan, app path /in-app/settings; extra "action": pin-app,
 * pin-trx or edit-pin, which the fragment reads from this screen's Intent). The fragment loads the
 * account and the server's settings list itself.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, where saved fragments are restored.
        buildFragments(SettingsFragment.class, () -> new SettingsFragment(this, null, null));
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // Only on a fresh start; after recreation the restored fragment stays and no second one is
        // added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(this, null, null))
                    .commit();
        }
    }
}
