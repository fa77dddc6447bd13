package com.w38s;

/**
 * One blog post (site path /blog/<slug>; extra "slug").
 */
public class BlogSinglePostActivity extends BaseActivity {
}
