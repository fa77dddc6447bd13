package com.w38s;

/**
 * Placeholder: src/main/java/com/w38s/OrderActivityV2.java does not compile yet and is excluded from the build;
 * issue 6 brings it in and deletes this file.
 */
public class OrderActivityV2 extends BaseActivity {
}
