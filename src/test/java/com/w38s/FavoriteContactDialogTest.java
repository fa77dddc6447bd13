package com.w38s;

import static com.w38s.LoginActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;

import app.adapter.ContactAdapter;
import app.checkout.FavoriteContactDialog;
import app.config.AppDataStore;
import app.config.ContactItem;
import app.config.TestBackend;
import backend.BackendServer;
import util.AppDatabaseHelper;

/** FavoriteContactDialog's jobs, opened from a phone field (PhoneFieldActivity, test only) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteContactDialogTest {
    @Rule
    public final TestBackend server = new TestBackend();
    private AppDataStore store;
    private PhoneFieldActivity activity;

    private void start(String user) {
        store = server.signIn(user);
        activity = Robolectric.setupActivity(PhoneFieldActivity.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user opens the options on the phone field and chooses the favourites; waits for the list. */
    private FavoriteContactDialog openFavorites() {
        activity.showContactPicker(activity.field, null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.favorite).performClick();
        FavoriteContactDialog dialog = (FavoriteContactDialog) ShadowDialog.getLatestDialog();
        waitLoaded(dialog);
        return dialog;
    }

    private static void waitLoaded(FavoriteContactDialog dialog) {
        idle();
        // An enabled search field marks the end of a load. This polls across the background work,
        // then idles so the result reaches the views.
        TestBackend.waitFor(() -> dialog.findViewById(R.id.search).isEnabled());
        idle();
    }

    private static RecyclerView list(Dialog dialog) {
        return dialog.findViewById(R.id.recyclerView);
    }

    /** The numbers the list shows, "…" for the loading footer. */
    private static List<String> shown(Dialog dialog) {
        ContactAdapter adapter = (ContactAdapter) list(dialog).getAdapter();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ContactItem item = adapter.getItem(i);
            // A null item is the loading footer row.
            numbers.add(item == null ? "…" : item.getPhone());
        }
        return numbers;
    }

    private List<String> table() {
        List<String> numbers = new ArrayList<>();
        try (AppDatabaseHelper helper = new AppDatabaseHelper(activity);
             Cursor cursor = helper.getReadableDatabase().rawQuery("select number from favorite_contacts order by date_added desc, id desc", null)) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        }
        return numbers;
    }

    private List<String> onServer(String user) throws Exception {
        JSONArray stored = server.data().user(user).getJSONArray("favorites");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            numbers.add(stored.getJSONObject(i).getString("number"));
        }
        return numbers;
    }

    /** A finger drags the row at this position across the list. */
    private static void swipe(Dialog dialog, int position) {
        RecyclerView list = list(dialog);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touches go through the vertical middle of the row. x runs from 10 to past the right edge
        // in ten moves 10 ms apart, then UP at 110 ms. The one-second idle lets the swipe settle.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, 10 + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the last toast (ToastHelper's are a TextView). */
    private static void undo(Dialog dialog) {
        // The snackbar is attached to the dialog's window, so its action is looked up in the
        // dialog's decor view.
        dialog.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
    }

    private static void tap(Dialog dialog, int position, boolean longPress) {
        View row = list(dialog).findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        idle();
    }

    /** The toolbar's back arrow. */
    private static void back(Dialog dialog) {
        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, and the navigation arrow is one of
            // them.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** Fab, then the add form filled and saved; returns the form. */
    private static Dialog add(FavoriteContactDialog dialog, String name, String number) {
        dialog.findViewById(R.id.fab).performClick();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.phoneNumber)).setText(number);
        // Saving triggers a reload, which waitLoaded waits for. The form is returned so callers
        // can see whether it closed: it does on success and stays open on a refusal.
        form.findViewById(R.id.sButton1).performClick();
        waitLoaded(dialog);
        return form;
    }

    @Test
    public void addTwoRefuseADuplicateThenPickOne() throws Exception {
        start("siti");
        FavoriteContactDialog dialog = openFavorites();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());

        assertFalse(add(dialog, "Ani", "081311113333").isShowing());
        add(dialog, "Rudi", "085700001111");
        // The same number again is refused and the form stays open.
        Dialog form = add(dialog, "Ani lagi", "081311113333");
        assertTrue(form.isShowing());
        assertEquals("Nomor HP sudah ada di daftar favorit.", toast());
        ((EditText) form.findViewById(R.id.name)).setText("");
        form.findViewById(R.id.sButton1).performClick();
        assertEquals("Nama dan Nomor HP harus diisi.", toast());
        form.dismiss();

        // The list shows the newest first, so Rudi, added later, leads.
        assertEquals(List.of("085700001111", "081311113333"), shown(dialog));
        assertEquals(shown(dialog), table());
        // The server keeps the upload order, the reverse of the list.
        assertEquals(List.of("081311113333", "085700001111"), onServer("siti")); // uploaded with backup on

        tap(dialog, 1, false);
        assertEquals("081311113333", activity.field.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void swipeDeletesWithUndoAndTheServerLearnsOfIt() throws Exception {
        start("budi");
        FavoriteContactDialog dialog = openFavorites();
        assertEquals(List.of("085611223344", "081311112222"), shown(dialog));
        assertEquals(shown(dialog), table());

        swipe(dialog, 0);
        assertEquals(List.of("081311112222"), shown(dialog));
        undo(dialog);
        // After undo, the snackbar is left to run out. Two rows remaining in the table proves the
        // deletion never happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("085611223344", "081311112222"), shown(dialog));
        assertEquals(2, table().size());

        swipe(dialog, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the snackbar times out
        // The table row is removed only once the snackbar times out without an undo.
        assertEquals(List.of("081311112222"), table());

        dialog.dismiss();
        // Reopening loads from the server, which is when the deletion is sent.
        openFavorites();
        assertEquals(List.of("081311112222"), onServer("budi"));
        assertEquals(List.of("081311112222"), table());
    }

    @Test
    public void selectSeveralAndDeleteThemEverywhere() throws Exception {
        start("budi");
        FavoriteContactDialog dialog = openFavorites();
        TextView count = dialog.findViewById(R.id.count);
        View fab = dialog.findViewById(R.id.fab);

        tap(dialog, 0, true);
        assertEquals("1 dipilih", count.getText().toString());
        // The fab's tag switches between "delete" and "add" with selection mode.
        assertEquals("delete", fab.getTag());
        back(dialog); // leaves selection mode only
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals("add", fab.getTag());

        tap(dialog, 0, true);
        // In selection mode a plain tap adds the row to the selection instead of picking it.
        tap(dialog, 1, false);
        assertEquals("2 dipilih", count.getText().toString());
        fab.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitLoaded(dialog); // the cleared search reloads, which sends the deletions

        assertEquals(List.of(), table());
        assertEquals(List.of(), onServer("budi"));
        // Pending deletions are cleared from prefs once the server has taken them.
        assertFalse(store.getPrefs().contains("favorite_contacts_deleted"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());
        back(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutBackupTheOldListMovesIntoTheTableAndTypingFilters() throws Exception {
        start("siti");
        // With backup off, the old list in prefs is moved into the table and its key removed, and
        // nothing goes to the server.
        store.saveConfig(new JSONObject().put("config", new JSONObject().put("results", new JSONObject().put("backup_favorite_contacts", false))));
        store.getPrefs().edit().putString("favorite_contact_list", new JSONArray()
                .put(new JSONObject().put("name", "Ani").put("phone", "081311113333"))
                .put(new JSONObject().put("name", "Budi").put("phone", "085700001111")).toString()).apply();

        FavoriteContactDialog dialog = openFavorites();
        assertFalse(store.getPrefs().contains("favorite_contact_list"));
        assertEquals(2, table().size());
        assertEquals(2, shown(dialog).size());

        ((EditText) dialog.findViewById(R.id.search)).setText("bud");
        TestBackend.waitFor(() -> shown(dialog).size() == 1);
        assertEquals(List.of("085700001111"), shown(dialog));
        // The server-search button stays hidden while backup is off.
        assertEquals(View.GONE, dialog.findViewById(R.id.button).getVisibility());
        assertEquals(List.of(), onServer("siti")); // nothing was sent
    }

    @Test
    public void serverSearchAsksTheServerAndClearingReloads() throws Exception {
        start("budi");
        FavoriteContactDialog dialog = openFavorites();
        EditText search = dialog.findViewById(R.id.search);
        search.setText("kan");
        idle();
        View button = dialog.findViewById(R.id.button);
        // With backup on, typing shows the button, and "kan" only finds its match after the button
        // is pressed.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        waitLoaded(dialog);
        assertEquals(List.of("085611223344"), shown(dialog));

        search.setText("");
        waitLoaded(dialog);
        assertEquals(2, shown(dialog).size());
    }

    @Test
    public void pagesLoadAsTheFooterComesIntoView() throws Exception {
        JSONArray stored = server.data().user("siti").getJSONArray("favorites");
        // 25 records with date_added rising with i, so number …25 is the newest and leads the
        // list.
        for (int i = 1; i <= 25; i++) {
            stored.put(new JSONObject().put("id", i).put("uid", "").put("name", "Kontak " + i)
                    .put("number", String.format("0812000000%02d", i)).put("date_added", 1736000000 + i));
        }
        start("siti");
        FavoriteContactDialog dialog = openFavorites();
        List<String> first = shown(dialog);
        // The first page is 20 rows plus the footer, 21 items in all.
        assertEquals(21, first.size());
        assertEquals("081200000025", first.get(0));
        assertEquals("…", first.get(20)); // the loading footer

        // Bringing the footer into view loads the next page.
        list(dialog).scrollToPosition(20);
        waitLoaded(dialog);
        List<String> all = shown(dialog);
        assertEquals(25, all.size()); // no footer after the last page
        assertEquals("081200000001", all.get(24));
        // Every loaded page is written into the table.
        assertEquals(25, table().size());
    }

    @Test
    public void aServerRefusalFallsBackToTheLocalTable() throws Exception {
        start("budi");
        // The bad token makes the server refuse. The refusal text is shown, and the list falls
        // back to the local table holding the migrated entry.
        store.setToken("expired");
        store.getPrefs().edit().putString("favorite_contact_list", new JSONArray()
                .put(new JSONObject().put("name", "Ani").put("phone", "081311113333")).toString()).apply();
        FavoriteContactDialog dialog = openFavorites();
        TestBackend.waitFor(() -> shown(dialog).size() == 1);
        assertEquals(BackendServer.SESSION_REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("081311113333"), shown(dialog));
    }

    @Test
    public void theAddFormIsFilledFromThePhoneBook() throws Exception {
        // Contacts are added before the activity starts.
        PhoneBook phoneBook = PhoneBook.install();
        long budi = phoneBook.add("Budi", "+62 812-3456-789");
        start("siti");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The flag plus the grant skip the rationale, so the end icon goes straight to the picker.
        store.getPrefs().edit().putBoolean("request_contact", true).apply();
        FavoriteContactDialog dialog = openFavorites();
        dialog.findViewById(R.id.fab).performClick();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        // The end icon belongs to the layout two parents above the EditText.
        View phoneLayout = (View) form.findViewById(R.id.phoneNumber).getParent().getParent();
        phoneLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, budi)));
        idle();
        assertEquals("Budi", ((EditText) form.findViewById(R.id.name)).getText().toString());
        // The same normalisation as the picker applies: "+62 812-3456-789" becomes "08123456789".
        assertEquals("08123456789", ((EditText) form.findViewById(R.id.phoneNumber)).getText().toString());
    }
}
