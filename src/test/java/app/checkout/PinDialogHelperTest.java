package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pasarkuota.apk.R;
import com.w38s.AccountActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class PinDialogHelperTest {
    @Rule
    public final TestBackend server = new TestBackend();
    private AccountActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.saveConfig(server.signIn("budi"));
        activity = Robolectric.setupActivity(AccountActivity.class);
        // The cancel handler dismisses the dialog itself. The forgot-PIN path then waits for
        // "cancelled" before its code dialog appears.
        new PinDialogHelper(activity).setListener(new PinDialogHelper.PinListener() {
            @Override
            public void onPinSubmitted(PinDialogHelper helper, String pin) {
                events.add("pin " + pin);
            }

            @Override
            public void onPinCancelled(PinDialogHelper helper) {
                events.add("cancelled");
                helper.dismissDialog();
            }
        }).showDialog();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFullPinIsSubmittedAndCancelReportsCancelled() {
        EditText pin = dialog().findViewById(R.id.otp_view);
        // Five digits are not submitted, even after the 400 ms wait.
        pin.setText("12345");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(events.isEmpty());
        pin.append("6");
        // Done on the full PIN does not submit it a second time.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The sixth digit submits once. Done on the full PIN adds no second event.
        assertEquals(List.of("pin 123456"), events);
        dialog().findViewById(R.id.close).performClick();
        assertEquals(List.of("pin 123456", "cancelled"), events);
    }

    @Test
    public void forgotPinSendsACodeThatSetsANewPin() throws Exception {
        TextView mask = dialog().findViewById(R.id.maskButton);
        mask.performClick();
        // After the mask button is tapped, its label switches to the hide text.
        assertEquals(activity.getString(R.string.hide), mask.getText().toString());
        // Confirming forgot-PIN cancels the PIN dialog and shows a code dialog naming the masked
        // email.
        dialog().findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> events.contains("cancelled") && dialog() instanceof AlertDialog && dialog().findViewById(R.id.code) != null);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("b***@example.com"));

        ((EditText) dialog().findViewById(R.id.code)).setText("00000x");
        ((EditText) dialog().findViewById(R.id.newPin)).setText("654321");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
        // A wrong code shows the backend's message as a toast and leaves the PIN at 123456.
        assertEquals("Kode verifikasi salah.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals("123456", server.data().user("budi").getString("pin"));

        new ChatLauncher(activity).launchChat("");
        ((EditText) dialog().findViewById(R.id.code)).setText(server.data().user("budi").getString("pin_reset_code"));
        ((EditText) dialog().findViewById(R.id.newPin)).setText("654321");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> ((TextView) ShadowToast.getLatestToast().getView()).getText().toString().equals("PIN baru disimpan."));
        assertEquals("654321", server.data().user("budi").getString("pin"));
    }
}
