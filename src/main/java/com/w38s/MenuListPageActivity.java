package com.w38s;

import android.os.Bundle;

import java.util.Collections;
import java.util.Objects;

/**
 * A menu page from the server (app path /in-app/menu-list-page/<id>; extra "id"): its entries, each
 * opening its link.
 */
public class MenuListPageActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra is sent as an empty id, so the request still goes out.
        loadPage("menu_list_page", Collections.singletonMap("id", Objects.toString(getIntent().getStringExtra("id"), "")));
    }
}
