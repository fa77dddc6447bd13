package com.w38s;

/**
 * Placeholder: src/main/java/com/w38s/BalanceActivity.java does not compile yet and is excluded from the build;
 * issue 8 brings it in and deletes this file.
 */
public class BalanceActivity extends BaseActivity {
}
