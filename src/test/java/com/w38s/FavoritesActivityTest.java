package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppDataStore;
import app.config.PpobProduct;
import app.config.TestBackend;
import util.AppDatabaseHelper;

/** The favourites screen, opened by its route, lists what the order page's heart stored. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {
    @Rule
    public final TestBackend server = new TestBackend();
    private AppDataStore store;

    @Before
    public void setUp() {
        store = server.signIn("budi");
    }

    /**
     * Opens the screen by its in-app route, resolved as a link would be. The main looper is then
     * drained so the favourites are loaded before any assertion reads the list.
     */
    private FavoritesActivity open() {
        Intent intent = store.resolveIntent(server.url() + "/in-app/favorites", "/in-app/favorites");
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aVoucherHeartedOnTheOrderPageIsListedAndOpensItsOrderPage() throws Exception {
        // As OrderActivityV2 does: the product's vouchers from the stand-in, cached.
        Map<String, String> params = store.buildRequestParams();
        params.put("requests[vouchers][product]", "pulsa");
        store.saveVouchers("pulsa", new JSONObject(TestBackend.request(store.buildApiUrl("get"), params)).getJSONObject("vouchers").getJSONArray("results"));
        // Waits for at least two cached vouchers, because the second one (index 1) is the one
        // hearted next.
        TestBackend.waitFor(() -> store.getVouchers("pulsa").size() > 1);
        // As OrderFlow.toggleFavorite does: the hearted voucher's row.
        PpobProduct voucher = (PpobProduct) store.getVouchers("pulsa").get(1);
        ContentValues values = new ContentValues();
        values.put("product_id", voucher.getProductCode());
        values.put("provider_id", voucher.getProviderId());
        values.put("voucher_id", voucher.getVoucherId());
        // The row carries the same three columns OrderFlow.toggleFavorite writes, so the screen
        // reads it as a real favourite. The helper is closed before the screen opens.
        try (AppDatabaseHelper helper = new AppDatabaseHelper(RuntimeEnvironment.getApplication())) {
            helper.getReadableDatabase().insert("favorites", null, values);
        }

        FavoritesActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Exactly one row, the inserted favourite, even though every voucher of the product is
        // cached.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(voucher.getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(voucher.getPriceText(), ((TextView) row.findViewById(R.id.price)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        row.performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        assertEquals("pulsa", order.getStringExtra("product_id"));
        // provider_id travels as an int extra and voucher_id as a string. The order page reads
        // them that way.
        assertEquals(voucher.getProviderId(), order.getIntExtra("provider_id", 0));
        assertEquals(String.valueOf(voucher.getVoucherId()), order.getStringExtra("voucher_id"));
    }

    @Test
    public void withoutFavouritesTheScreenSaysSo() {
        FavoritesActivity activity = open();
        // With no favourite stored, the adapter is empty and the empty view is what the screen
        // shows.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
