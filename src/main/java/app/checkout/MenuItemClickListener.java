/*
 * Handles a tile tap in ActionMenuDialog. It dismisses the sheet, then opens the tapped item
 * through MenuNavigator, using the activity and multi-select flag from the dialog's builder.
 */
package app.checkout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.OptionListAdapter;

import util.MenuNavigator;

class MenuItemClickListener implements OptionListAdapter.OnItemActionListener {
    final ActionMenuDialog owner;
    final BottomSheetDialog sheet;
    final ActionMenuDialog.Builder builder;
    final OptionListAdapter adapter;

    MenuItemClickListener(ActionMenuDialog owner, BottomSheetDialog sheet,
                          ActionMenuDialog.Builder builder, OptionListAdapter adapter) {
        this.owner = owner;
        this.sheet = sheet;
        this.builder = builder;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(int position) {
        // The sheet is closed before navigation starts. The item is looked up in the adapter by
        // the position the adapter reported.
        sheet.dismiss();
        MenuNavigator.openMenu(builder.activity, builder.multiSelect, adapter.getItem(position));
    }

    /**
     * The sheet lists every tile (no "more" tile), so this is never called.
     */
    @Override
    public void onMoreClick(int position) {
    }
}
