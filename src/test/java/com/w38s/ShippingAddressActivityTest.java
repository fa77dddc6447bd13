package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.TestBackend;
import util.AppDatabaseHelper;

/**
 * Nothing here reads a user's data, but the form only saves for a signed-in user, so the rule
 * opens a session for budi first.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingAddressActivityTest {
    @Rule
    public final TestBackend server = TestBackend.signedIn("budi");

    /**
     * Selects a dropdown entry the way a tap would: setText with filter false keeps the list from
     * filtering to the new text, and the item listener is called by hand because setting text
     * never fires it.
     */
    private static void pick(ShippingAddressActivity activity, int id, int position) {
        AutoCompleteTextView dropdown = activity.findViewById(id);
        dropdown.setText(dropdown.getAdapter().getItem(position).toString(), false);
        dropdown.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    @Test
    public void theFormAddsAnAddressWithTheProvinceAndCityPickedToTheList() {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), ShippingAddressActivity.class).putExtra("add", true);
        ShippingAddressActivity activity = Robolectric.buildActivity(ShippingAddressActivity.class, add).setup().get();
        activity.findViewById(R.id.save).performClick();
        // TextInputLayout wraps its EditText in an inner frame, so the layout carrying the error
        // is two parents up.
        TextInputLayout name = (TextInputLayout) activity.findViewById(R.id.name).getParent().getParent();
        assertEquals("Nama penerima wajib diisi.", name.getError().toString());

        // Provinces arrive from the backend asynchronously; picking before the adapter is set
        // would fail on a null adapter.
        TestBackend.waitFor(() -> ((AutoCompleteTextView) activity.findViewById(R.id.province)).getAdapter() != null);
        pick(activity, R.id.province, 1);
        // Picking a province loads its cities, and picking a city fills in its postal code.
        assertEquals("Kota Bandung", ((AutoCompleteTextView) activity.findViewById(R.id.city)).getAdapter().getItem(0));
        pick(activity, R.id.city, 0);
        assertEquals("40111", ((EditText) activity.findViewById(R.id.postalCode)).getText().toString());
        ((EditText) activity.findViewById(R.id.name)).setText("Budi");
        ((EditText) activity.findViewById(R.id.phone)).setText("081234567890");
        ((EditText) activity.findViewById(R.id.address)).setText("Jl. Merdeka 1");
        activity.findViewById(R.id.save).performClick();

        assertTrue(activity.isFinishing());
        // Reads the stored row directly, so the ids saved next to the names are checked, not only
        // the text shown.
        try (Cursor row = new AppDatabaseHelper(activity).getReadableDatabase().rawQuery(
                "select province_id, city_id, city, postal_code from shipping_address", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("32 3273 Kota Bandung 40111", row.getInt(0) + " " + row.getInt(1) + " " + row.getString(2) + " " + row.getString(3));
        }

        // Opened without the "add" extra, the screen lists the saved addresses instead of showing
        // the form.
        ShippingAddressActivity list = Robolectric.setupActivity(ShippingAddressActivity.class);
        ViewGroup rows = list.findViewById(R.id.addresses);
        assertEquals("Jl. Merdeka 1, Kota Bandung, Jawa Barat 40111",
                ((TextView) rows.getChildAt(0).findViewById(R.id.shippingAddress)).getText().toString());
        list.findViewById(R.id.add).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.form).getVisibility());
    }
}
