package com.w38s;

/**
 * Placeholder: src/main/java/com/w38s/WebViewActivity.java does not compile yet and is excluded from the build;
 * issue 9 brings it in and deletes this file.
 */
public class WebViewActivity extends BaseActivity {
}
