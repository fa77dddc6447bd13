/*
 * Lists pages as cards showing an icon, a label and an optional summary line. Clicks report only
 * the card's position to the registered OnPageClickListener, which can map it back to its entry
 * through getItem; without a listener a click does nothing. Entries are only appended, so
 * positions of existing cards never shift.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import app.config.AppDataStore;
import app.config.PageItem;

public class PageListAdapter extends RecyclerView.Adapter {
    Activity activity;

    private final ArrayList items;

    AppDataStore dataStore;

    private OnPageClickListener listener;

    public PageListAdapter(Activity activity) {
        this.activity = activity;
        this.dataStore = AppDataStore.getInstance(activity);
        items = new ArrayList<PageItem>();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;

        ImageView iconView;
        TextView labelView;
        TextView summaryView;

        public PageViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.materialCardView);
            iconView = itemView.findViewById(R.id.icon);
            labelView = itemView.findViewById(R.id.label);
            summaryView = itemView.findViewById(R.id.summary);
        }
    }

    /**
     * With no listener set the tap is dropped silently.
     */
    private void onItemClick(int position, View view) {
        if (listener != null) {
            listener.onPageClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(PageItem data) {
        items.add(data);

        // Reports the new last index so only the added card is inserted.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Casts the stored entry back to PageItem; an index outside 0 to size - 1 throws
     * IndexOutOfBoundsException from the list.
     */
    public PageItem getItem(int index) {
        return (PageItem) items.get(index);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bind((PageViewHolder) holder, position);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_list_page_item, parent, false);

        return new PageViewHolder(view);
    }

    public void bind(final PageViewHolder holder, final int position) {
        PageItem item = (PageItem) items.get(position);
        // Visibility is forced on every bind, so a recycled card always appears whatever state it
        // was left in.
        holder.cardView.setVisibility(View.VISIBLE);

        loadIcon(holder.iconView, item.getIcon());
        holder.labelView.setText(item.getLabel());
        // Both branches set visibility, so a card recycled from an entry with a summary hides it
        // when the new entry's summary is empty.
        if (item.getSummary().isEmpty()) {
            holder.summaryView.setVisibility(View.GONE);
        }
        else {
            holder.summaryView.setText(item.getSummary());
            holder.summaryView.setVisibility(View.VISIBLE);
        }

        // The lambda keeps the bind-time position; since addItem only appends, that position still
        // names the same entry when the card is tapped.
        holder.cardView.setOnClickListener(
                (View view) -> this.onItemClick(position, view));
    }

    /**
     * Starts an asynchronous Picasso load into the given view; if the load fails, the outline
     * label drawable is shown in its place.
     */
    public void loadIcon(ImageView view, String iconUrl) {
        RequestCreator requestCreator = Picasso.get()
                .load(iconUrl);
        requestCreator.error(R.drawable.ic_label_outline_black_24dp);
        requestCreator.into(view);
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    public interface OnPageClickListener {
        void onPageClick(int position);
    }
}
