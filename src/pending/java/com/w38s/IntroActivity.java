package com.w38s;

/**
 * Placeholder: src/main/java/com/w38s/IntroActivity.java does not compile yet and is excluded from the build;
 * issue 4 brings it in and deletes this file.
 */
public class IntroActivity extends BaseActivity {
}
