/*
 * Renders menu entries as cells holding an icon, a name and an optional badge, choosing the cell
 * layout from the type and column count fixed at construction. A tap goes to the registered
 * listener when one is set; otherwise the entry's URL is passed to AppDataStore.handleUrl. The
 * default text color is read once from the first bound cell and reused, so per-item colors can be
 * undone on recycled cells.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import app.config.AppDataStore;
import app.config.ProductInfo;

public class MenuItemAdapter extends RecyclerView.Adapter {

    private final ArrayList items;
    /**
     * When true, every entry's own color is ignored and all names use the captured default text
     * color.
     */
    boolean useCustomColor;
    String type;
    int columns;
    private OnMenuItemClickListener listener;
    /**
     * Zero means not yet captured; the value is read from the first bound cell before any item
     * color is applied to it.
     */
    int defaultTextColor = 0;

    public MenuItemAdapter(String type, int columns, boolean useCustomColor) {
        this.type = type;
        this.columns = columns;
        this.useCustomColor = useCustomColor;
        items = new ArrayList<ProductInfo>();
    }

    static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView badgeView;
        MenuItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
            badgeView = itemView.findViewById(R.id.badge);
        }
    }

    /**
     * A registered listener takes precedence over URL handling, and it receives the holder's
     * adapter position at tap time, not the bind-time position.
     */
    private void onItemClick(MenuItemViewHolder holder, ProductInfo info, View view) {
        if (listener != null) {
            listener.onItemClick(holder.getAdapterPosition(), info);
        }
        else {
            AppDataStore.getInstance(holder.itemView.getContext())
                    .handleUrl(info.getUrl());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends and reports the insertion at the new last index, e.g. index 4 once a fifth entry is
     * added.
     */
    public void addItem(ProductInfo data) {
        items.add(data);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((MenuItemViewHolder) holder, position);
    }

    public void bindItem(final MenuItemViewHolder holder, final int position) {
        final ProductInfo info = (ProductInfo) items.get(position);
        // The placeholder stays in the image view until Picasso delivers the icon, so a recycled
        // cell does not show the previous entry's icon meanwhile.
        RequestCreator requestCreator = Picasso.get()
                .load(info.getIcon())
                .placeholder(R.drawable.preload_circle);
        requestCreator.into(holder.imageView);
        holder.textView.setText(info.getName());
        // The capture happens before setTextColor below, so the stored value is the layout's own
        // color and not a color a previous entry applied.
        if (defaultTextColor == 0) defaultTextColor = holder.textView.getCurrentTextColor();
        // An entry colored "#FF0000" shows red when useCustomColor is false; an empty color or
        // useCustomColor true falls back to the captured default. A non-empty string that
        // Color.parseColor cannot read throws IllegalArgumentException.
        holder.textView.setTextColor(info.getColor().isEmpty() || useCustomColor? defaultTextColor : Color.parseColor(info.getColor()));
        holder.badgeView.setText(info.getBadge());
        // Text is set even when empty so a recycled cell never keeps an earlier badge, and an
        // empty badge removes the view from layout entirely.
        holder.badgeView.setVisibility(info.getBadge().isEmpty() ? View.GONE : View.VISIBLE);
        // setTooltipText exists only from API 26, so older devices get no tooltip.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            holder.itemView.setTooltipText(holder.textView.getText());
        }
        holder.itemView.setOnClickListener((View view) -> onItemClick(holder, info, view));
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type "list" always uses the list layout whatever the column count; otherwise 4 or more
        // columns choose menu_item_84 and, for example, 3 columns choose menu_item_100.
        if (type.equals("list")) {
            view = inflater.inflate(R.layout.menu_item_list, parent, false);
        }
        else if (
                columns >= 4
        ) {
            view = inflater.inflate(R.layout.menu_item_84, parent, false);
        }
        else {
            view = inflater.inflate(R.layout.menu_item_100, parent, false);
        }
        return new MenuItemViewHolder(view);
    }

    public void setOnItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnMenuItemClickListener {
        void onItemClick(int index, ProductInfo data);
    }
}
