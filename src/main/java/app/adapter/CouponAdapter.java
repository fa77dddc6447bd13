package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The coupons offered for an order: name and description; a disabled one is greyed and cannot be picked.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {
    /**
     * Rows are only appended, so a position stays the row's index.
     */
    private final ArrayList<CouponItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void add(CouponItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public CouponItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Platform two-line row: text1 holds the name, text2 the description.
        return new CouponViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        CouponItem item = items.get(position);
        holder.name.setText(item.name);
        holder.description.setText(item.description);
        holder.itemView.setEnabled(item.enabled);
        // A disabled row is shown at 40% opacity.
        holder.itemView.setAlpha(item.enabled ? 1f : 0.4f);
        // The listener is read at bind time, so rows bound before it was set stay untappable until
        // rebound. A null listener also stops a recycled row from a coupon that was enabled from
        // keeping its tap. The position is read at tap time.
        holder.itemView.setOnClickListener(item.enabled && listener != null
                ? v -> listener.onItemClick(holder.getAdapterPosition()) : null);
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView description;

        CouponViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }

    /**
     * A coupon: its code and reference id go into the order.
     */
    public static class CouponItem {
        /**
         * The adapter reads name, description and enabled directly. Only code and refId have
         * getters.
         */
        private String code;
        private String refId;
        private String name;
        private String description;
        private boolean enabled;

        public String getCode() {
            return code;
        }

        public CouponItem setCode(String code) {
            this.code = code;
            return this;
        }

        public String getRefId() {
            return refId;
        }

        public CouponItem setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public CouponItem setName(String name) {
            this.name = name;
            return this;
        }

        public CouponItem setDescription(String description) {
            this.description = description;
            return this;
        }

        public CouponItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
