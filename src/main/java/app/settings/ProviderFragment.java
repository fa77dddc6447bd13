package app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.ProductListAdapter;
import app.config.AppDataStore;
import app.config.PpobProduct;

/**
 * One provider's page of an order screen: its vouchers as product cards; a tap goes to the listener.
 */
public class ProviderFragment extends Fragment {
    private final Activity activity;
    private final ArrayList<PpobProduct> items;
    private final ProductListAdapter.OnItemClickListener listener;

    /**
     * The list is held, not copied; each onCreateView builds a new adapter from it.
     */
    public ProviderFragment(Activity activity, ArrayList<PpobProduct> items, ProductListAdapter.OnItemClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppDataStore store = AppDataStore.getInstance(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        // The layout follows the store's product-image setting, read again every time the view is
        // created.
        recyclerView.setLayoutManager(store.createProductLayoutManager(store.isProductImageShown()));
        ProductListAdapter adapter = new ProductListAdapter(activity);
        adapter.setOnItemClickListener(listener);
        // Items are added in list order, so the cards keep the server's order.
        for (PpobProduct item : items) {
            adapter.addItem(item);
        }
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }
}
