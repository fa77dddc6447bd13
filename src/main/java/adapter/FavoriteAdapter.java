package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;

import app.config.PpobProduct;

/**
 * The favourite vouchers as product cards (name, price, the heart); a tap goes to the item listener.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {
    /**
     * The caller's list is kept, not copied, so the caller must notify this adapter after changing
     * it.
     */
    private final ArrayList<PpobProduct> items;
    private final ItemListener listener;

    public interface ItemListener {
        void onItemClick(PpobProduct item);
    }

    public FavoriteAdapter(ArrayList<PpobProduct> items, ItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_v2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        PpobProduct item = items.get(position);
        holder.name.setText(item.getName());
        holder.price.setText(item.getPriceText());
        // Set on every bind because each card here is a favourite, and a recycled card must show
        // the heart too.
        holder.itemView.findViewById(R.id.favorite).setVisibility(View.VISIBLE);
        // The listener must not be null. It receives the item bound at this position when the card
        // was bound.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;

        FavoriteViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
        }
    }
}
