/*
 * Lists TransactionItem rows in a RecyclerView; addItem appends them one at a time and nothing
 * here removes them. Each row shows a user block styled as a guest (black tint, help icon, guest
 * label) or as a member (no tint, person icon, user name), plus a number and a date. The number is
 * the item's display number, or its phone number when the display number is empty.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;

import app.config.TransactionItem;

public class TransactionHistoryAdapter extends RecyclerView.Adapter {
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout leftLayout;
        ImageView iconView;
        TextView userView, phoneView, dateView;

        TransactionViewHolder(View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.left);
            iconView = itemView.findViewById(R.id.icon);
            userView = itemView.findViewById(R.id.user);
            phoneView = itemView.findViewById(R.id.phoneNumber);
            dateView = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Raw list of TransactionItem, cast when bindItem reads it.
     */
    private final ArrayList items = new ArrayList<TransactionItem>();

    public void addItem(TransactionItem item) {
        items.add(item);
        // Notifies only the new last position.
        notifyItemInserted(getItemCount() - 1);
    }

    public void bindItem(TransactionViewHolder holder, int position) {
        TransactionItem item = (TransactionItem) items.get(position);

        // The member branch resets the tint and the icon, so a recycled row that last showed a
        // guest does not keep the guest styling.
        if(item.isMember() == false) {
            // non member
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(holder.leftLayout.getContext().getResources().getColor(R.color.black)));
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.userView.setText(holder.userView.getContext().getString(R.string.guest));
        } else {
            holder.leftLayout.setBackgroundTintList(null);
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_person_white_24dp));
            holder.userView.setText(item.getUserName());
        }
        // An empty display number falls back to the phone number; isEmpty is called on it
        // directly, so the display number must not be null.
        if(item.getDisplayNumber().isEmpty()) {
            holder.phoneView.setText(item.getPhoneNumber());
        } else {
            holder.phoneView.setText(item.getDisplayNumber());
        }
        holder.dateView.setText(item.getDate());
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single row type from the product_transactions_list layout; viewType is ignored.
        return new TransactionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transactions_list, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((TransactionViewHolder) holder, position);
    }
}
