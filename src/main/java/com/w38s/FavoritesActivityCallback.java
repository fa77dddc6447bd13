package com.w38s;

import adapter.FavoriteAdapter;
import app.config.PpobProduct;

/**
 * Item listener for FavoriteAdapter that holds the activity it reports to.
 */
public final class FavoritesActivityCallback implements FavoriteAdapter.ItemListener {
    public final FavoritesActivity activity;
    public FavoritesActivityCallback(FavoritesActivity favoritesActivity) {
        this.activity = favoritesActivity;
    }

    /** Opens the order page for the favourite's product and voucher, as the order-page route does. */
    @Override
    public void onItemClick(PpobProduct item) {
        activity.startActivity(activity.appData.createOrderIntent().putExtra("product_id", item.getProductCode())
                .putExtra("provider_id", item.getProviderId()).putExtra("voucher_id", String.valueOf(item.getVoucherId())));
    }
}
