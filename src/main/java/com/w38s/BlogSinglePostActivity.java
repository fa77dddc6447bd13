package com.w38s;

import android.os.Bundle;

import java.util.Collections;
import java.util.Objects;

/**
 * One blog post (site path /blog/<slug>; extra "slug").
 */
public class BlogSinglePostActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra sends an empty slug, not null, because Objects.toString falls back to
        // "".
        loadPage("blog_post", Collections.singletonMap("slug", Objects.toString(getIntent().getStringExtra("slug"), "")));
    }
}
