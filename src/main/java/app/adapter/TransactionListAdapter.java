/*
 * Shows transactions as rows with an optional rounded image, provider, voucher, contact number,
 * price, date and a status badge. A status of exactly two characters is treated as a code that
 * picks the badge background directly and gets a fixed 32 by 20 dp badge; any other status is
 * shown as a label on a wrap-content, padded badge colored by the transaction's own state checks.
 * Taps go to an ItemClickListener with the view, the holder's adapter position and the
 * transaction; without a listener nothing happens. Rows are only appended through addItem.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import app.config.Transaction;

import app.transform.RoundedTransformation;

public class TransactionListAdapter extends RecyclerView.Adapter {

    /**
     * Fixed at construction; when false the image view is hidden on every bind and no image is
     * requested.
     */
    private final boolean showImages;
    /**
     * Raw list whose elements bind casts back to Transaction; only addItem writes to it.
     */
    private final ArrayList items = new ArrayList<Transaction>();
    private ItemClickListener itemClickListener;

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView phoneNumberView;
        private final TextView priceView;
        private final TextView providerView;
        private final TextView voucherView;
        private final TextView dateView;
        private final TextView statusView;

        /**
         * Looks up all seven child views once so recycled rows reuse them on each bind.
         */
        TransactionViewHolder(View itemView) {
            super(itemView);


            imageView = itemView.findViewById(R.id.image);

            providerView = itemView.findViewById(R.id.provider);

            voucherView = itemView.findViewById(R.id.voucher);

            phoneNumberView = itemView.findViewById(R.id.phoneNumber);
            priceView = itemView.findViewById(R.id.price);
            dateView = itemView.findViewById(R.id.date);
            statusView = itemView.findViewById(R.id.status);
        }

        /**
         * Maps the four known codes to their backgrounds; any other string, for example "DF" or
         * "XY", gets the default background. A null status would make the switch throw
         * NullPointerException.
         */
        static private Drawable getStatusBackground(Context context, String status) {
            int statusBg;
            switch (status) {
                case "WP":
                    statusBg = R.drawable.bg_status_warning;
                    break;
                case "IP":
                    statusBg = R.drawable.bg_status_info;
                    break;
                case "OK":
                    statusBg = R.drawable.bg_status_success;
                    break;
                case "CL":
                    statusBg = R.drawable.bg_status_danger;
                    break;
                default:
                    statusBg = R.drawable.bg_status_default;
            }
            return ContextCompat.getDrawable(context, statusBg);
        }

        /**
         * Reads the listener at tap time, so a listener set after binding still receives taps,
         * together with the holder's current adapter position.
         */
        private static void onItemClick(final TransactionListAdapter adapter, final TransactionViewHolder holder, final Transaction transaction, View view) {
            if (adapter.itemClickListener != null) {
                adapter.itemClickListener.onItemClick(view, holder.getAdapterPosition(), transaction);
            }
        }

        /**
         * Reads the transaction at the holder's adapter position from the adapter's list; the
         * position onBindViewHolder receives is not used.
         */
        static public void bind(final TransactionViewHolder holder, final TransactionListAdapter adapter) {

            final Transaction transaction = (Transaction) adapter.items.get(holder.getAdapterPosition());
            // The image request shows a placeholder while loading and a broken-image drawable on
            // failure, and passes the result through a RoundedTransformation built with 15 and 0.
            if (adapter.showImages) {
                String imageUrl = transaction.getImageUrl();
                RequestCreator requestCreator = Picasso.get()
                        .load(imageUrl);
                requestCreator.placeholder(R.drawable.image_default);
                requestCreator.error(R.drawable.image_broken);
                int cornerRadius = 15;
                RoundedTransformation transformation = new RoundedTransformation(cornerRadius, 0);
                requestCreator.transform(transformation);
                requestCreator.into(holder.imageView);
            }
            else holder.imageView.setVisibility(View.GONE);
            holder.providerView.setText(transaction.getProvider());
            holder.voucherView.setText(transaction.getVoucher());
            // A transaction with an empty phone number shows its account number instead, so the
            // field is filled for transactions without a phone.
            holder.phoneNumberView.setText(transaction.getPhoneNumber().isEmpty() ? transaction.getAccountNumber() : transaction.getPhoneNumber());
            holder.priceView.setText(transaction.getPrice());
            holder.dateView.setText(transaction.getDate());
            String status = transaction.getStatus();
            Context context = holder.statusView.getContext();
            // All five backgrounds are fetched up front from the status view's context; each
            // branch below then only chooses one of them.
            Drawable statusWP = getStatusBackground(context, "WP");
            Drawable statusIP = getStatusBackground(context, "IP");
            Drawable statusOK = getStatusBackground(context, "OK");
            Drawable statusCL = getStatusBackground(context, "CL");
            Drawable statusDF = getStatusBackground(context, "DF");
            // Exactly two characters selects the code path, so "OK" gets the success background
            // and "ZZ" the default; empty or one-character statuses take the label path below.
            if (status.length() == 2) {
                // The layout's 32 x 20 dp badge without padding, also on a view a long label had.
                float density = holder.statusView.getResources().getDisplayMetrics().density;
                // Dimensions are converted from dp with the screen density, e.g. density 2.0 gives
                // 64 by 40 pixels, replacing any wrap-content size a longer label set on this
                // recycled view.
                holder.statusView.getLayoutParams().width = Math.round(32 * density);
                holder.statusView.getLayoutParams().height = Math.round(20 * density);
                holder.statusView.setPadding(0, 0, 0, 0);
                // Same mapping as getStatusBackground, applied to the drawables fetched above.
                switch (status) {
                    case "WP":
                        holder.statusView.setBackground(statusWP);
                        break;
                    case "IP":
                        holder.statusView.setBackground(statusIP);
                        break;
                    case "OK":
                        holder.statusView.setBackground(statusOK);
                        break;
                    case "CL":
                        holder.statusView.setBackground(statusCL);
                        break;
                    default:
                        holder.statusView.setBackground(statusDF);
                }
            }
            else {
                // Longer status labels get a wrap-content, padded badge colored by the transaction state
                InputFilter[] filters = new InputFilter[1];
                // The cap stays installed on the view afterwards, which does not affect
                // two-character codes since they are well under 20.
                filters[0] = new InputFilter.LengthFilter(20);
                holder.statusView.setFilters(filters);
                // The cast requires the status view's parent in transactions_list_item to be a
                // RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.statusView.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int padding = holder.statusView.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
                holder.statusView.setPadding(padding, 0, padding, 0);
                // The first true check wins, in the order success, pending, processing, canceled
                // or failed, then default; this order differs from the code switch above.
                if (transaction.isSuccess()) holder.statusView.setBackground(statusOK);
                else if (transaction.isPending()) holder.statusView.setBackground(statusWP);
                else if (transaction.isProcessing()) holder.statusView.setBackground(statusIP);
                else if (transaction.isCanceled() || transaction.isFailed()) holder.statusView.setBackground(statusCL);
                else holder.statusView.setBackground(statusDF);
            }
            // Set after the filters so a label longer than 20 characters is cut to its first 20.
            holder.statusView.setText(status);

            // The listener captures this bind's transaction, so a recycled row reports the
            // transaction it currently shows.
            holder.itemView.setOnClickListener(view -> onItemClick(adapter, holder, transaction, view));
        }
    }

    public TransactionListAdapter(boolean showImages) {
        this.showImages = showImages;
    }

    /**
     * Adding to a list of two reports index 2, inserting only the new row.
     */
    public void addItem(Transaction data) {
        items.add(data);

        notifyItemInserted(items.size() - 1);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Receives the tapped row view, its adapter position at tap time and its transaction.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int index, Transaction data);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        TransactionViewHolder.bind((TransactionViewHolder) holder, this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is passed for layout params while attaching is left to RecyclerView.
        return new TransactionViewHolder(inflater.inflate(R.layout.transactions_list_item, parent, false));
    }
}
