/*
 * Shows deposit records as cards in a RecyclerView, each with amount, payment method, date and a
 * status badge whose background follows the deposit's state. Records are only ever appended
 * through addItem, which reports the insertion at the new tail. Binding reads the record at the
 * holder's current adapter position rather than the position RecyclerView passes in. Tapping a
 * card starts DepositDetailsActivity with the deposit's id as the only extra.
 */
package app.adapter;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.pasarkuota.apk.R;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

import app.config.Deposit;

public class DepositListAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose elements bind casts to Deposit; addItem is the only writer and accepts only
     * Deposit, so the cast holds.
     */
    private final ArrayList items = new ArrayList<>();

    static class DepositViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;

        TextView amountView;

        TextView dateView;

        TextView paymentView;

        TextView statusView;

        /**
         * Looks up the five child views once per inflated row so that every later bind of this
         * recycled row reuses them.
         */
        public DepositViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.materialCardView);
            amountView = itemView.findViewById(R.id.amount);
            paymentView = itemView.findViewById(R.id.payment);
            statusView = itemView.findViewById(R.id.status);
            dateView = itemView.findViewById(R.id.date);
        }

        /**
         * Builds the intent from the card's own context, so no adapter-level context is needed;
         * the details screen receives only the "id" extra.
         */
        private static void openDetails(DepositViewHolder holder, Deposit depositHistoryResult, View view) {
            Intent intent = new Intent(holder.cardView.getContext(), DepositDetailsActivity.class);
            intent.putExtra("id", depositHistoryResult.getId());
            holder.cardView.getContext().startActivity(intent);
        }

        /**
         * Fills one row from the record at the holder's adapter position. The badge background
         * comes from the first state check that is true, in the order pending, processing,
         * success, canceled or failed, and otherwise the default.
         */
        static public void bind(final DepositViewHolder holder, DepositListAdapter adapter) {
            int statusBg;
            Deposit depositHistoryResult = (Deposit) adapter.items.get(holder.getAdapterPosition());
            holder.amountView.setText(depositHistoryResult.getAmount());
            holder.paymentView.setText(depositHistoryResult.getPayment());
            String status = depositHistoryResult.getStatus();
            if (depositHistoryResult.isPending()) {
                statusBg = R.drawable.bg_status_warning;
            }
            else if (depositHistoryResult.isProcessing()) {
                statusBg = R.drawable.bg_status_info;
            }
            else if (depositHistoryResult.isSuccess()) {
                statusBg = R.drawable.bg_status_success;
            }
            else if (depositHistoryResult.isCanceled() || depositHistoryResult.isFailed()) {
                statusBg = R.drawable.bg_status_danger;
            }
            else {
                statusBg = R.drawable.bg_status_default;
            }
            holder.statusView.setBackground(ContextCompat.getDrawable(holder.statusView.getContext(), statusBg));
            // Longer status labels get a wrap-content, padded badge instead of the fixed-size one
            if (status.length() > 2) {
                InputFilter[] filters = new InputFilter[1];
                // The 20-character cap is installed before setText runs below, so a long label
                // such as a 25-character status is cut to its first 20 characters when it is
                // shown.
                filters[0] = new InputFilter.LengthFilter(20);
                holder.statusView.setFilters(filters);
                // The cast requires the status view's parent in deposit_list to be a
                // RelativeLayout; any other parent type throws ClassCastException here.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.statusView.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                // The dimension is converted to whole pixels and applied only to the left and
                // right, keeping the badge's vertical size equal to the text height.
                int padding = holder.statusView.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
                holder.statusView.setPadding(padding, 0, padding, 0);
            }
            holder.statusView.setText(status);
            holder.dateView.setText(depositHistoryResult.getDate());
            // The listener is replaced on every bind and captures this bind's record, so a
            // recycled card opens the deposit it currently shows.
            holder.cardView.setOnClickListener(view -> openDetails(holder, depositHistoryResult, view));

        }
    }

    /**
     * With three records already present the list grows to four and index 3 is reported, letting
     * RecyclerView animate only the new row.
     */
    public void addItem(Deposit data) {
        items.add(data);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The position argument is not passed on; bind looks up the record through the holder's
        // adapter position instead.
        DepositViewHolder.bind((DepositViewHolder) holder, this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView while leaving the attaching to RecyclerView itself.
        return new DepositViewHolder(inflater.inflate(R.layout.deposit_list, parent, false));
    }
}
