package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.ContactAdapter;
import app.config.AppDataStore;
import app.config.FreshStore;
import app.config.TestBackend;

/** The contact picker's jobs, through PhoneFieldActivity (a test-only subclass with one phone field). */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {
    private AppDataStore store;
    private PhoneBook phoneBook;
    private PhoneFieldActivity activity;

    @Before
    public void setUp() {
        store = FreshStore.get();
        phoneBook = PhoneBook.install();
        activity = Robolectric.setupActivity(PhoneFieldActivity.class);
    }

    private static void idle() {
        // Runs every task queued on the main looper. Dialogs and result callbacks posted by the
        // activity only happen after this, so each step below is followed by it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The user opens the options on the field and chooses the phone book. */
    private void choosePhoneBook() {
        activity.showContactPicker(activity.field, null);
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.button).performClick();
        idle();
    }

    /** Answers the system permission prompt. */
    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        if (grant) {
            // The grant is set on the application as well as passed in grantResults, so any later
            // permission check agrees with the answer given here.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    private boolean pickerStarted() {
        boolean started = false;
        // Drains the whole queue of started-for-result intents, so an ACTION_PICK started earlier
        // still counts and later calls start from an empty queue.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started |= Intent.ACTION_PICK.equals(next.intent.getAction());
        }
        return started;
    }

    @Test
    public void pickFromThePhoneBookFillsTheFieldWithTheFormattedNumber() {
        phoneBook.add("Ani", "0813 1111 2222");
        long budi = phoneBook.add("Budi", "+62 812-3456-789");

        choosePhoneBook();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE); // rationale: next
        answerPermission(true);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // The result is the Phone row URI for the id that add returned, so the number is read from
        // that row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, budi)));
        idle();

        // "+62 812-3456-789" becomes "08123456789": the separators are dropped and the leading 62
        // becomes 0.
        assertEquals("08123456789", activity.field.getText().toString());
        assertTrue(store.getPrefs().getBoolean("request_contact", false));
    }

    @Test
    public void permissionFlowFollowsTheThreeStates() {
        choosePhoneBook(); // never asked: the rationale
        AlertDialog rationale = latestAlert();
        assertEquals(activity.getString(R.string.request_contact_message), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        press(rationale, AlertDialog.BUTTON_NEGATIVE);
        // The default is true here, so false proves that declining wrote the key rather than
        // leaving it unset.
        assertFalse(store.getPrefs().getBoolean("request_contact", true));

        choosePhoneBook(); // refused before: the rejected dialog, which can ask again
        AlertDialog rejected = latestAlert();
        assertEquals(activity.getString(R.string.permission_rejected), ((TextView) rejected.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(rejected, AlertDialog.BUTTON_POSITIVE);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE); // the rationale again: next
        answerPermission(false);
        assertFalse(store.getPrefs().getBoolean("request_contact", true));
        assertEquals(activity.getString(R.string.request_contact_message_rejected), LoginActivityTest.toast());
        assertFalse(pickerStarted());

        // Third state: with the flag true and the permission held, both dialogs are skipped.
        store.getPrefs().edit().putBoolean("request_contact", true).apply(); // allowed and granted: straight to the picker
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        choosePhoneBook();
        assertTrue(pickerStarted());
    }

    @Test
    public void customListScansThePhoneBookCachesItAndSearches() throws Exception {
        phoneBook.add("Rina", "0812 1111 2222");
        phoneBook.add("Adi", "+62 813 3333 4444");
        store.saveConfig(new JSONObject().put("config", new JSONObject().put("results", new JSONObject().put("custom_contact_list", true))));
        store.getPrefs().edit().putBoolean("request_contact", true).apply();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        choosePhoneBook();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        // The scan finishes off the main thread, so this polls until both contacts are in the
        // adapter.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        // Adi is first although it was added second.
        assertEquals("Adi", adapter.getItem(0).getName()); // sorted by name
        assertEquals("081333334444", adapter.getItem(0).getPhone());
        assertEquals(2, new JSONArray(store.getPrefs().getString("contact_list", "[]")).length());

        ((EditText) sheet.findViewById(R.id.search)).setText("rin");
        // Filtering is asynchronous. The idle afterwards lays out the remaining row so its view
        // holder exists for the click.
        TestBackend.waitFor(() -> adapter.getItemCount() == 1);
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("081211112222", activity.field.getText().toString());
        assertFalse(sheet.isShowing());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // A new activity created without the grant removes the cached list.
        Robolectric.buildActivity(PhoneFieldActivity.class).setup(); // the cache goes once the grant is gone
        assertFalse(store.getPrefs().contains("contact_list"));
    }

    @Test
    public void numbersAreNormalizedAndTheCaretGoesToTheEnd() {
        assertEquals("08123456789", ContactPickerActivity.normalizePhoneNumber("+62 812-3456-789"));
        assertEquals("081234567890", activity.formatPhoneNumber("0812-3456-7890"));
        // With too few digits after 62, the prefix is left alone.
        assertEquals("628123", ContactPickerActivity.normalizePhoneNumber("+62 8123")); // too short for the prefix rule
        assertEquals("628123456789012", ContactPickerActivity.normalizePhoneNumber("628123456789012")); // too long
        // A dot is not stripped, so the string comes back unchanged.
        assertEquals("0812.345", ContactPickerActivity.normalizePhoneNumber("0812.345"));
        assertEquals("", ContactPickerActivity.normalizePhoneNumber(""));

        activity.field.requestFocus();
        activity.setTextAndCursor(activity.field, "08123");
        // 5 is the length of "08123", so the caret sits at the end.
        assertEquals(5, activity.field.getSelectionStart());
    }
}
