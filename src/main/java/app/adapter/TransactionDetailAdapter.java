/*
 * Shows the label and value rows of a transaction's details. The last row is styled as the total:
 * bold, in the on-surface colour, with its value aligned to the end and a divider. A value equal
 * to "{HARGA}" is replaced by the price text given to the constructor. After each bind,
 * updateExpandState is posted to run once the value is laid out. A value over four lines collapses
 * to four with an expand arrow that onExpandClick toggles, and a shorter value gets a copy icon,
 * click and long-click when its params map holds "copy" true.
 */
package app.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.DetailItem;

public class TransactionDetailAdapter extends RecyclerView.Adapter {
    /**
     * addView shows on every row but the last, and dividerView only on the last.
     */
    static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final View dividerView;
        private final TextView textView, addView, text2View;

        DetailViewHolder(View itemView) {
            super(itemView);
            dividerView = itemView.findViewById(R.id.divider);
            textView = itemView.findViewById(R.id.text);
            addView = itemView.findViewById(R.id.add);
            text2View = itemView.findViewById(R.id.text2);
        }
    }

    /**
     * The caller's list, stored as given; bindItem also writes a "copy" default into each item's
     * params map.
     */
    private final ArrayList items;
    /**
     * When not null, replaces the shown value of a "{HARGA}" row.
     */
    String priceText;
    /**
     * Set by bindItem to the value view of the most recent "{HARGA}" row bound.
     */
    TextView priceView;
    /**
     * Loaded from assets on the first bind, together with the two default colours read from that
     * first row's views.
     */
    Typeface boldTypeface, regularTypeface;
    int defaultTextColor, secondaryTextColor;

    /**
     * Values with more lines than this start collapsed to exactly this many lines.
     */
    final int maxCollapsedLines = 4;

    public TransactionDetailAdapter(ArrayList items, String price) {
        this.items = items;
        this.priceText = price;
    }

    // event on expand text click
    private void onExpandClick(DetailViewHolder holder, Context context, View view) {
        // A short value has nothing to expand.
        if(holder.text2View.getLineCount() <= maxCollapsedLines) return;
        // A max of exactly maxCollapsedLines means the view is collapsed now and is about to
        // expand, so the arrow goes and the text becomes selectable.
        if(holder.text2View.getMaxLines() == maxCollapsedLines) {
            // expanded
            holder.text2View.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.text2View.setTextIsSelectable(true);
            holder.text2View.setClickable(false);
        } else {
            holder.text2View.setTextIsSelectable(false);
            holder.text2View.setClickable(true);
            holder.text2View.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
        }
        // Toggles between the full line count and four lines; for example, a 7-line value at max 4
        // becomes max 7, and a second click returns it to 4.
        holder.text2View.setMaxLines(holder.text2View.getMaxLines() == maxCollapsedLines ? holder.text2View.getLineCount() : maxCollapsedLines);
    }

    // copy detail value on click
    private void onCopyClick(Context context, DetailViewHolder holder, View view) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager != null) {
            // The clip label is the row's label, and the copied text is the item's value from the
            // list rather than the text on screen.
            ClipData clipData = ClipData.newPlainText(holder.textView.getText(), ((DetailItem) items.get(holder.getAdapterPosition())).getValue());
            clipboardManager.setPrimaryClip(clipData);
            // The toast shows str_copied with {STR} replaced by the row's label.
            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.textView.getText()), Toast.LENGTH_SHORT).show();
        }
    }

    // copy detail value on long click
    private boolean onCopyLongClick(Context context, DetailViewHolder holder, View view) {
        // Makes the same copy as onCopyClick, reached by a long press.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText(holder.textView.getText(), ((DetailItem) items.get(holder.getAdapterPosition())).getValue());
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(context, context.getString(R.string.str_copied).replace("{STR}", holder.textView.getText()), Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes the long press, so the click does not copy it again.
        return true;
    }

    // update expanded and copy button
    private void updateExpandState(DetailViewHolder holder, Context context, HashMap detailParams) {
        // This must run after layout, which is why bindItem posts it. Before layout getLineCount()
        // is 0 and would take the short-text path. Only a copyable row keeps a long-click copy.
        holder.text2View.setOnLongClickListener(null);
        if(holder.text2View.getLineCount() > maxCollapsedLines) {
            // A collapsed row drops the padding that spaces the copy icon.
            holder.text2View.setCompoundDrawablePadding(0);
            holder.text2View.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_expand_more_24));
            holder.text2View.setMaxLines(maxCollapsedLines);
            holder.text2View.setTextIsSelectable(false);
            holder.text2View.setClickable(true);
            holder.text2View.setOnClickListener((v) -> onExpandClick(holder, context, v));
        } else {
            // This padding spaces the copy icon from the text when the icon is shown.
            holder.text2View.setCompoundDrawablePadding(16);
            holder.text2View.setTextIsSelectable(true);
            holder.text2View.setClickable(true);
            // Max lines become the measured count so the whole value shows, which also undoes a
            // collapse left from an earlier bind of this view.
            holder.text2View.setMaxLines(holder.text2View.getLineCount());
            Object copyable = detailParams.get("copy");
            // A missing or false "copy" entry removes any copy icon and click left on the recycled
            // view.
            if(copyable == null || !(boolean) copyable) {
                holder.text2View.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.text2View.setOnClickListener(null);
            } else {
                holder.text2View.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_content_copy_16), null);
                holder.text2View.setOnClickListener((v) -> onCopyClick(context, holder, v));
                holder.text2View.setOnLongClickListener((v) -> onCopyLongClick(context, holder, v));
            }
        }
    }

    public void bindItem(DetailViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        if(boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
            regularTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));
            defaultTextColor = holder.textView.getCurrentTextColor();
            secondaryTextColor = holder.text2View.getCurrentTextColor();
        }

        HashMap detailParams = ((DetailItem) items.get(position)).getParams();
        // Defaults "copy" to false in the item's own map, which is changed in place.
        if(!detailParams.containsKey("copy")) detailParams.put("copy", false);

        // The last row is the total row.
        if(position == getItemCount() - 1) {
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.addView.setVisibility(View.GONE);
            holder.textView.setTypeface(boldTypeface);
            holder.textView.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.text2View.setTypeface(boldTypeface);
            holder.text2View.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
            holder.text2View.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.dividerView.setVisibility(View.GONE);
            holder.addView.setVisibility(View.VISIBLE);
            holder.textView.setTypeface(regularTypeface);
            holder.textView.setTextColor(defaultTextColor);
            holder.text2View.setTypeface(regularTypeface);
            holder.text2View.setTextColor(secondaryTextColor);
            holder.text2View.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        holder.textView.setText(((DetailItem) items.get(position)).getLabel());
        if(((DetailItem) items.get(position)).getValue().equals("{HARGA}")) {
            priceView = holder.text2View;
            // Without a price text the placeholder itself is shown.
            holder.text2View.setText(priceText == null ? ((DetailItem) items.get(position)).getValue() : priceText);
        } else {
            holder.text2View.setText(((DetailItem) items.get(position)).getValue());
        }
        // Posted to the view's queue so it runs after layout; detailParams is captured now for
        // that later run.
        holder.text2View.post(() -> updateExpandState(holder, context, detailParams));
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_details_list, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DetailViewHolder) holder, position);
    }
}
