package com.w38s;

/**
 * Placeholder: src/main/java/com/w38s/HomeActivity.java does not compile yet and is excluded from the build;
 * issue 5 brings it in and deletes this file.
 */
public class HomeActivity extends BaseActivity {
}
