/*
 * Adds to the product list a horizontal-strip row that can carry a left panel with the total count
 * and a right "view more" button. The total comes from setCount, not from the number of items
 * held, and the button appears only when that total exceeds maxVisible. After the panels are
 * decided, each bind is handed to ProductListAdapter for the shared item content. Width and
 * visible limit must be set before rows are bound to take effect on them.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pasarkuota.apk.R;

public class ProductHorizontalAdapter extends ProductListAdapter {

    /**
     * Null until setItemLayoutWidth is called; afterwards every bound row's item layout gets these
     * params.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Caller-supplied total, shown in the first row's count and compared with maxVisible to decide
     * on the button.
     */
    private int itemCount = 0;
    /**
     * The button sits at index maxVisible - 1, so the default of 10 puts it on the tenth row.
     */
    private int maxVisible = 10;

    static class ProductViewHolder extends ProductListAdapter.ItemViewHolder {
        FloatingActionButton viewMoreButton;
        TextView countView;
        LinearLayout leftLayout;
        LinearLayout rightLayout;
        LinearLayout itemLayout;

        ProductViewHolder(View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.leftLayout);
            countView = itemView.findViewById(R.id.count);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            rightLayout = itemView.findViewById(R.id.rightLayout);
            viewMoreButton = itemView.findViewById(R.id.viewMore);
        }
    }

    public ProductHorizontalAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Requires the stored listener to be an OnMoreClickListener set through
     * setOnMoreClickListener; any other listener type makes this cast throw.
     */
    private void onMoreClicked(int position, View view) {
        ((OnMoreClickListener) getListener()).onMoreClick(position);
    }

    public void setCount(int count) {
        itemCount = count;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ProductViewHolder(inflater.inflate(R.layout.product_list_horizontal, parent, false));
    }

    /**
     * With maxVisible 10 and a total of 25, row 0 shows the left panel reading "25", row 9 shows
     * the button and all others show neither; with a total of 8 no row gets the button. Row 0 wins
     * even when maxVisible is 1.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (itemLayoutParams != null) {
            ((ProductViewHolder) holder).itemLayout.setLayoutParams(itemLayoutParams);
        }
        // Each branch sets both panels, so a recycled view keeps none from its previous position.
        if (position == 0) {
            ((ProductViewHolder) holder).countView.setText(String.valueOf(itemCount));
            ((ProductViewHolder) holder).leftLayout.setVisibility(View.VISIBLE);
            ((ProductViewHolder) holder).rightLayout.setVisibility(View.GONE);
        }
        // When the list is truncated, the last visible item shows the "view more" button
        else if (itemCount > maxVisible && position == maxVisible - 1) {
            ((ProductViewHolder) holder).viewMoreButton.setColorFilter(Color.WHITE);
            ((ProductViewHolder) holder).viewMoreButton.setOnClickListener((View view) -> onMoreClicked(position, view));
            ((ProductViewHolder) holder).leftLayout.setVisibility(View.GONE);
            ((ProductViewHolder) holder).rightLayout.setVisibility(View.VISIBLE);
        }
        else {
            ((ProductViewHolder) holder).leftLayout.setVisibility(View.GONE);
            ((ProductViewHolder) holder).rightLayout.setVisibility(View.GONE);
        }
        // Runs after the panels are set, so the inherited binding fills the row whichever panel is
        // showing.
        super.onBindViewHolder(holder, position);
    }

    /**
     * The width is in pixels and applies only to rows bound after this call; rows already on
     * screen change when they are rebound.
     */
    public void setItemLayoutWidth(int width) {
        itemLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Affects rows bound afterwards; lowering it below the number of items moves the button onto
     * an earlier row.
     */
    public void setMaxVisible(int value) {
        maxVisible = value;
    }

    /**
     * Stored through the parent's listener slot, which onMoreClicked reads back with getListener.
     */
    public void setOnMoreClickListener(OnMoreClickListener listener) {
        super.setListener(listener);
    }

    public interface OnMoreClickListener extends ProductListAdapter.Listener {
        void onMoreClick(int position);
    }

}
