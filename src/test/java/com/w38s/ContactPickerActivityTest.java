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

import androidx.appcompat.app.AlertDialog;

import com.pasarkuota.apk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppDataStore;
import app.config.FreshStore;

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
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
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
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, budi)));
        idle();

        assertEquals("08123456789", activity.field.getText().toString());
        assertTrue(store.getPrefs().getBoolean("request_contact", false));
    }
}
