package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.FreshStore;
import app.config.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    @Rule
    public final TestBackend server = new TestBackend();

    @Before
    public void setUp() {
        FreshStore.get();
    }

    @Test
    public void anUnknownAccountIsRefusedAndAKnownOneGetsANewPasswordItCanSignInWith() throws Exception {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, new Intent()).setup().get();
        TextView account = activity.findViewById(R.id.username);
        // The error is set on the TextInputLayout, not on the field; the field's grandparent is
        // taken as that layout.
        TextInputLayout layout = (TextInputLayout) account.getParent().getParent();
        account.setText("nobody");
        activity.findViewById(R.id.button).performClick();
        // The answer arrives asynchronously; the error is read only once it has been set.
        TestBackend.waitFor(() -> layout.getError() != null);
        assertEquals("Akun tidak ditemukan.", layout.getError().toString());

        account.setText("budi@example.com");
        activity.findViewById(R.id.button).performClick();
        TestBackend.waitFor(activity::isFinishing);
        assertEquals("Password baru telah dikirim ke email b***@example.com.", LoginActivityTest.toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The new password only goes out by mail, so the test reads it from the backend's record
        // of budi and checks it differs from "rahasia1".
        String password = server.data().user("budi").getString("password");
        assertNotEquals("rahasia1", password);

        // A login screen started with username and password extras signs in at once, so reaching
        // startup proves the new password works.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()
                .putExtra("username", "budi").putExtra("password", password)).setup().get();
        LoginActivityTest.assertStartsAtStartup(login);
    }

    @Test
    public void exitClosesTheAppsTask() {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, new Intent()).setup().get();
        ExitActivity.exitApplication(activity);
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // ExitActivity finishes during create, so the cleared task ends with nothing left open.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }
}
