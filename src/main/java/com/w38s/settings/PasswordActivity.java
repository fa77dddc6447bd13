package com.w38s.settings;

import com.w38s.BaseActivity;

/**
 * Changing the password (app path /in-app/settings/change-password).
 */
public class PasswordActivity extends BaseActivity {
}
