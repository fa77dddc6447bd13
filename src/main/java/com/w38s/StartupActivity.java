package com.w38s;

/**
 * The launcher screen; the start issue fills it.
 */
public class StartupActivity extends BaseActivity {
}
