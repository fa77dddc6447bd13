/*
 * Builds a bottom sheet that shows menu tiles in a grid and sends tile taps to a listener that
 * closes the sheet and opens the chosen menu. A Builder collects the activity, an optional title,
 * the item list and the multi-select flag, and build() passes it to the private constructor. The
 * constructor inflates the layout, wires the adapter and installs a show listener. Each time the
 * sheet is shown, that listener sets the peek height and attaches a new MenuItemClickListener to
 * the adapter.
 */
package app.checkout;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pasarkuota.apk.R;

import java.util.ArrayList;

import app.adapter.OptionListAdapter;

public class ActionMenuDialog extends BottomSheetDialog {
    private ActionMenuDialog(Builder builder) {
        super(builder.activity);
        View dialogView = View.inflate(builder.activity, R.layout.bottom_sheet_dialog_menu, null);
        // An empty title hides the title view instead of leaving a blank row. The title must not
        // be null, because isEmpty() is called on it.
        if (!builder.title.isEmpty()) {
            TextView titleView = dialogView.findViewById(R.id.title);
            titleView.setText(builder.title);
        } else {
            dialogView.findViewById(R.id.title).setVisibility(View.GONE);
        }
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        // This adapter instance is also handed to the click listener, which reads the tapped item
        // back from it by position.
        OptionListAdapter adapter = new OptionListAdapter(builder.items, 0, builder.multiSelect, false);
        // Four tiles per row; any further items wrap onto more rows.
        recyclerView.setLayoutManager(new GridLayoutManager(builder.activity, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        super.setContentView(dialogView);
        super.setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // The peek height is set to the inflated view's height, which is laid out by show
                // time, so the sheet opens at full content height instead of the default peek.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
            }
            adapter.setOnItemActionListener(new MenuItemClickListener(this, dialog, builder, adapter));
        });
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * activity and multiSelect are package-visible because MenuItemClickListener reads them when a
     * tile is tapped.
     */
    public static class Builder {
        final Activity activity;
        final boolean multiSelect;
        private final String title;
        private final ArrayList items;

        public Builder(Activity activity, String title, ArrayList items, boolean multiSelect) {
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.multiSelect = multiSelect;
        }

        public ActionMenuDialog build() {
            return new ActionMenuDialog(this);
        }
    }
}
