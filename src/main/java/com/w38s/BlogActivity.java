package com.w38s;

/**
 * The blog (site path /blog).
 */
public class BlogActivity extends BaseActivity {
}
