package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.checkout.StoredShop;
import app.config.AppDataStore;
import app.config.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityV2Test {
    @Rule
    public final TestBackend server = new TestBackend().withImages();

    private ActivityController<OrderActivityV2> controller(AppDataStore store, String query) {
        // Resolves the in-app order URL as the app does; the query names the product and may
        // preset provider_id.
        Intent intent = store.resolveIntent(server.url() + "/in-app/order-page?" + query, "/in-app/order-page");
        return Robolectric.buildActivity(OrderActivityV2.class, intent).setup().visible();
    }

    private OrderActivityV2 open(AppDataStore store, String query) {
        return controller(store, query).get();
    }

    private static RecyclerView page(OrderActivityV2 activity) {
        // Runs pending fragment transactions before reading the first page.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment's view is the voucher list of the shown provider tab.
        return (RecyclerView) activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void aTypedNumberShowsItsProviderWhoseVoucherIsBoughtAndOpened() throws Exception {
        AppDataStore store = StoredShop.load(server, "pulsa");
        OrderActivityV2 activity = open(store, "product=pulsa");
        assertEquals("Pulsa", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("+62 812 9876 5432");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Only the provider matching the number gets a tab.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Telkomsel", tabs.getTabAt(0).getText().toString());
        RecyclerView cards = page(activity);
        assertEquals(2, cards.getAdapter().getItemCount());

        // The second card is the 25.000 voucher.
        cards.getChildAt(1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Telkomsel 25.000", ((TextView) sheet.findViewById(R.id.voucher)).getText().toString());
        // The sheet shows the cleaned number, without +62 and spaces.
        assertEquals("081298765432", ((TextView) sheet.findViewById(R.id.phoneNumber)).getText().toString());
        sheet.findViewById(R.id.buttonFavorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cards.getChildAt(1).findViewById(R.id.favorite).getVisibility());
        sheet.findViewById(R.id.buttonBuy).performClick();

        TestBackend.waitFor(activity::isFinishing);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(102, server.data().transaction(server.data().user("budi"), String.valueOf(details.getIntExtra("id", 0))).getInt("voucher_id"));
        // Buying the 25.000 voucher costs 25500, so 150000 - 25500 = 124500 remains.
        assertEquals(150000 - 25500, server.data().user("budi").getLong("balance"));
    }

    @Test
    public void withNothingStoredItLoadsTheVouchersAndBalanceFirst() throws Exception {
        AppDataStore store = StoredShop.load(server, "data");
        // With vouchers and validators cleared, the screen must fetch them and the balance before
        // a number can match.
        store.clearVouchers();
        store.clearValidators();
        OrderActivityV2 activity = open(store, "product=data");
        TestBackend.waitFor(() -> !store.getPrefs().getString("balance_str", "").isEmpty());
        assertEquals("Rp150.000", store.getPrefs().getString("balance_str", ""));
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("081798765432");
        assertEquals("XL Axiata", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        assertEquals(1, page(activity).getAdapter().getItemCount());
    }

    @Test
    public void thePresetProviderAndTheFieldHelpers() throws Exception {
        AppDataStore store = StoredShop.load(server, "pln");
        OrderActivityV2 activity = open(store, "product=pln&provider_id=10");
        assertEquals("PLN Prabayar", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        EditText customerId = activity.findViewById(R.id.customerID);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customerIdLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.phoneLayout).getVisibility());
        page(activity).getChildAt(0).performClick();
        // Buy stays disabled while the customer ID is empty.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // A re-created page (a rotation) builds its provider pages anew.
        ActivityController<OrderActivityV2> rotated = controller(store, "product=pln&provider_id=10");
        rotated.recreate();
        assertEquals("PLN Prabayar", ((TabLayout) rotated.get().findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        assertEquals(2, page(rotated.get()).getAdapter().getItemCount());

        activity.findViewById(R.id.s1).performClick();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result with request code 101 is fed in directly, since no permission
        // dialog appears here.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.scannerSheet.isShowing());
        // A scanned code fills the customer ID and closes the scanner sheet.
        activity.handleResult(new Result("123456789012", null, null, BarcodeFormat.CODE_128));
        assertEquals("123456789012", customerId.getText().toString());
        assertFalse(activity.scannerSheet.isShowing());

        activity.findViewById(R.id.f1).performClick();
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, OrderActivityV2.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("5432 1098 7654"))));
        // Spaces are stripped from the spoken digits: "5432 1098 7654" becomes "543210987654".
        assertEquals("543210987654", customerId.getText().toString());
    }
}
