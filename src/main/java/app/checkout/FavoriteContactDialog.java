/*
 * Shows the user's favorite contacts in a bottom sheet, keeps them in the local favorite_contacts
 * table, and can sync them with the server. show() moves any contacts stored in preferences into
 * the table, builds the list, search, toolbar and button, and then loadContacts runs once the
 * sheet appears. In backup mode each request uploads rows not yet backed up, plus the log of
 * deletions, and receives one page of results; these fill the list and are copied into the table.
 * Any failure on page 1 switches to reading the table only. show() has to run first, because it
 * creates the views and the adapter that every other method uses.
 */
package app.checkout;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ContactAdapter;

import app.config.AppDataStore;
import app.config.ContactItem;

import util.ApiClient;
import util.AppDatabaseHelper;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;
import util.ToastHelper;

/**
 * A bottom sheet that can hand a tapped contact back to a ContactPickListener, or manage the list
 * through multi-select delete, swipe delete with undo, and adding new contacts.
 */
public class FavoriteContactDialog extends BottomSheetDialog {
    /**
     * Optional callback; when it is null, a tap only closes the dialog and the phone field's end
     * icon gets no handler.
     */
    ContactPickListener listener;
    Activity activity;
    RecyclerView recyclerView;
    EditText searchInput;
    ContactAdapter adapter;
    AppDataStore prefs;
    ApiClient httpClient;
    /**
     * Handle used for both reads and writes of favorite_contacts during the dialog's lifetime.
     */
    SQLiteDatabase database;
    View rootView;
    RelativeLayout searchLayout;
    FloatingActionButton fab;
    /**
     * Holds adapter positions as Integer, not contact ids, so it only stays valid while the list
     * is not reordered or refilled.
     */
    ArrayList selectedIds;
    /**
     * Item removed by a swipe, waiting for its snackbar to close; a null value means the row must
     * not be deleted from the table.
     */
    ContactItem pendingDelete;
    MaterialButton searchButton;
    /**
     * True means the list comes from the server in pages; a page-1 failure turns it off for the
     * rest of this dialog.
     */
    boolean useBackup;
    /**
     * One-based page number of the last page requested; resetState and show set it back to 1.
     */
    private int page;
    /**
     * Set by the scroll listener while a page request is in flight, so the same footer cannot
     * start a second request.
     */
    private boolean loading;
    /**
     * Page count reported by the server; it stays 0 in local mode, which keeps the scroll listener
     * from paging.
     */
    private int totalPages;
    private String searchQuery;
    long lastId = 0;

    public FavoriteContactDialog(Activity activity) {
        super(activity);
        this.activity = activity;

        // The setting defaults to true, so server sync is on unless it has been turned off.
        this.prefs = AppDataStore.getInstance(activity);
        this.httpClient = new ApiClient(activity);
        this.database = new AppDatabaseHelper(activity).getReadableDatabase();
        this.selectedIds = new ArrayList<>();
        this.useBackup = (boolean) prefs.getConfigValue("backup_favorite_contacts", true);
    }

    /**
     * Opens a separate bottom sheet for a new contact; its fields and buttons are wired only once
     * the sheet is shown, through setupAddDialog.
     */
    private void showAddDialog() {
        View addContactDialogView = View.inflate(activity, R.layout.add_contact_dialog, null);

        ((TextView) addContactDialogView.findViewById(R.id.title)).setText(R.string.add_contact);

        BottomSheetDialog addContactDialog = new BottomSheetDialog(activity);

        addContactDialog.setContentView(addContactDialogView);
        addContactDialog.setOnShowListener(dialog -> setupAddDialog(addContactDialogView, dialog));
        addContactDialog.show();
    }

    /**
     * Swiping a row in either direction removes it; dragging to reorder is disabled because onMove
     * returns false.
     */
    private void setupSwipeToDelete() {
        final ItemTouchHelper.SimpleCallback swipeToDeleteCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger-colored background and the delete icon behind the row as it
                // moves, before the default swipe drawing.
                new RecyclerViewSwipeDecorator.Builder(activity, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive).addBackgroundColor(ContextCompat.getColor(activity, R.color.danger)).addActionIcon(R.drawable.ic_delete_forever_white_24dp).create().decorate();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Removes the row right away, but removeContactAt delays the database delete until
                // the undo snackbar closes.
                removeContactAt(viewHolder.getAdapterPosition());
            }
        };

        new ItemTouchHelper(swipeToDeleteCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * The "add" tag is what onDeleteOrAddClick checks to open the add dialog instead of asking to
     * delete.
     */
    private void showAddButton() {
        fab.setTag("add");
        fab.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorPrimary)));
        fab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        fab.setImageResource(R.drawable.ic_baseline_person_add_alt_1_24);
    }

    /**
     * The "delete" tag marks selection mode, so the same button now asks to delete the selected
     * contacts.
     */
    private void showDeleteButton() {
        fab.setTag("delete");
        fab.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.danger)));
        fab.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        fab.setImageResource(R.drawable.ic_delete_forever_white_24dp);
    }

    /**
     * In backup mode the list is built from the server reply, and the table only supplies rows
     * still to upload. In local mode the list is read straight from the table, newest first.
     */
    private void loadContacts() {
        if (useBackup) {
            JSONArray backup = new JSONArray();

            // Only rows with backup = 0 have not yet reached the server; they are sent with short
            // keys id, nm, nb and dt.
            Cursor localContacts = database.rawQuery("select * from favorite_contacts where backup = 0 order by date_added desc, id desc", null);
            int rows = localContacts.getCount();

            // The loop counts rows and moves the cursor forward after each read, so the cursor
            // must start on the first row.
            localContacts.moveToFirst();

            for (int i = 0; i < rows; i++) {
                String id = String.valueOf(localContacts.getInt(localContacts.getColumnIndex("id")));
                String name = localContacts.getString(localContacts.getColumnIndex("name"));
                String number = localContacts.getString(localContacts.getColumnIndex("number"));
                long date_added = localContacts.getLong(localContacts.getColumnIndex("date_added"));

                localContacts.moveToNext();

                try {
                    backup.put(new JSONObject()
                            .put("id", id)
                            .put("nm", name)
                            .put("nb", number)
                            .put("dt", date_added));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            localContacts.close();

            // The array string is sent even when no row is pending, so the server reply decides
            // what gets marked as backed up.
            fetchFromServer(backup.toString());
        } else {
            Cursor cursor = database.rawQuery("select * from favorite_contacts order by date_added desc, id desc", null);
            int rows = cursor.getCount();

            cursor.moveToFirst();

            for (int i = 0; i < rows; i++) {
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
                int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
                long date_added = cursor.getLong(cursor.getColumnIndex("date_added"));
                boolean backup = cursor.getInt(cursor.getColumnIndex("backup")) == 1;

                cursor.moveToNext();

                this.adapter.addItem(new ContactItem().setId(id).setUid(uid).setName(name).setNumber(number).setPhoto(photo).setDateAdded(date_added).setSelected(false).setBackup(backup));
            }

            cursor.close();

            // Without rows the progress area stays visible but shows the empty icon and text in
            // place of the spinner.
            if (adapter.getItemCount() == 0) {
                showEmptyState();
            } else {
                rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends one "get" request for the current page, with the search text, the rows to upload and
     * the deletion log. Search is disabled until a reply or an error arrives, because a new search
     * would reset the page while this one is still loading.
     */
    private void fetchFromServer(String backup) {
        searchInput.setEnabled(false);
        searchButton.setEnabled(false);

        // The common request parameters come first; every key for this feature is nested under
        // requests[favorite_contacts].
        Map<String, String> params = prefs.buildRequestParams();

        params.put("requests[favorite_contacts][action]", "get");

        if (this.searchQuery != null && !this.searchQuery.isEmpty()) {
            params.put("requests[favorite_contacts][search]", this.searchQuery.trim());
        }

        params.put("requests[favorite_contacts][page]", String.valueOf(this.page));

        // backup favorite contacts from local to server
        if (!backup.isEmpty()) {
            params.put("requests[favorite_contacts][backup]", backup);
        }

        // add deleted contacts info. to the request if any
        if (this.prefs.getPrefs().contains("favorite_contacts_deleted")) {
            // The log built by deleteSelected and removeContactAt is sent as it is stored; the
            // server learns which contacts to remove.
            params.put("requests[favorite_contacts][deleted]", this.prefs.getPrefs().getString("favorite_contacts_deleted", "[]"));
        }

        // The callback below reads params again on success, so this map must not be reused for
        // another request.
        this.httpClient.request(prefs.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    // There are two success flags: the whole response's flag, and one inside
                    // favorite_contacts; either being false takes the fallback path.
                    if (json.getBoolean("success")) {
                        JSONObject contacts = json.getJSONObject("favorite_contacts");

                        if (contacts.getBoolean("success")) {
                            // clear deleted contacts info. once the server has processed it,
                            // unless a deletion was logged while the request was out
                            if (params.containsKey("requests[favorite_contacts][deleted]")
                                    && params.get("requests[favorite_contacts][deleted]").equals(prefs.getPrefs().getString("favorite_contacts_deleted", "[]"))) {
                                prefs.getPrefs().edit().remove("favorite_contacts_deleted").apply();
                            }

                            // Read on every page, so the last reply sets how far the scroll
                            // listener may page.
                            totalPages = json.getJSONObject("favorite_contacts").getInt("pages");

                            // Each backup acknowledgement carries the server id in "id" and the
                            // local row id in "uid". The row is matched by that local id and
                            // marked backup = 1, so it is not uploaded again.
                            if (json.getJSONObject("favorite_contacts").has("backup")) {
                                JSONArray data = json.getJSONObject("favorite_contacts").getJSONArray("backup");

                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject backupObj = data.getJSONObject(i);

                                    ContentValues values = new ContentValues();
                                    values.put("uid", backupObj.getInt("id"));
                                    values.put("backup", 1);

                                    database.update("favorite_contacts", values, "id = ?", new String[]{backupObj.getString("uid")});
                                }
                            }

                            // The results of this page; the list order follows the server's order.
                            JSONArray data = json.getJSONObject("favorite_contacts").getJSONArray("results");

                            if (data.length() > 0) {
                                // The loading footer (a null item) is removed first so that the
                                // new rows go before it, not after it.
                                adapter.removeFooter();

                                // The count before appending is the position of the first new row,
                                // which the scroll below brings into view.
                                int lastCount = adapter.getItemCount();

                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject contact = data.getJSONObject(i);

                                    // At first the item takes the server's uid as its id and the
                                    // server id as its uid; the id is replaced a few lines below.
                                    adapter.addItem(new ContactItem().setId(contact.getString("uid")).setUid(contact.getInt("id")).setName(contact.getString("name")).setNumber(contact.getString("number")).setPhoto("").setDateAdded(contact.getInt("date_added")).setSelected(false).setBackup(true));

                                    lastId = contact.getInt("id");

                                    // Rows are matched by phone number, so a contact already in
                                    // the table is never inserted twice. For example, a result
                                    // with number 0812 and a local row with 0812 leaves the table
                                    // as it is.
                                    boolean exists = DatabaseUtils.queryNumEntries(database, "favorite_contacts", "number=?", new String[]{contact.getString("number")}) != 0;

                                    if (!exists) {
                                        ContentValues values = new ContentValues();
                                        values.put("uid", contact.getInt("id"));
                                        values.put("name", contact.getString("name"));
                                        values.put("number", contact.getString("number"));
                                        values.put("date_added", contact.getInt("date_added"));
                                        values.put("backup", 1);

                                        // A contact that came from the server is stored with
                                        // backup = 1, so the next loadContacts does not upload it
                                        // again.
                                        database.insert("favorite_contacts", null, values);
                                    }

                                    // The item takes the id of the local row with this number, which
                                    // the deletes match: the server's uid is the row id on the device
                                    // that uploaded the contact.
                                    adapter.getItem(adapter.getItemCount() - 1).setId(String.valueOf(DatabaseUtils.longForQuery(database, "select id from favorite_contacts where number = ?", new String[]{contact.getString("number")})));
                                }

                                recyclerView.scrollToPosition(lastCount);
                                // null item serves as the loading footer for the next page
                                adapter.addItem(null);

                                if (page == 1) {
                                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                                }
                            } else if (page == 1) {
                                showEmptyState();
                            }

                            // On the last page the footer is dropped, so scrolling to the end
                            // starts no further request; with pages = 1 this happens right away.
                            if (page == totalPages) {
                                adapter.removeFooter();
                            }
                        } else {
                            // Server-side refusal: the message is shown, and on page 1 the list is
                            // rebuilt from the table alone.
                            adapter.removeFooter();

                            Toast.makeText(activity, contacts.getString("message"), Toast.LENGTH_SHORT).show();

                            if (page == 1) {
                                // Turning backup off before the reload makes loadContacts read the
                                // table rather than call the server again.
                                useBackup = false;

                                loadContacts();
                            }
                        }
                    } else {
                        adapter.removeFooter();

                        Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();

                        if (page == 1) {
                            useBackup = false;

                            loadContacts();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is missing fields or is not JSON is handled like a refusal,
                    // with the parser's message shown to the user.
                    adapter.removeFooter();

                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();

                    if (page == 1) {
                        useBackup = false;

                        loadContacts();
                    }
                }

                // Cleared on every outcome, so that later scrolling can request pages again.
                loading = false;

                searchInput.setEnabled(true);
                searchButton.setEnabled(true);
            }

            @Override
            public void onError(String error) {
                // Transport error: on page 1 the dialog falls back to the table; on later pages
                // the step back lets the next scroll try the same page again.
                adapter.removeFooter();

                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();

                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

                    useBackup = false;

                    loadContacts();
                } else {
                    // Undoes the page++ done by the scroll listener; for example, a failed page 3
                    // leaves page at 2, so the footer asks for 3 again.
                    page--;
                }

                loading = false;

                searchInput.setEnabled(true);
                searchButton.setEnabled(true);
            }
        });
    }

    /**
     * Runs when the add sheet is shown, once its view has a measured height, so the peek height
     * opens the sheet fully.
     */
    private void setupAddDialog(View dialogView, DialogInterface d) {
        FrameLayout bs = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);

        if (bs != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bs);

            behavior.setPeekHeight(dialogView.getHeight());
        }

        TextInputEditText nameInput = dialogView.findViewById(R.id.name);
        TextInputEditText phoneInput = dialogView.findViewById(R.id.phoneNumber);

        if (listener != null) {
            // The TextInputLayout is taken as the grandparent of the phone field, so this depends
            // on the layout's nesting.
            TextInputLayout phoneInputLayout = (TextInputLayout) phoneInput.getParent().getParent();
            phoneInputLayout.setEndIconOnClickListener(view -> onClearClicked(nameInput, phoneInput, view));
        }

        dialogView.findViewById(R.id.sButton1).setOnClickListener(view -> saveNewContact(nameInput, phoneInput, d, view));
        dialogView.findViewById(R.id.sButton2).setOnClickListener(view -> dismissDialog(d, view));
    }

    /**
     * Clearing pendingDelete stops the snackbar's dismiss callback from deleting the row, and the
     * item goes back to its old position.
     */
    private void undoDelete(int position, ContactItem item, View view) {
        pendingDelete = null;
        adapter.restoreItem(position, item);
    }

    /**
     * Adds a contact to the table when both fields have text and the trimmed number is not already
     * stored, then reloads the list from page 1.
     */
    private void saveNewContact(@NonNull TextInputEditText nameInput, TextInputEditText mobileNumberInput, @NonNull DialogInterface d, View view) {
        Context appContext = activity.getApplicationContext();

        // The checks use the untrimmed length, while the stored name and number are trimmed.
        if (Objects.requireNonNull(nameInput.getText()).length() != 0 && Objects.requireNonNull(mobileNumberInput.getText()).length() != 0) {
            String number = mobileNumberInput.getText().toString().trim();

            // Duplicates are found by exact number only, the same rule the server merge uses.
            boolean exists = DatabaseUtils.queryNumEntries(database, "favorite_contacts", "number=?", new String[]{number}) != 0;

            if (!exists) {
                ContentValues values = new ContentValues();
                values.put("name", nameInput.getText().toString().trim());
                values.put("number", number);
                // date_added is stored in Unix seconds, which puts the new contact first in the
                // date-ordered queries.
                values.put("date_added", System.currentTimeMillis() / 1000);

                database.insert("favorite_contacts", null, values);

                if (adapter.getItemCount() > 0) {
                    if (recyclerView.getLayoutManager() != null) {
                        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
                    }
                }

                // The reset clears the search and the paging, so in backup mode the reload fetches
                // page 1 without a filter.
                resetState();

                searchQuery = "";

                loadContacts();

                d.dismiss();
            } else {
                ToastHelper.make(appContext, "Nomor HP sudah ada di daftar favorit.", Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
            }
        } else {
            ToastHelper.make(appContext, "Nama dan Nomor HP harus diisi.", Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        }
    }

    private void onClearClicked(TextInputEditText name, TextInputEditText phone, View view) {
        listener.onPhoneIconClicked(name, phone);
    }

    private void onDeleteOrAddClick(TextView selectedCount, View v) {
        // The button's tag, set by showAddButton or showDeleteButton, decides between confirming a
        // delete and opening the add sheet.
        if (fab.getTag().equals("delete")) {
            new AlertBuilder(activity).setTitle(R.string.delete_contact).setMessage(activity.getString(R.string.delete_contacts_confirm).replace("{NUM}", String.valueOf(selectedIds.size()))).setNegativeButton(R.string.cancel, (dialog, which) -> ignoreClick(dialog, which)).setPositiveButton(R.string.delete, (dialog, which) -> deleteSelected(selectedCount, dialog, which)).show();
        } else {
            showAddDialog();
        }
    }

    /**
     * The keyboard's Done key starts a search only in backup mode; in local mode the text watcher
     * filters as the user types.
     */
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE && useBackup) {
            searchButton.performClick();

            return true;
        }

        return false;
    }

    /**
     * An empty query is ignored here; clearing the field is handled by the text watcher, which
     * reloads the full list.
     */
    private void onSearch(View v) {
        String query = searchInput.getText().toString();

        if (!query.isEmpty()) {
            resetState();

            this.searchQuery = query;

            loadContacts();
        }
    }

    private void ignoreClick(DialogInterface d, int i) {
    }

    /**
     * Runs after the main sheet is shown, so rootView has its height and the contacts load into
     * views that already exist.
     */
    private void onContactsDialogShow(TextView selectedCount, DialogInterface d) {
        FrameLayout bs = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);

        if (bs != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bs);

            behavior.setPeekHeight(rootView.getHeight());
        }

        loadContacts();

        fab.setVisibility(View.VISIBLE);
        fab.setColorFilter(Color.WHITE);
        fab.setOnClickListener(v -> onDeleteOrAddClick(selectedCount, v));
    }

    /**
     * A long press starts selection mode with this row as the only one selected; once in selection
     * mode, taps toggle rows instead.
     */
    private void onItemLongPressed(TextView selectedCount, int position, ContactItem item) {
        if (!adapter.isSelectionMode()) {
            selectedIds.clear();
            selectedIds.add(position);

            item.setSelected(true);

            adapter.updateItem(position, item);
            adapter.setSelectionMode(true);

            searchLayout.setVisibility(View.GONE);

            selectedCount.setText(activity.getString(R.string._count_selected_contact).replace("{NUM}", String.valueOf(selectedIds.size())));
            selectedCount.setVisibility(View.VISIBLE);

            showDeleteButton();
        }
    }

    /**
     * Deletes every selected row from the table and the list, then logs each deleted item for the
     * next server request.
     */
    private void deleteSelected(TextView selectedCount, DialogInterface d, int which) {
        // Positions are removed from highest to lowest, so earlier removals don't shift the ones
        // still to go. For example, with [1, 4], 4 is removed and then 1; the other order would
        // move item 4 to 3.
        Collections.sort(selectedIds, Collections.reverseOrder());

        JSONArray deletedLog;

        try {
            // The existing log is read first and the new entries are added to it, so deletions not
            // yet sent are kept; a stored value that can't be parsed starts a new log.
            deletedLog = new JSONArray(prefs.getPrefs().getString("favorite_contacts_deleted", "[]"));
        } catch (JSONException e) {
            deletedLog = new JSONArray();
        }

        for (Object id : selectedIds) {
            ContactItem item = adapter.getItem((int) id);

            if (item != null) {
                // The list row is removed and logged only if the table actually lost a row, so the
                // list and the log follow the table.
                if (database.delete("favorite_contacts", "id=" + Integer.parseInt(item.getId()), null) > 0) {
                    adapter.removeItem((int) id);

                    deletedLog.put(item.toJson());
                }
            }
        }

        prefs.getPrefs().edit().putString("favorite_contacts_deleted", deletedLog.toString()).apply();

        selectedIds.clear();

        adapter.setSelectionMode(false);

        searchInput.setText("");
        searchLayout.setVisibility(View.VISIBLE);

        selectedCount.setVisibility(View.GONE);

        showAddButton();

        // In backup mode an empty page may still have more pages on the server, so the empty state
        // is shown only in local mode.
        if (adapter.getItemCount() == 0 && !useBackup) {
            showEmptyState();
        }
    }

    /**
     * Back leaves selection mode, clearing every selection flag and the filter, and keeps the
     * sheet open; outside selection mode it closes the sheet.
     */
    private void onNavigationClick(TextView selectedCount, View view) {
        if (adapter.isSelectionMode()) {
            for (Integer id : (ArrayList<Integer>) selectedIds) {
                ContactItem item = adapter.getItem(id);

                if (item != null) {
                    item.setSelected(false);

                    adapter.updateItem(id, item);
                }
            }

            adapter.setSelectionMode(false);
            adapter.getFilter().filter("");

            searchLayout.setVisibility(View.VISIBLE);

            selectedCount.setVisibility(View.GONE);

            showAddButton();
        } else {
            super.dismiss();
        }
    }

    private void onItemSelected(TextView selectedCount, int position, ContactItem item) {
        if (adapter.isSelectionMode()) {
            if (item.isSelected()) {
                // removeAll with an Integer list removes by value; remove(int) would remove by
                // index instead.
                selectedIds.removeAll(Collections.singletonList(position));
            } else {
                selectedIds.add(position);
            }

            item.setSelected(!item.isSelected());

            adapter.updateItem(position, item);

            // Deselecting the last row leaves selection mode, bringing back the search bar and the
            // add button.
            if (selectedIds.size() == 0) {
                adapter.setSelectionMode(false);
                adapter.getFilter().filter("");

                searchLayout.setVisibility(View.VISIBLE);

                selectedCount.setVisibility(View.GONE);

                showAddButton();
            }

            selectedCount.setText(activity.getString(R.string._count_selected_contact).replace("{NUM}", String.valueOf(selectedIds.size())));
        } else {
            // Outside selection mode a tap hands the contact to the listener, if one is set, and
            // closes the sheet.
            if (listener != null) {
                listener.onContactPicked(position, item);
            }

            super.dismiss();
        }
    }

    private void dismissDialog(@NonNull DialogInterface d, View view) {
        d.dismiss();
    }

    /**
     * The row leaves the list at once; the table row is deleted and logged only when the snackbar
     * closes without an undo.
     */
    private void removeContactAt(int position) {
        ContactItem item = adapter.getItem(position);

        if (getWindow() != null && item != null) {
            adapter.removeItem(position);

            Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.contact_deleted, Snackbar.LENGTH_LONG);

            snackbar.setAction(R.string.cancel, view -> undoDelete(position, item, view));
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onShown(Snackbar transientBottomBar) {
                    super.onShown(transientBottomBar);

                    // pendingDelete is set only once the snackbar is shown, and the undo action
                    // clears it before the dismiss callback runs.
                    pendingDelete = item;
                }

                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);

                    if (pendingDelete != null) {
                        // The delete uses the item's id, which after the server merge is the local
                        // row id.
                        if (database.delete("favorite_contacts", "id=?", new String[]{pendingDelete.getId()}) > 0) {
                            JSONArray deletedLog;

                            try {
                                deletedLog = new JSONArray(prefs.getPrefs().getString("favorite_contacts_deleted", "[]"));
                            } catch (JSONException e) {
                                deletedLog = new JSONArray();
                            }

                            deletedLog.put(pendingDelete.toJson());

                            prefs.getPrefs().edit().putString("favorite_contacts_deleted", deletedLog.toString()).apply();

                            // The empty state depends on the whole table being empty, not on the
                            // list, which in backup mode may hold only one page.
                            if (DatabaseUtils.queryNumEntries(database, "favorite_contacts") == 0) {
                                showEmptyState();
                            }
                        }
                    }
                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.setAnchorView(fab);
            snackbar.show();
        }
    }

    /**
     * Puts the paging back to page 1, empties the adapter and shows the spinner; callers set
     * searchQuery and call loadContacts after it.
     */
    private void resetState() {
        page = 1;
        loading = false;
        totalPages = 0;

        lastId = 0;

        adapter.resetAdapter();

        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.icon).setVisibility(View.GONE);
        rootView.findViewById(R.id.empty).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the progress area: the spinner is hidden and the empty icon and text are shown.
     */
    private void showEmptyState() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    public interface ContactPickListener {
        void onContactPicked(int position, ContactItem item);

        void onPhoneIconClicked(TextInputEditText name, TextInputEditText phone);
    }

    /**
     * Returns this so it can be chained with show().
     */
    public FavoriteContactDialog setListener(ContactPickListener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * Each call rebuilds the view, the adapter and the listeners, and resets paging before the
     * sheet appears.
     */
    @Override
    public void show() {
        // Move contacts kept in preferences into the database
        if (this.prefs.getPrefs().contains("favorite_contact_list")) {
            String data = this.prefs.getPrefs().getString("favorite_contact_list", null);

            if (data != null) {
                try {
                    JSONArray arrayData = new JSONArray(data);

                    for (int i = 0; i < arrayData.length(); i++) {
                        JSONObject obj = arrayData.getJSONObject(i);

                        ContentValues values = new ContentValues();
                        // Moved contacts get uid 0 and backup 0, so the next backup-mode load
                        // uploads them.
                        values.put("uid", 0);
                        values.put("name", obj.getString("name"));
                        values.put("number", obj.getString("phone"));
                        values.put("photo_uri", obj.has("photo") ? obj.getString("photo") : "");
                        values.put("date_added", System.currentTimeMillis() / 1000);
                        values.put("backup", 0);

                        database.insert("favorite_contacts", null, values);
                    }
                } catch (JSONException e) {
                    // A list that can't be parsed is dropped; rows inserted before the error stay
                    // in the table.
                    this.prefs.getPrefs().edit().remove("favorite_contact_list").apply();
                }
            }

            // Removing the key makes the move happen only once, even when the stored value was
            // null.
            this.prefs.getPrefs().edit().remove("favorite_contact_list").apply();
        }

        this.page = 1;
        this.loading = false;
        this.totalPages = 0;

        rootView = View.inflate(activity, R.layout.contact_list_dialog, null);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);

        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(activity.getResources().getColor(R.color.black));
        }

        searchLayout = rootView.findViewById(R.id.searchLayout);

        searchInput = rootView.findViewById(R.id.search);

        searchButton = rootView.findViewById(R.id.button);

        TextView selectedCount = rootView.findViewById(R.id.count);

        fab = rootView.findViewById(R.id.fab);

        adapter = new ContactAdapter();

        rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

        toolbar.setNavigationOnClickListener(view -> onNavigationClick(selectedCount, view));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while it runs, so no text change made during the
                // handling can trigger it again.
                searchInput.removeTextChangedListener(this);

                if (useBackup) {
                    // In backup mode typing only shows the search button; the request waits for a
                    // tap or the Done key.
                    if (s.length() >= 1) {
                        searchButton.setVisibility(View.VISIBLE);
                    } else {
                        searchButton.setVisibility(View.GONE);

                        // Clearing the field in backup mode reloads page 1 without a filter.
                        resetState();

                        searchQuery = "";

                        loadContacts();
                    }
                } else {
                    // In local mode every row is already loaded, so the adapter filters as the
                    // user types.
                    adapter.getFilter().filter(s.toString());
                }

                searchInput.addTextChangedListener(this);
            }
        });
        searchInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onSearchAction(textView, actionId, keyEvent));
        searchButton.setVisibility(View.GONE);
        searchButton.setOnClickListener(this::onSearch);
        adapter.setOnItemSelectListener((pos, item) -> onItemSelected(selectedCount, pos, item));
        adapter.setOnItemLongPressListener((pos, item) -> onItemLongPressed(selectedCount, pos, item));

        recyclerView = rootView.findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        setupSwipeToDelete();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // load the next page once the loading footer comes into view
                if (page < totalPages && !loading) {
                    // The null footer coming into view means the user reached the end of the
                    // loaded rows.
                    if (adapter.getItem(layoutManager.findLastVisibleItemPosition()) == null) {
                        loading = true;
                        page++;

                        loadContacts();
                    }
                }
            }
        });

        // The content view must be set before super.show(), because the show listener reads its
        // height and loads into it.
        super.setContentView(rootView);
        super.setCancelable(true);
        super.setOnShowListener(dialog -> onContactsDialogShow(selectedCount, dialog));
        super.show();
    }
}
