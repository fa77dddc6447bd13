package com.w38s;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;

import adapter.FavoriteAdapter;
import app.config.PpobProduct;
import util.AppDatabaseHelper;

/**
 * The favourite vouchers (app path /in-app/favorites): those hearted on the order page (table
 * favorites), as the vouchers cached for their product describe them, newest first. A tap opens the
 * order page for that product and voucher.
 */
public class FavoritesActivity extends BaseActivity {
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        setTitle(R.string.favorites);
        list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    /** Listed again on each return, as the order page may have changed a heart. */
    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<PpobProduct> favorites = new ArrayList<>();
        // Try-with-resources closes the cursor and then the helper, even when reading fails.
        try (AppDatabaseHelper helper = new AppDatabaseHelper(this);
             Cursor cursor = helper.getReadableDatabase().rawQuery("select product_id, voucher_id from favorites order by rowid desc", null)) {
            while (cursor.moveToNext()) {
                // A favourite whose voucher is no longer cached for its product is left out.
                for (Object voucher : appData.getVouchers(cursor.getString(0))) {
                    // The loop continues after a match, so every cached voucher with that id is
                    // added.
                    if (((PpobProduct) voucher).getVoucherId() == cursor.getInt(1)) {
                        favorites.add((PpobProduct) voucher);
                    }
                }
            }
        }
        list.setAdapter(new FavoriteAdapter(favorites, new FavoritesActivityCallback(this)));
        // The empty view shows when no favourite matched, even if the table has rows.
        findViewById(R.id.empty).setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
