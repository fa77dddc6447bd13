package com.w38s;

import static com.w38s.ScreensTest.inserted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.adapter.ProductListAdapter;
import app.checkout.StoredShop;
import app.config.AppDataStore;
import app.config.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    @Rule
    public final TestBackend server = new TestBackend().withImages();

    @Before
    public void setUp() throws Exception {
        // Stores the shop data for "pulsa" before each screen opens.
        StoredShop.load(server, "pulsa");
    }

    private static OrderActivity open(Intent intent) {
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product_id", "pulsa")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static ProductListAdapter vouchers(OrderActivity activity) {
        return (ProductListAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void thePhoneExtraPicksItsProviderWhoseVoucherIsBoughtAndOpened() throws Exception {
        // The number is cleaned before use: "+62 812 9876 5432" becomes "081298765432", as
        // asserted on the transaction below.
        OrderActivity activity = open(new Intent().putExtra("phone", "+62 812 9876 5432"));
        assertEquals("Telkomsel", ((TextView) activity.findViewById(R.id.provider)).getText().toString());
        assertEquals(2, vouchers(activity).getItemCount());

        RecyclerView cards = activity.findViewById(R.id.recyclerView);
        cards.getChildAt(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Telkomsel 10.000", ((TextView) sheet.findViewById(R.id.voucher)).getText().toString());
        sheet.findViewById(R.id.buttonBuy).performClick();
        TestBackend.waitFor(activity::isFinishing);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("081298765432", server.data().transaction(server.data().user("budi"),
                String.valueOf(details.getIntExtra("id", 0))).getString("phone"));
    }

    @Test
    public void aTypedNumberIsMatchedAndTheListSearchedSortedAndShownWithoutImages() throws Exception {
        OrderActivity activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("081598765432");
        // The provider is matched after typing, so the test waits for it.
        TestBackend.waitFor(() -> "Indosat".equals(((TextView) activity.findViewById(R.id.provider)).getText().toString()));

        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("081298765432");
        TestBackend.waitFor(() -> vouchers(activity).getItemCount() == 2);
        activity.findViewById(R.id.btnSearch).performClick();
        ((EditText) activity.findViewById(R.id.search)).setText("25");
        // "25" matches one of the two vouchers.
        TestBackend.waitFor(() -> vouchers(activity).getItemCount() == 1);
        // An emptied search shows them all again; closing it lists them once.
        ((EditText) activity.findViewById(R.id.search)).setText("");
        TestBackend.waitFor(() -> vouchers(activity).getItemCount() == 2);
        ((TextInputLayout) activity.findViewById(R.id.search).getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Closing the search must not add the vouchers a second time.
        assertEquals(2, vouchers(activity).getItemCount());

        activity.findViewById(R.id.sort).performClick();
        assertEquals("Diurutkan menurut nama", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        activity.findViewById(R.id.showHideImage).performClick();
        assertEquals("Gambar produk disembunyikan", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Lets the list rebind so the hidden images take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void providerIdsLimitTheDropdownWhosePickListsThatProvider() {
        // Two provider ids separated by ';', so the dropdown holds just two providers.
        OrderActivity activity = open(new Intent().putExtra("provider_ids", "1|Tsel;2"));
        AutoCompleteTextView provider = activity.findViewById(R.id.provider);
        assertEquals(2, provider.getAdapter().getCount());
        assertEquals("Indosat", provider.getAdapter().getItem(1));
        List<Integer> inserted = inserted(vouchers(activity));
        // The listener is called with a null parent and view, so picking must not rely on them.
        provider.getOnItemClickListener().onItemClick(null, null, 1, provider.getAdapter().getItemId(1));
        assertEquals(1, vouchers(activity).getItemCount());
        // The picked provider's vouchers arrive as one insertion at position 0.
        assertEquals(List.of(0), inserted);
        assertEquals("Indosat 10.000", vouchers(activity).getItem(0).getName());
    }

    @Test
    public void onTheNarrowingHostANumberOfNoProviderListsEveryProviderAgain() {
        // Sets the host directly so the screen acts as on this host.
        ReflectionHelpers.setField(AppDataStore.getInstance(RuntimeEnvironment.getApplication()), "cachedHost", "reseller-d.example");
        OrderActivity activity = open(new Intent());
        AutoCompleteTextView provider = activity.findViewById(R.id.provider);
        EditText phone = activity.findViewById(R.id.phoneNumber);
        phone.setText("081298765432");
        TestBackend.waitFor(() -> "Telkomsel".equals(provider.getText().toString()));
        assertEquals(1, provider.getAdapter().getCount());
        phone.setText("0899");
        // A number no provider matches clears the provider and lists all 3 again.
        TestBackend.waitFor(() -> provider.getText().length() == 0);
        assertEquals(3, provider.getAdapter().getCount());
    }
}
