package com.w38s;

/**
 * Resetting a forgotten password (site path /user/forgot-password).
 */
public class PasswordActivity extends BaseActivity {
}
