package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.pasarkuota.apk.R;

import app.adapter.ProductListAdapter;

/**
 * Product cards with their product's image (hidden with setShowImages(false)), for a grid or a list;
 * a tap reports the card's position.
 */
public class ProductGridAdapter extends ProductListAdapter {
    public interface OnProductClickListener {
        void onProductClick(int position);
    }

    public ProductGridAdapter(Activity activity) {
        super(activity);
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        // The method reference binds the listener now, so a null listener throws here rather than
        // at the tap.
        setListener(listener::onProductClick);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the card layout differs; binding is inherited from ProductListAdapter.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, parent, false));
    }
}
