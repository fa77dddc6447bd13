/*
 * Shows PpobProduct cards in a RecyclerView, each with name, price, a status or label badge, a
 * favorite marker and, optionally, the product's image. addItem puts items into two lists.
 * allItems holds every item, and displayedItems holds what the filter last published. The
 * positions used by getItem, updateItem and the click callbacks all index displayedItems.
 * onBindViewHolder first styles the card with bindProduct, then bindItem adds the image and, when
 * no OnItemClickListener is set, the Listener tap. A long press toggles the favorite both on the
 * item and in the "favorites" table, and addItem, clear, updateItem and the filter's background
 * step share the adapter's lock.
 */
package app.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.config.AppDataStore;
import app.config.PpobProduct;
import app.config.ProductInfo;

import util.AppDatabaseHelper;
import util.ToastHelper;

public class ProductListAdapter extends RecyclerView.Adapter implements Filterable {
    private final Activity activity;
    /**
     * When set, a tap on any card calls it with this adapter, the card's current position in
     * displayedItems and the bound product; it also keeps bindItem from installing the Listener
     * tap.
     */
    private OnItemClickListener listener;
    /** Gets the taps of the cards that have no OnItemClickListener (those of the home screen's adapters). */
    private Listener itemListener;
    /** Whether ItemViewHolder cards show their product's image; the stored setting at first. */
    private boolean showImages;

    // adapter data
    private ArrayList allItems = new ArrayList<PpobProduct>();
    /**
     * The list the RecyclerView shows; publishResults replaces it with the filter's list, which is
     * always a separate list from allItems, while addItem appends to both.
     */
    private ArrayList displayedItems = new ArrayList<PpobProduct>();
    /**
     * Card background taken from the first card bound, reused to undo the unavailable-product
     * colour when a recycled card later shows an available product.
     */
    ColorStateList defaultCardColor;
    /**
     * Opened on demand by onCardLongClick and closed at the end of each toggle.
     */
    SQLiteDatabase database;

    /**
     * Uses getAdapterPosition rather than the bound position, so the reported position follows
     * inserts made after binding.
     */
    private void onCardClick(ProductViewHolder holder, PpobProduct item, View view) {
        listener.onItemClick(this, holder.getAdapterPosition(), item);
    }

    private GradientDrawable createBackground(int color) {
        // shape background
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Radii come as x/y pairs in the order top-left, top-right, bottom-right, bottom-left, so
        // only the bottom-left corner is rounded, by 12 pixels.
        background.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 12, 12});
        background.setColor(color);
        return background;
    }

    // toggle favorite state on long click
    private boolean onCardLongClick(ProductViewHolder holder, PpobProduct item, View view) {
        // The handle opens on a long click and is closed once the toggle is stored.
        if(database == null || !database.isOpen()) {
            database = new AppDatabaseHelper(activity).getReadableDatabase();
        }
        // The favorite icon's current visibility, not item.isFavorite(), decides which way the
        // toggle goes.
        if(holder.favoriteView.getVisibility() == View.VISIBLE) {
            item.setFavorite(false);
            // Removes every favorites row that has this voucher id.
            database.delete("favorites", "voucher_id=" + item.getVoucherId(), null);
            ToastHelper.make(activity, activity.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
            holder.favoriteView.setVisibility(View.GONE);
        } else {
            item.setFavorite(true);
            ContentValues values = new ContentValues();
            values.put("product_id", item.getProductCode());
            values.put("provider_id", item.getProviderId());
            values.put("voucher_id", item.getVoucherId());
            // Stores the product code, provider and voucher as one favorites row.
            database.insert("favorites", null, values);
            holder.favoriteView.setVisibility(View.VISIBLE);
            ToastHelper.make(activity, activity.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        }
        database.close();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Callback for a card tap; it gets the adapter so the receiver can call getItem or updateItem
     * on it.
     */
    public interface OnItemClickListener {
        public void onItemClick(ProductListAdapter adapter, int position, PpobProduct product);
    }

    /**
     * Receives only the card's adapter position at tap time.
     */
    public interface Listener {
        void onItemClick(int position);
    }

    /** A card that also has an image (R.id.image): the image of the voucher's product. */
    public static class ItemViewHolder extends ProductViewHolder {
        ImageView imageView;

        public ItemViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
        }
    }


    /**
     * Holds the views every product card has; bindProduct shows or hides the status badge and the
     * favorite icon for each item.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, priceView, statusView;
        ImageView favoriteView;

        public ProductViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.price);
            statusView = view.findViewById(R.id.status);
            favoriteView = view.findViewById(R.id.favorite);
        }
    }


    public ProductListAdapter(Activity activity) {
        this.activity = activity;
        // The image setting is read once here; later changes arrive only through setShowImages.
        showImages = AppDataStore.getInstance(activity).isProductImageShown();
    }

    public Listener getListener() {
        return itemListener;
    }

    public void setListener(Listener listener) {
        itemListener = listener;
    }

    public void setShowImages(boolean show) {
        showImages = show;
        // Rebinds every card so bindItem shows or hides the images at once.
        notifyDataSetChanged();
    }

    /** The image and, without an OnItemClickListener, the tap of a card with an image. */
    private void bindItem(ItemViewHolder holder, PpobProduct item) {
        // The image comes from the ProductInfo that matches the voucher's product code; with no
        // match the image is hidden even when images are on.
        ProductInfo product = AppDataStore.getInstance(activity).findProduct(item.getProductCode());
        holder.imageView.setVisibility(showImages && product != null ? View.VISIBLE : View.GONE);
        if (showImages && product != null) {
            // Relative icon paths are made absolute before Picasso loads them into the card.
            Picasso.get().load(AppDataStore.getInstance(activity).ensureAbsoluteUrl(product.getIcon())).into(holder.imageView);
        }
        if (listener == null && itemListener != null) {
            holder.itemView.setOnClickListener(v -> itemListener.onItemClick(holder.getAdapterPosition()));
        }
    }

    /**
     * Appends to both lists, so a new item shows even under an active filter until the next filter
     * run rebuilds displayedItems; the inserted position is the last of displayedItems.
     */
    public synchronized void addItem(PpobProduct item) {
        allItems.add(item);
        displayedItems.add(item);
        notifyItemInserted(getItemCount() - 1);
    }

    public synchronized void clear() {
        allItems.clear();
        displayedItems.clear();
        // Both lists are emptied; a filter that is still running later publishes what it found
        // before.
        notifyDataSetChanged();
    }

    /**
     * The position indexes displayedItems, the filtered list, not allItems.
     */
    public PpobProduct getItem(int position) {
        return (PpobProduct) displayedItems.get(position);
    }

    /**
     * Picks one of three looks. Status 0 marks the product unavailable with a red badge and
     * stroke. Otherwise a label sets the badge text and colours, and with neither the badge is
     * hidden and the stroke is gray. Each branch sets the card background and stroke, so a
     * recycled card does not keep another item's look.
     */
    public void bindProduct(ProductViewHolder holder, int position) {
        PpobProduct item = (PpobProduct) displayedItems.get(position);
        holder.nameView.setText(item.getName());
        holder.priceView.setText(item.getPriceText());

        MaterialCardView cardView = (MaterialCardView) holder.itemView;
        // Taken before the branches below recolour the card, from the first card bound.
        if(defaultCardColor == null) defaultCardColor = cardView.getCardBackgroundColor();

        // check empty
        if(item.getStatus() == 0) {
            // set status
            holder.statusView.setText(R.string.gg);
            holder.statusView.setBackground(createBackground(activity.getResources().getColor(android.R.color.holo_red_dark)));
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.white));
            holder.statusView.setVisibility(View.VISIBLE);

            // set card color
            cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.productUnavailable));
            cardView.setStrokeColor(activity.getResources().getColor(android.R.color.holo_red_dark));
        } else if(item.getLabel() != null) {
            // product with label
            holder.statusView.setText(item.getLabel().getText());
            cardView.setCardBackgroundColor(defaultCardColor);

            // set color
            if(item.getLabel().getTextColor().isEmpty()) {
                holder.statusView.setTextColor(activity.getResources().getColor(R.color.white));
            } else {
                holder.statusView.setTextColor(Color.parseColor(item.getLabel().getTextColor()));
            }
            // set bg color
            if(item.getLabel().getBgColor().isEmpty()) {
                holder.statusView.setBackground(createBackground(activity.getResources().getColor(R.color.labelBgColor)));
                cardView.setStrokeColor(activity.getResources().getColor(R.color.labelBgColor));
            } else {
                holder.statusView.setBackground(createBackground(Color.parseColor(item.getLabel().getBgColor())));
                cardView.setStrokeColor(Color.parseColor(item.getLabel().getBgColor()));
            }
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.statusView.setVisibility(View.GONE);
            cardView.setCardBackgroundColor(defaultCardColor);
            cardView.setStrokeColor(activity.getResources().getColor(R.color.gray));

        }

        // check favorites
        if(item.isFavorite()) {
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }

        // click listener (only when a listener is set)
        if(listener != null) {
            // listener on view click
            holder.itemView.setOnClickListener((v) -> onCardClick(holder, item, v));
        }
        // Set on every bind, replacing the long-click listener left from the item this recycled
        // card showed before.
        holder.itemView.setOnLongClickListener((v) -> onCardLongClick(holder, item, v));
    }

    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Always creates an ItemViewHolder, so every card also goes through bindItem; viewType is
        // not used.
        return new ItemViewHolder(inflater.inflate(R.layout.product_list_v2, parent, false));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the item at a displayed position and every allItems entry with the same voucher id,
     * so the change survives the next filter run. Example: with allItems [A(7), B(9)] and
     * displayed [B(9)], updateItem(0, B') sets displayed[0] and allItems[1] to B'.
     */
    public synchronized void updateItem(int position, PpobProduct item) {
        displayedItems.set(position, item);

        // update in all item
        for(int i = 0; i < allItems.size(); i++) {
            if(((PpobProduct) allItems.get(i)).getVoucherId() == item.getVoucherId()) {
                allItems.set(i, item);
            }
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // bindProduct styles the shared card views first; the image step applies only to
        // ItemViewHolder, which is the only type onCreateViewHolder returns.
        bindProduct((ProductViewHolder) holder, position);
        if (holder instanceof ItemViewHolder) {
            bindItem((ItemViewHolder) holder, getItem(position));
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // This runs on a background thread, so it reads and reassigns allItems under the
                // adapter's lock, which addItem, clear and updateItem also hold.
                ArrayList filterItems = new ArrayList<PpobProduct>();
                // A null query would throw here, so callers pass "" to show every item.
                String search = charSequence.toString();

                synchronized (ProductListAdapter.this) {
                    // remove duplicates
                    ArrayList newList = new ArrayList();
                    // Ids are compared as strings in a list, so each check scans all the ids kept
                    // so far.
                    List<String> existingIds = new ArrayList<String>();
                    for(int i = 0; i < allItems.size(); i++) {
                        if(!existingIds.contains(String.valueOf(((PpobProduct)allItems.get(i)).getVoucherId()))) {
                            existingIds.add(String.valueOf(((PpobProduct)allItems.get(i)).getVoucherId()));
                            newList.add(((PpobProduct)allItems.get(i)));
                        }
                    }
                    // allItems itself is replaced by the deduplicated list, so duplicates added by
                    // addItem drop out of it on the next filter run.
                    allItems = newList;

                    if(search.isEmpty()) {
                        // An empty query shows a copy of the deduplicated list.
                        filterItems = new ArrayList(allItems);
                    } else {
                        for(PpobProduct item : (ArrayList<PpobProduct>) allItems) {
                            if(item.getName().toLowerCase().contains(search.toLowerCase())) {
                                filterItems.add(item);
                            }
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filterItems;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread; the displayed list becomes the filter's own list,
                // separate from allItems.
                displayedItems = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
