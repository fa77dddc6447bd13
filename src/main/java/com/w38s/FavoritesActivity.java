package com.w38s;

/**
 * The favourite vouchers (app path /in-app/favorites).
 */
public class FavoritesActivity extends BaseActivity {
}
