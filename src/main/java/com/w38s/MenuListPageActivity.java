package com.w38s;

/**
 * A menu page from the server (app path /in-app/menu-list-page/<id>; extra "id").
 */
public class MenuListPageActivity extends BaseActivity {
}
