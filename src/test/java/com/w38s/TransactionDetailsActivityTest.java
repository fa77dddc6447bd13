package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsActivityTest {
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi");

    /**
     * RecyclerView binds only rows on screen; scrolling and idling first makes the holder exist,
     * else findViewHolderForAdapterPosition returns null.
     */
    private static String text(RecyclerView rows, int row, int id) {
        rows.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void withOnlyTheIdItShowsTheRowsTheStandInGivesAndCopiesACopyableOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", 1001);
        TransactionDetailsActivity activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
        // The list stays empty until the backend reply is bound.
        TestBackend.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount() > 0);
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        assertEquals("Sukses", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals("Transaksi #1001", activity.getTitle().toString());
        assertEquals("ID Transaksi", text(rows, 0, R.id.text));
        assertEquals("Telkomsel Data 5 GB / 30 hari", text(rows, 1, R.id.text2));
        // The last row is found from the item count, so rows added in between do not move this
        // check.
        assertEquals("Rp52.000", text(rows, rows.getAdapter().getItemCount() - 1, R.id.text2));

        // Scrolling to the last row may have recycled row 0's holder, so it is brought back first.
        rows.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text2).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aTransactionTheStandInDoesNotHoldClosesWithItsMessage() {
        // Id 99 is one the backend holds no transaction for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", 99);
        TransactionDetailsActivity activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
        TestBackend.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Transaksi tidak ditemukan.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the alert, without pressing a button, must already close the screen.
        alert.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, activity.isFinishing());
    }
}
