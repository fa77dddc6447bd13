/*
 * Lists StatusHistoryItem rows in a RecyclerView, each showing an amount, the account number and
 * name, the bank, a date and a status badge. addItem appends items one at a time and clear removes
 * them all, and bindItem fills each row from the item at its position. Taps on a row's body go to
 * an optional OnItemClickListener with the row's current adapter position.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;

import app.config.StatusHistoryItem;

public class StatusHistoryAdapter extends RecyclerView.Adapter {
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout bodyLayout;
        TextView amountView, accountView, bankView, dateView, statusView;

        HistoryViewHolder(View itemView) {
            super(itemView);
            bodyLayout = itemView.findViewById(R.id.body);
            amountView = itemView.findViewById(R.id.amount);
            accountView = itemView.findViewById(R.id.account);
            bankView = itemView.findViewById(R.id.bank);
            dateView = itemView.findViewById(R.id.date);
            statusView = itemView.findViewById(R.id.status);
        }
    }

    /**
     * Raw list holding StatusHistoryItem; getItem and bindItem cast each entry when they read it.
     */
    private final ArrayList items = new ArrayList<StatusHistoryItem>();
    private OnItemClickListener listener;

    /**
     * Does nothing until setOnItemClickListener has been called; getAdapterPosition keeps the
     * position right after changes made since binding.
     */
    private void onItemClick(HistoryViewHolder holder, View view) {
        if(listener != null) {
            listener.onItemClick(view, holder.getAdapterPosition());
        }
    }

    public void addItem(StatusHistoryItem item) {
        items.add(item);
        // The new item is last, so its position is the size minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clear() {
        items.clear();
        // Notifies the whole list, since every row is gone.
        notifyDataSetChanged();
    }

    public StatusHistoryItem getItem(int position) {
        return (StatusHistoryItem) items.get(position);
    }

    public void bindItem(HistoryViewHolder holder, int position) {
        StatusHistoryItem item = (StatusHistoryItem) items.get(position);
        holder.amountView.setText(item.getAmount());
        // The account number and name are joined with " - ".
        holder.accountView.setText(item.getAccountNumber() + " - " + item.getAccountName());
        holder.bankView.setText(item.getBank());
        holder.dateView.setText(item.getDate());
        holder.statusView.setText(item.getStatus());

        // These three exact status strings have their own background; any other value has the
        // default one.
        switch(item.getStatus()) {
            case "SUKSES":
                holder.statusView.setBackgroundResource(R.drawable.bg_status_success);
                break;
            case "PROSES":
                holder.statusView.setBackgroundResource(R.drawable.bg_status_info);
                break;
            case "GAGAL":
                holder.statusView.setBackgroundResource(R.drawable.bg_status_danger);
                break;
            default:
                holder.statusView.setBackgroundResource(R.drawable.bg_status_default);
        }

        // click listener
        holder.bodyLayout.setOnClickListener((v) -> onItemClick(holder, v));
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows use the sm_history_list layout; viewType is ignored, so there is a single row type.
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_history_list, parent, false));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }

    /**
     * Receives the tapped body view and the row's adapter position; getItem turns that position
     * into the item.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
