package com.w38s;

import android.os.Bundle;

/**
 * The blog (site path /blog): the posts, each opening its /blog/<slug> page.
 */
public class BlogActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage("blog_posts", null);
    }
}
