package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.config.ProductInfo;

/**
 * Category tiles (icon and title). With maxVisible above 0 and more tiles than that, the last visible
 * place is a "more" tile instead; 0 shows them all. With circleIcon, each icon sits in a circle of the
 * tile's background colour.
 */
public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.TileViewHolder> {
    /** A tap on a tile (its position) or on the "more" tile (its place). */
    public interface OnItemActionListener {
        void onMoreClick(int position);

        void onItemClick(int position);
    }

    private final ArrayList<ProductInfo> items;
    private final int maxVisible;
    private final boolean circleIcon;
    private OnItemActionListener listener;

    static class TileViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        TileViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
        }
    }

    public OptionListAdapter(ArrayList<ProductInfo> items, int maxVisible, boolean circleIcon, boolean unused) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public ProductInfo getItem(int position) {
        return items.get(position);
    }

    private boolean hasMore() {
        return maxVisible > 0 && items.size() > maxVisible;
    }

    @Override
    public int getItemCount() {
        // Example: 10 tiles with maxVisible 8 give 8 places, tiles 0 to 6 and "more" at place 7.
        return hasMore() ? maxVisible : items.size();
    }

    @NonNull
    @Override
    public TileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.option_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TileViewHolder holder, int position) {
        // The "more" tile takes the last place, so the tile at that index is not shown.
        if (hasMore() && position == maxVisible - 1) {
            holder.title.setText(R.string.more);
            holder.icon.setImageResource(R.drawable.ic_more_tile);
            // Clears a circle that a recycled tile may carry.
            holder.icon.setBackground(null);
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // Always maxVisible - 1, the place the "more" tile occupies.
                    listener.onMoreClick(holder.getAdapterPosition());
                }
            });
            return;
        }
        ProductInfo item = items.get(position);
        holder.title.setText(item.getName());
        Picasso.get().load(item.getIcon()).into(holder.icon);
        if (circleIcon) {
            holder.icon.setBackgroundResource(R.drawable.circle_primary);
            // The colour must not be null. Color.parseColor throws on text it cannot read, such as
            // "red1".
            if (!item.getBackgroundColor().isEmpty()) {
                ViewCompat.setBackgroundTintList(holder.icon, ColorStateList.valueOf(Color.parseColor(item.getBackgroundColor())));
            }
        } else {
            holder.icon.setBackground(null);
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Read at tap time so the position is current after the list changes.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }
}
