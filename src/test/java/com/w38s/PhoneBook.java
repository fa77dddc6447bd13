package com.w38s;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone book of a test: a contacts provider with one phone row per contact, registered under
 * the contacts authority. It answers the contacts list, the phones of one contact and one phone row.
 */
public class PhoneBook extends ContentProvider {
    /**
     * Each row follows the cursor's columns: phone id, contact id, name, number, photo uri,
     * has-phone flag.
     */
    private final List<Object[]> rows = new ArrayList<>();

    public static PhoneBook install() {
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one number; its phone row id is returned (the picker's result uri ends in it). */
    public long add(String name, String number) {
        // Ids start at 1 in insertion order; with one phone per contact, the phone id and the
        // contact id are equal.
        long id = rows.size() + 1;
        rows.add(new Object[]{id, id, name, number, null, 1});
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean phones = uri.getPath().startsWith("/data/phones");
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                Phone.NUMBER, Phone.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
        for (Object[] row : rows) {
            // A selection starting with the contact id column matches row[1], any other selection
            // matches row[0]. Only args[0] is compared, and a null selection returns every row.
            String key = selection == null ? null : String.valueOf(row[selection.startsWith(Phone.CONTACT_ID) ? 1 : 0]);
            if (key == null || key.equals(args[0])) {
                // Contact rows use the contact id as _ID and carry no number; only paths under
                // /data/phones return the number.
                cursor.addRow(phones ? row : new Object[]{row[1], row[1], row[2], null, row[4], row[5]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
