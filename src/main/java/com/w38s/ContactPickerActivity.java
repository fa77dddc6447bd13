/*
 * Lets a subclass screen fill a phone field from the device contacts, either through the system
 * phone picker or through a searchable in-app bottom sheet; the "custom_contact_list" config value
 * picks which one. Callers register a ContactPickListener through setContactListener, which stores
 * it and runs the permission flow. In that flow the saved "request_contact" preference decides
 * between showing the rationale, showing the rejected notice, or requesting READ_CONTACTS. Once
 * access is allowed, launchContactPicker opens one of the two pickers, and either path reports to
 * the stored pickListener. The in-app list is cached as JSON under "contact_list" in preferences
 * and reloaded into the shared contacts list. onCreate must run first because it creates that list
 * and registers both launchers.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;
import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ContactAdapter;
import app.checkout.AlertBuilder;
import app.checkout.FavoriteContactDialog;
import app.config.AppDataStore;
import app.config.ContactItem;

import util.ToastHelper;

/**
 * Abstract, so only a concrete screen extending it is shown. Every piece of state below belongs to
 * one activity instance.
 */
public abstract class ContactPickerActivity extends BaseActivity {
    /**
     * Registered in onCreate. It starts the system phone picker, and its result goes to
     * handleContactResult.
     */
    private ActivityResultLauncher<Intent> pickContactLauncher;
    /**
     * Registered in onCreate. It asks for READ_CONTACTS, and the answer goes to
     * handlePermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Non-null from onCreate on. It is filled from preferences by loadSavedContacts, or replaced
     * whole by a fresh phone-book load in showLoadedContacts.
     */
    protected ArrayList<ContactItem> contacts;
    /**
     * Only one listener is held. Each setContactListener call replaces it, so the latest request
     * gets the next result from either picker.
     */
    ContactPickListener pickListener;
    /**
     * Kept so that a tap in the list can close the sheet. It is null until the list sheet is first
     * shown.
     */
    private BottomSheetDialog sheetDialog;

    /**
     * Builds a new adapter over the given list on every call. It also hooks the search field so
     * that each edit re-runs the adapter's filter with the field's full text.
     */
    private void setupContactSearch(EditText search, RecyclerView recyclerView, ArrayList<ContactItem> contacts){
        ContactAdapter adapter = new ContactAdapter(contacts, this::onContactPicked);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached around the filter call and attached again after it, so a
                // text change made during filtering cannot re-enter this callback.
                search.removeTextChangedListener(this);
                adapter.getFilter().filter(s.toString());
                search.addTextChangedListener(this);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * If loadSavedContacts leaves entries in the cache, the list and search are wired at once.
     * Otherwise a progress row shows and the phone book is read in the background, and
     * showLoadedContacts wires the views when it finishes.
     */
    private void showContactListDialog() {
        View v = View.inflate(context, R.layout.contact_list_dialog, null);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
        }
        EditText search = v.findViewById(R.id.search);
        LinearLayout progressLayout = v.findViewById(R.id.progressLayout);
        // The field stays disabled until a list is attached. Both branches below enable it right
        // before setupContactSearch.
        search.setEnabled(false);
        RecyclerView recycler = v.findViewById(R.id.recyclerView);
        // Fills the cache from saved JSON when it is empty. On API 23+ without READ_CONTACTS it
        // instead clears the cache and the stored copy, which sends this method down the loading
        // branch.
        loadSavedContacts();
        if (contacts == null || contacts.isEmpty()){
            // load contacts from phone book
            progressLayout.setVisibility(View.VISIBLE);
            // The callback is reached from onPostExecute on the main thread, which is why it may
            // touch the progress row, search field and list.
            new ContactLoadTask(context, contacts -> ContactPickerActivity.this.showLoadedContacts(progressLayout, search, recycler, contacts)).execute();
        }else {
            search.setEnabled(true);
            setupContactSearch(search, recycler, contacts);
        }

        sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(v);
        sheetDialog.setCancelable(true);
        // Peek height and the back arrow are set in the show callback, because the sheet's
        // container view and the content height are read there.
        sheetDialog.setOnShowListener(dialog -> setupBottomSheet(v, toolbar, dialog));
        sheetDialog.show();
    }

    /**
     * Static, so it holds only the given context and callback. It reads the phone book off the
     * main thread and delivers a list sorted by name.
     */
    private static class ContactLoadTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context context;
        private final ContactsCallback callback;

        public ContactLoadTask(Context context, ContactsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            ArrayList<ContactItem> contacts = new ArrayList<>();
            ContentResolver cr = context.getContentResolver();
            // Queries every contact row, with all columns and no filter.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // A null or empty cursor skips the loop, so an empty list is returned.
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur != null && cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    String photo = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_URI));
                    // A second query for the contact's number rows runs only for contacts flagged
                    // as having a phone number.
                    if (cur.getInt(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {

                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // Numbers are compared after normalizing and only within one contact. For
                        // example, "+62 812-3456-7890" and "0812 3456 7890" both become
                        // "081234567890" and give one item. The same number saved under two
                        // contacts still gives two items.
                        List<String> phones = new ArrayList<>();
                        while (pCur != null && pCur.moveToNext()) {
                            String phone = normalizePhoneNumber(pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            if (!phones.contains(phone) ){
                                phones.add(phone);
                                // Each distinct number becomes its own item. The normalized phone
                                // serves as its id, and the item shares the contact's name and
                                // photo.
                                contacts.add(new ContactItem().setId(phone).setName(name).setPhone(phone).setPhoto(photo));
                            }
                        }
                        if (pCur != null) {
                            pCur.close();
                        }
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            super.onPostExecute(contacts);
            // Plain String.compareTo on the names, so the order is case-sensitive, with upper-case
            // letters before lower-case.
            Collections.sort(contacts,(item1, item2) -> item1.getName().compareTo(item2.getName()));
            callback.onContactsLoaded(contacts);
        }

        public interface ContactsCallback{
            void onContactsLoaded(ArrayList<ContactItem> contacts);
        }
    }

    /**
     * A missing config value counts as false, which opens the system picker. True opens the in-app
     * sheet.
     */
    private void launchContactPicker(){
        boolean custom = (boolean) dataStore.getConfigValue("custom_contact_list", false);
        if (custom){
            showContactListDialog();
        }else{
            hideKeyboard();
            // Picking from phone rows makes the returned URI point to a single number row, which
            // handleContactResult looks up by its _ID.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            pickContactLauncher.launch(intent);
        }
    }

    /**
     * Fills the cache only when it is empty and a stored copy exists. A cache that already has
     * entries is left alone. A parse failure drops both the cache and the stored copy.
     */
    private void loadSavedContacts() {
        // Below API 23 the permission is granted at install, so the else branch loads without a
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // without the permission the cached list is dropped
                contacts.clear();
                dataStore.getPrefs().edit().remove("contact_list").apply();
                return;
            }
            String serialized = dataStore.getPrefs().getString("contact_list",null);
            if (serialized == null) return;
            // Existing entries take precedence, so repeated calls from onCreate, onRestart and
            // onResume do not append duplicates.
            if (contacts != null && !contacts.isEmpty()) return;
            try {
                JSONArray array = new JSONArray(serialized);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Each entry must have name, phone and photo keys, because getString throws on
                    // a missing key and the catch then drops the whole cache. saveContacts writes
                    // "" for a missing photo to keep that key present. The id is rebuilt from the
                    // phone.
                    contacts.add(new ContactItem().setId(object.getString("phone")).setName(object.getString("name")).setPhone(object.getString("phone")).setPhoto(object.getString("photo")));
                }
            } catch (JSONException e) {
                // Entries added before the failing one are cleared as well, so no partial list
                // remains.
                contacts.clear();
                dataStore.getPrefs().edit().remove("contact_list").apply();
            }
        }else{
            String serialized = dataStore.getPrefs().getString("contact_list",null);
            if (serialized == null) return;
            if (contacts != null && !contacts.isEmpty()) return;
            try {
                JSONArray array = new JSONArray(serialized);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    contacts.add(new ContactItem().setId(object.getString("phone")).setName(object.getString("name")).setPhone(object.getString("phone")).setPhoto(object.getString("photo")));
                }
            } catch (JSONException e) {
                contacts.clear();
                dataStore.getPrefs().edit().remove("contact_list").apply();
            }
        }
    }

    /**
     * Handles a tap in the in-app list. Only the phone is passed on, with null name and photo, and
     * then the sheet closes.
     */
    private void onContactPicked(int position, ContactItem item) {
        if (pickListener != null) {
            pickListener.onContactSelected(item.getPhone(), null, null);
        }
        if (sheetDialog != null) sheetDialog.dismiss();
    }

    /**
     * Saves the freshly loaded list, makes it the activity's cache, and attaches it to the search
     * and list views. If saving fails, the error is only logged and the list still shows.
     */
    private void showLoadedContacts(LinearLayout progressLayout, EditText search, RecyclerView recyclerView, ArrayList<ContactItem> contacts){
        progressLayout.setVisibility(View.GONE);
        try {
            saveContacts(contacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cache object is replaced, not filled. The adapter and later loadSavedContacts calls
        // therefore see this loaded list.
        ContactPickerActivity.this.contacts = contacts;
        search.setEnabled(true);
        setupContactSearch(search, recyclerView, ContactPickerActivity.this.contacts);
    }

    private static void dismissDialog(DialogInterface dialog, View v) {
        dialog.dismiss();
    }

    /**
     * When the bottom-sheet container is found, its collapsed height is set to the content's
     * height, so the whole content is visible on open. The toolbar's back arrow closes the dialog.
     */
    private static void setupBottomSheet(View v, Toolbar toolbar, DialogInterface dialog) {
        FrameLayout layout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (layout != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(layout);
            behavior.setPeekHeight(v.getHeight());
        }
        toolbar.setNavigationOnClickListener(button -> dismissDialog(dialog, button));
    }

    /**
     * Only the phone is written into the field. Name and photo are dropped.
     */
    private void applyPhoneSelection(EditText view, String phone, String name, String photo) {
        setTextAndCursor(view, phone);
    }

    /**
     * Registers a listener that writes the chosen number into the field, which also starts the
     * permission flow, and then closes the option dialog.
     */
    private void onPhoneOptionClicked(EditText view, AlertDialog dialog, View v) {
        setContactListener((phone, name, photo) ->
                applyPhoneSelection(view, phone, name, photo));
        dialog.dismiss();
    }

    /**
     * Closes the option dialog first, then opens the favorites list set up to fill the same field.
     */
    private void onFavoriteOptionClicked(AlertDialog dialog, EditText view, View v) {
        dialog.dismiss();
        FavoriteContactDialog contactDialog = new FavoriteContactDialog(this);
        contactDialog.setListener(new ContactPickFieldListener(this, view));
        contactDialog.show();
    }

    /**
     * Called from the show listener, once the dialog displays the inflated view.
     */
    private void bindOptionButtons(View v, EditText view, AlertDialog dialog, DialogInterface dlg) {
        v.findViewById(R.id.button).setOnClickListener(btn ->
                onPhoneOptionClicked(view, dialog, btn));
        v.findViewById(R.id.favorite).setOnClickListener(btn ->
                onFavoriteOptionClicked(dialog, view, btn));
    }

    /**
     * With no anchor, shows a dialog with phone-book and favorites buttons. With an anchor, shows
     * a popup menu beside it that offers the same two choices. Both choices end by writing a phone
     * number into view.
     */
    void showContactOptions(View anchorView, EditText view){
        if (anchorView == null){
            View v = View.inflate(context, R.layout.get_contact_option_dialog, null);
            AlertBuilder alertBuilder = new AlertBuilder(context);
            alertBuilder.setCancelable(true);
            alertBuilder.setView(v);
            AlertDialog dialog = alertBuilder.create();
            dialog.setOnShowListener(dlg -> bindOptionButtons(v, view, dialog, dlg));
            dialog.show();
        }else{
            PopupMenu popupMenu = new PopupMenu(context, anchorView);
            popupMenu.setForceShowIcon(true);
            Menu menu = popupMenu.getMenu();

            MenuItem phoneBook = menu.add(R.string.phone_book);
            phoneBook.setIcon(R.drawable.baseline_contacts_primary_24);
            phoneBook.setOnMenuItemClickListener(item -> onPhoneBookMenuClicked(view, item));
            MenuItem favorites = menu.add(R.string.favorite_contacts);
            favorites.setIcon(R.drawable.baseline_favorite_primary_24);
            favorites.setOnMenuItemClickListener(item -> onFavoriteMenuClicked(view, item));
            popupMenu.show();
        }
    }
    /**
     * Opens the unanchored option dialog for view. The number arrives through the listener that
     * the chosen option registers.
     */
    public void showContactPicker(EditText view, ContactPickListener pickListener) {
        showContactOptions(null, view);
    }

    /**
     * Each call replaces the listener and restarts the permission check, which can end in a picker
     * opening.
     */
    public void setContactListener(ContactPickListener pickListener) {
        this.pickListener = pickListener;
        checkContactPermission();
    }

    public String formatPhoneNumber(String phone){
        return normalizePhoneNumber(phone);
    }

    /**
     * The cursor moves to the end only when the field has focus, and text.length() is read only in
     * that case.
     */
    public void setTextAndCursor(EditText editText, String text) {
        editText.setText(text);
        if (editText.isFocused()) {
            editText.setSelection(text.length());
        }
    }

    private void applyPhoneBookSelection(EditText view, String phone, String name, String photo) {
        setTextAndCursor(view, phone);
    }

    /**
     * Returns true to mark the menu click as handled.
     */
    private boolean onPhoneBookMenuClicked(EditText view, MenuItem item) {
        setContactListener((phone, name, photo) -> {
            applyPhoneBookSelection(view, phone, name, photo);
        });
        return true;
    }

    /**
     * Uses FavoritePickFieldListener, where the dialog path uses ContactPickFieldListener. Both
     * fill view with the picked phone the same way.
     */
    private boolean onFavoriteMenuClicked(EditText view, MenuItem item) {
        FavoriteContactDialog contactDialog = new FavoriteContactDialog(this);
        contactDialog.setListener(new FavoritePickFieldListener(this, view));
        contactDialog.show();
        return true;
    }

    /**
     * Ignores cancelled results and results with no listener or no data. The first matching phone
     * row is passed on with its number normalized, together with its name and photo.
     */
    private void handleContactResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK &&
                pickListener != null &&
                result.getData() != null) {
            Uri contactUri = result.getData().getData();
            if (contactUri == null) return;
            // The last path segment serves as the phone row's _ID. For example, a URI ending in
            // "/42" queries _ID = "42".
            String contactId = contactUri.getLastPathSegment();
            Cursor cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.Contacts.PHOTO_URI},
                    ContactsContract.CommonDataKinds.Phone._ID + "=?",
                    new String[]{contactId},
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    pickListener.onContactSelected(
                            formatPhoneNumber(
                                    cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))),
                            cursor.getString(
                                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                            , cursor.getString(
                                    cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    }

    /**
     * A denial stores request_contact = false, so later checkContactPermission calls show the
     * rejected notice instead of asking the system again.
     */
    private void handlePermissionResult(Boolean isGranted) {
        if (isGranted) {
            launchContactPicker();
        } else {
            AppDataStore.getInstance(context).getPrefs().edit().putBoolean("request_contact", false).apply();
            ToastHelper.make(context,
                    getString(R.string.request_contact_message_rejected),
                    Toast.LENGTH_SHORT,
                    ToastHelper.DEFAULT).show();
        }
    }

    /**
     * Falls back to "privacy-policy" when no privacy_url is configured. The preference is not
     * changed, so the rationale appears again next time.
     */
    private void openPrivacyPolicy(DialogInterface dialog, int which) {
        AppDataStore.getInstance(context).handleUrl(dataStore.getConfigValue("privacy_url", "privacy-policy").toString());
    }

    /**
     * Stores consent before re-running checkContactPermission, which then takes the request
     * branch.
     */
    private void grantContactPermission(DialogInterface dialog, int which) {
        AppDataStore.getInstance(context).getPrefs().edit().putBoolean("request_contact", true).apply();
        checkContactPermission();
    }

    /**
     * Stores the refusal. Later requests show the rejected notice instead of this rationale.
     */
    private void declineContactPermission(DialogInterface dialog, int which) {
        AppDataStore.getInstance(context).getPrefs().edit().putBoolean("request_contact", false).apply();
    }

    private static void onDismissClicked(DialogInterface dlg, int which) {
        // do nothing
    }

    /**
     * Shows the rationale again. Accepting it sets request_contact back to true.
     */
    private void retryPermissionRequest(DialogInterface dlg, int which) {
        showPermissionRationale();
    }

    /**
     * Uses the configured "contact" message when present and the built-in string otherwise. A JSON
     * error also falls back to the built-in string.
     */
    private void showPermissionRationale() {
        JSONObject requestMessage = (JSONObject) dataStore.getConfigValue("permission_request_message", new JSONObject());
        String message = getString(R.string.request_contact_message);
        try {
            if (requestMessage.has("contact"))
                message = requestMessage.getString("contact");
        } catch (JSONException e) {
            message = getString(R.string.request_contact_message);
        }
        // Not cancelable, so the rationale can only close through one of its three buttons.
        new AlertBuilder(context)
                .setCancelable(false)
                .setTitle(R.string.request_permission)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, this::declineContactPermission)
                .setNeutralButton(R.string.privacy_policy, this::openPrivacyPolicy)
                .setPositiveButton(R.string.next, this::grantContactPermission)
                .show();
    }

    private void showPermissionRejected() {
        new AlertBuilder(context)
                .setTitle(R.string.permission_rejected)
                .setMessage(R.string.request_contact_message_rejected)
                .setNeutralButton(R.string.close, ContactPickerActivity::onDismissClicked)
                .setPositiveButton(R.string.request_permission, this::retryPermissionRequest)
                .show();
    }

    /**
     * Chooses by the request_contact preference. If it is absent, the rationale shows. If it is
     * false, the rejected notice shows. If it is true, the code requests READ_CONTACTS when it is
     * still missing on API 23+, or otherwise opens the picker directly.
     */
    private void checkContactPermission() {
        hideKeyboard();
        if (AppDataStore.getInstance(context).getPrefs().contains("request_contact")) {
            if (!AppDataStore.getInstance(context).getPrefs().getBoolean("request_contact", false)) {
                showPermissionRejected();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // Stops here. handlePermissionResult continues once the user answers.
                        permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
                        return;
                    }
                }
                launchContactPicker();
            }
        } else {
            showPermissionRationale();
        }
    }

    /**
     * The system picker delivers phone, name and photo. The in-app list passes null for name and
     * photo.
     */
    public interface ContactPickListener {
        void onContactSelected(String phoneNumber, String name, String photoUrl);
    }

    /**
     * Empty input is returned unchanged.
     */
    public static String normalizePhoneNumber(String phone) {
        String mobile = phone;
        if (!mobile.isEmpty()) {
            // Keeps only digits and dots. For example, "+62 812-3456-7890" becomes
            // "6281234567890".
            mobile = mobile.replaceAll("[^\\d.]", "");
            // Only 10 to 14 characters are rewritten. "6281234567890" has 13, so its "628" prefix
            // becomes "08", giving "081234567890". A shorter string such as "628123" is left as it
            // is.
            if (mobile.length() >= 10 && mobile.length() <= 14) {
                if (mobile.startsWith("628")) {
                    mobile = "08" + mobile.substring(3);
                }
            }
        }
        return mobile;
    }

    /**
     * Overwrites the stored copy with name, phone and photo for each item, writing a null photo as
     * "". The id is not stored, because loadSavedContacts rebuilds it from the phone.
     */
    private void saveContacts(ArrayList<ContactItem> contacts) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            array.put(new JSONObject()
                    .put("name", contacts.get(i).getName())
                    .put("phone", contacts.get(i).getPhone())
                    .put("photo", contacts.get(i).getPhoto()!=null?contacts.get(i).getPhoto():""));
        }
        dataStore.getPrefs().edit().putString("contact_list", array.toString()).apply();
    }

    /**
     * The list must exist and both launchers must be registered here, since
     * registerForActivityResult has to be called before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = new ArrayList<>();
        this.pickContactLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleContactResult);

        this.permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::handlePermissionResult);
        loadSavedContacts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadSavedContacts();
    }

    /**
     * Also clears the cache if READ_CONTACTS was revoked while the screen was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSavedContacts();
    }
}
