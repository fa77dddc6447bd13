package com.w38s;

import adapter.FavoriteAdapter;

/**
 * Item listener for FavoriteAdapter that holds the activity it reports to.
 */
public final class FavoritesActivityCallback implements FavoriteAdapter.ItemListener {
    public final FavoritesActivity activity;
    public FavoritesActivityCallback(FavoritesActivity favoritesActivity) {
        this.activity = favoritesActivity;
    }
}
