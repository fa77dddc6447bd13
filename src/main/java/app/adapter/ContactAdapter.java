package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.Locale;

import app.config.ContactItem;

/**
 * Rows of contacts (name and number), filtered by name or number. A null row is the loading footer
 * of a list that has more pages. In selection mode a selected row is highlighted.
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Contacts use view type 0.
     */
    private static final int FOOTER = 1;
    /**
     * Every row in order, including null loading footers, whether or not it matches the query.
     */
    private final ArrayList<ContactItem> items;
    /**
     * The rows that match the query, in the same order as items. RecyclerView positions always
     * index this list.
     */
    private ArrayList<ContactItem> shown;
    /**
     * The trimmed, lowercased text of the last published filter. addItem checks new rows against
     * it.
     */
    private String query = "";
    private boolean selectionMode;
    private ItemListener selectListener;
    private ItemListener longPressListener;

    public interface ItemListener {
        void onItem(int position, ContactItem item);
    }

    public ContactAdapter() {
        this(new ArrayList<>(), null);
    }

    public ContactAdapter(ArrayList<ContactItem> items, ItemListener selectListener) {
        // Both lists are copies, so later changes to the caller's list do not reach the adapter.
        this.items = new ArrayList<>(items);
        this.shown = new ArrayList<>(items);
        this.selectListener = selectListener;
    }

    public void setOnItemSelectListener(ItemListener listener) {
        this.selectListener = listener;
    }

    public void setOnItemLongPressListener(ItemListener listener) {
        this.longPressListener = listener;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /** Appends a contact, or with null the loading footer. */
    public void addItem(ContactItem item) {
        items.add(item);
        // While filtered, a new row appears only if it matches. The footer appears only when the
        // query is empty.
        if (matches(item, query)) {
            shown.add(item);
            notifyItemInserted(shown.size() - 1);
        }
    }

    /** The shown row at this position; null for the footer or a position outside the list (-1). */
    public ContactItem getItem(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    /** Removes the loading footer. */
    public void removeFooter() {
        // remove(Object) with null drops the first null row.
        items.remove(null);
        int position = shown.indexOf(null);
        if (position >= 0) {
            shown.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Removes every row and leaves the filter and the selection mode. */
    public void resetAdapter() {
        items.clear();
        shown.clear();
        query = "";
        selectionMode = false;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Removes the row from shown by position, then removes that same row from items.
        items.remove(shown.remove(position));
        notifyItemRemoved(position);
    }

    /** Puts a removed row back at its shown position, before the row that now follows it. */
    public void restoreItem(int position, ContactItem item) {
        // Keeps items in the shown order. Example: items [A, B, C], shown [A, C] (B filtered out).
        // Restoring X at 1 puts it before C, giving items [A, B, X, C]. At or past the end it is
        // appended.
        int next = position < shown.size() ? items.indexOf(shown.get(position)) : -1;
        items.add(next < 0 ? items.size() : next, item);
        shown.add(position, item);
        notifyItemInserted(position);
    }

    public void updateItem(int position, ContactItem item) {
        // The shown row must be in items. If indexOf returned -1, set would throw.
        items.set(items.indexOf(shown.get(position)), item);
        shown.set(position, item);
        notifyItemChanged(position);
    }

    private static boolean matches(ContactItem item, String query) {
        if (item == null) {
            // A filtered list has no loading row.
            return query.isEmpty();
        }
        // The query is already lowercased, so only names are lowercased. Numbers are compared as
        // they are.
        return (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(query))
                || (item.getPhone() != null && item.getPhone().contains(query));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                ArrayList<ContactItem> found = new ArrayList<>();
                // Filtering runs off the main thread, so it scans a snapshot while addItem may
                // still change items.
                for (ContactItem item : new ArrayList<>(items)) {
                    if (matches(item, text)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                // The text and the rows are published together, so addItem later filters with the
                // same text the list was built from.
                results.values = new Object[]{text, found};
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                query = (String) ((Object[]) results.values)[0];
                shown = (ArrayList<ContactItem>) ((Object[]) results.values)[1];
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        return shown.get(position) == null ? FOOTER : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == FOOTER) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.contact_list_footer, parent, false)) {
            };
        }
        return new ContactViewHolder(inflater.inflate(R.layout.contact_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactItem item = shown.get(position);
        if (item == null) {
            return;
        }
        ContactViewHolder row = (ContactViewHolder) holder;
        row.name.setText(item.getName());
        row.number.setText(item.getPhone());
        // Colour 0 is transparent, which clears a highlight a recycled row may carry.
        row.itemView.setBackgroundColor(selectionMode && item.isSelected()
                ? ContextCompat.getColor(row.itemView.getContext(), R.color.contact_selected) : 0);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;

        ContactViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            number = view.findViewById(R.id.number);
            view.setOnClickListener(v -> onRowEvent(selectListener));
            view.setOnLongClickListener(v -> onRowEvent(longPressListener));
        }

        private boolean onRowEvent(ItemListener listener) {
            // The position is -1 while the row is being changed. getItem then gives null and the
            // event is dropped, as it is for the footer.
            int position = getAdapterPosition();
            if (listener != null && getItem(position) != null) {
                listener.onItem(position, getItem(position));
            }
            // The long press counts as handled even with no listener, so no click follows it.
            return true;
        }
    }
}
