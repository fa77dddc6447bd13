/*
 * Shows the vouchers of one product, lets the user choose a provider, and passes the tapped
 * voucher to OrderFlow for checkout. onCreate resolves the product and any provider restriction
 * from intent extras, then defers setup by 200 ms to initialize. initialize wires the list, the
 * input fields and the search row, and fetches from the server when cached vouchers or validators
 * are empty. A provider is picked from the drop-down or inferred from the phone number by regex
 * validators; either way applyProvider leads to updateVouchers, which sorts the shared vouchers
 * list and refills the list adapter with that provider's items. The customer-ID field is filled by
 * a bottom-sheet scanner, a calendar dialog or the contact picker, depending on its label.
 */
package com.w38s;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.widget.Toast.LENGTH_SHORT;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ProductListAdapter;
import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.OrderFlow;
import app.config.PpobProduct;
import app.config.ProductInfo;

import com.google.zxing.Result;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loading.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.AppDatabaseHelper;
import util.ToastHelper;

/**
 * Implementing the scanner's ResultHandler lets handleResult receive decoded codes. context,
 * appData, showContactPicker and setTextAndCursor are not declared here and are inherited through
 * ContactPickerActivity.
 */
public class OrderActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {
    SQLiteDatabase db;
    TextInputEditText searchInput;
    TextInputEditText customerIdInput;
    TextInputEditText phoneInput;
    AutoCompleteTextView providerInput;
    /**
     * Maps a provider id, as a decimal string, to its display name. Only providers that occur in
     * vouchers are entered, and matchProvider skips any validator provider that is missing from
     * this map.
     */
    HashMap providerNames;
    /**
     * Replaced by a new instance whenever the drop-down is rebuilt, so position-to-id lookups
     * always use the adapter assigned last.
     */
    ProviderAdapter providerAdapter;
    /**
     * Built only from the "provider_ids" extra and null otherwise. Keys are provider ids and
     * values are the text after the first '|'. It is passed to getFilteredVouchers to narrow the
     * vouchers.
     */
    LinkedHashMap providerIds;
    RecyclerView recyclerView;
    ProductListAdapter adapter;
    TabLayout tabs;
    ZXingScannerView scannerView;
    TextInputLayout customerIdLayout;
    TextInputLayout phoneLayout;
    /**
     * Holds PpobProduct items for this product. updateVouchers sorts it in place, so the order of
     * the drop-down entries built later follows the last sort.
     */
    ArrayList vouchers;
    /**
     * Each element is expected to carry a "regex" string and a "providers" array of integer ids.
     * matchProvider reads both.
     */
    JSONArray validators;

    /**
     * A value of 0 means no provider is chosen, and updateVouchers returns at once for 0.
     */
    int selectedProviderId = 0;
    /**
     * True when the intent named a single provider. Phone edits then no longer change the
     * provider, and the provider field is disabled.
     */
    boolean providerLocked = false;
    /**
     * Holds the phone input that last matched a validator. Later inputs that extend it skip
     * rematching: after "0812" matches, "08123" returns immediately.
     */
    String lastSearch;
    /**
     * Holds the pending debounce for phone edits. Each keystroke cancels it and a new one is
     * scheduled.
     */
    Timer debounceTimer;
    GridLayoutManager layoutManager;
    TextWatcher searchWatcher;
    ImageButton searchButton;
    LinearLayout toolsLayout;
    ProductInfo product;
    /**
     * Holds the field that receives the next scan result, because handleResult gets only the
     * decoded text.
     */
    EditText pendingField;
    BottomSheetDialog scannerSheet;
    ActivityResultLauncher<Intent> settingsLauncher;
    ActivityResultLauncher<String[]> locationPermissionLauncher;
    final int stateOne = 1;
    final int stateTwo = 2;
    /**
     * Set to stateOne when the location settings screen is launched. onLocationSettingsResult
     * reacts only in that state.
     */
    int locationRequestState = 0;
    TextView voucherLabel;
    /**
     * isBarcodeField and isDateField are set once in setupFields from the customer-ID label. They
     * choose the end icon and the picker, both here and in the order flow.
     */
    boolean isBarcodeField;
    boolean isDateField;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses right-sliding animations for leaving, the reverse of the left-sliding ones set in
        // onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product id comes from the first non-null extra among "product_id", "key" and "id",
        // checked in that order.
        String productId = null;
        if (getIntent().getStringExtra("product_id") != null) {
            productId = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            productId = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            productId = getIntent().getStringExtra("id");
        }
        // Without an id, or with an id appData cannot resolve, the screen closes at once. The
        // return stops onCreate before any view is looked up.
        if (productId == null) {
            onBackPressed();
            return;
        } else {
            product = appData.findProduct(productId);
            if (product == null) {
                onBackPressed();
                return;
            }
        }
        // The Activity Result API requires launchers to be registered before the activity is
        // started, so both are created here in onCreate.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> onLocationSettingsResult(result));
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::handlePermissionResult);
        // cek parameter provider
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            providerLocked = true;
            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            // For example, "3|A;9" splits into "3|A" and "9", giving {3: "A", 9: ""}. The split
            // limit of 2 keeps any further '|' inside the value.
            String[] parts = getIntent().getStringExtra("provider_ids").split(";");
            providerIds = new LinkedHashMap<>();
            for (String part : parts) {
                String[] pair = part.split("\\|", 2);
                providerIds.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar's up arrow behaves the same as the back key.
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }
        toolbar.setTitle(product.getName());
        // initialize component
        db = new AppDatabaseHelper(context).getReadableDatabase();
        providerNames = new HashMap();
        providerAdapter = new ProviderAdapter();
        // May be empty on first use. initialize and loadData use emptiness to decide whether to
        // fetch from the server.
        vouchers = appData.getFilteredVouchers(product.getId(), providerIds);
        validators = appData.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        // TextInputLayout wraps its EditText in an inner frame, so the layout is two parents up.
        // The same reach is used for the phone, provider and search fields.
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        providerInput = findViewById(R.id.provider);
        toolsLayout = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        tabs = findViewById(R.id.tabs);
        // search button visibility
        searchButton.setVisibility(VISIBLE);
        // search text listener
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        };
        // delayed initialization
        new Handler().postDelayed(this::initialize, 200);
        // pull to refresh
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull forces a reload. The spinner is hidden at once because loadData shows its own
        // blocking dialog.
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh(swipeRefreshLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action is added only for three specific hosts. Other hosts rely on
        // pull-to-refresh.
        if (appData.getHost().equals("reseller-a.example") || appData.getHost().equals("reseller-b.example") || appData.getHost().equals("reseller-c.example")) {
            MenuItem item = menu.add(R.string.refresh);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_baseline_refresh_white_24);
            // The handler returns false, so normal menu handling still proceeds after the reload
            // starts.
            item.setOnMenuItemClickListener(this::onRefreshMenuClick);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // scannerView is non-null only while the scanner sheet exists. The camera is released here
        // and restarted in onResume.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database opened in onCreate is closed with the screen.
        if (db != null) {
            db.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used by requestCameraPermission. A denial, or an empty result
        // from an interrupted request, does nothing.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * setupRecycler must run first because setupFields may call matchProvider. At that point
     * providerNames is still empty, so matchProvider takes its no-match path and clears the list
     * adapter. Providers are listed from the cache only when vouchers exist, and loadData then
     * fetches if the cache was incomplete.
     */
    private void initialize() {
        setupRecycler();
        setupFields();
        setupSearch();
        if (vouchers.size() != 0) {
            populateProviders(false);
        }
        loadData(false);
    }

    private void onRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        loadData(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    private boolean onRefreshMenuClick(MenuItem menuItem) {
        loadData(true);
        return false;
    }

    /**
     * Setting the peek height to the full screen height makes the sheet open fully expanded. The
     * camera starts only after the sheet is shown.
     */
    private void onScannerShow(DialogInterface dialogInterface) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(height);
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * Clearing scannerView tells onPause and onResume that no camera is open. The next showScanner
     * builds a fresh view.
     */
    private void onScannerDismiss(DialogInterface dialogInterface) {
        if (scannerView != null) {
            scannerView.stopCamera();
            scannerView = null;
        }
    }

    /**
     * After a forced reload, forced is true, so picking the same provider again still refills the
     * list that loadData cleared. Otherwise only a change of provider triggers applyProvider.
     */
    private void onProviderSelected(boolean forced, AdapterView<?> adapterView, View view, int pos, long id) {
        int providerId = (int) providerAdapter.getItemId(pos);
        if (forced) {
            selectedProviderId = providerId;
            applyProvider(providerId);
        } else if (selectedProviderId != providerId) {
            selectedProviderId = providerId;
            applyProvider(providerId);
        }
    }

    /**
     * Used by the narrowed list from filterProviders. It reapplies only when the chosen id differs
     * from the current one.
     */
    private void onProviderClick(AdapterView<?> adapterView, View view, int pos, long id) {
        int providerId = (int) providerAdapter.getItemId(pos);
        if (selectedProviderId != providerId) {
            selectedProviderId = providerId;
            applyProvider(providerId);
        }
    }

    /**
     * CalendarView months are zero-based, hence month + 1. Single digits get a leading zero:
     * dayOfMonth 5 and month 2 produce "05/03/" followed by the year.
     */
    private static void applyDate(EditText dateField, DialogInterface dialog, CalendarView calendarView, int year, int month, int dayOfMonth) {
        String day = String.valueOf(dayOfMonth);
        String monthString = String.valueOf(month + 1);
        String year4String = String.valueOf(year);
        if (day.length() == 1) {
            day = String.format("0%s", day);
        }
        if (monthString.length() == 1) {
            monthString = String.format("0%s", monthString);
        }
        dateField.setText(String.format("%s/%s/%s", day, monthString, year4String));
        dialog.dismiss();
    }

    /**
     * The listener is bound only after the dialog is shown so it can dismiss that dialog. The
     * first date tapped fills the field and closes the dialog.
     */
    private static void bindCalendar(CalendarView calendarView, EditText dateField, DialogInterface dialog) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> applyDate(dateField, dialog, view, year, month, dayOfMonth));
    }

    /**
     * Orders vouchers by ascending price. compareByName orders them by the natural order of their
     * names.
     */
    private static int compareByPrice(PpobProduct o1, PpobProduct o2) {
        return o1.getPrice() - o2.getPrice();
    }

    private static int compareByName(PpobProduct o1, PpobProduct o2) {
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * Infers a provider from the phone input. Every validator whose regex matches contributes
     * those of its providers that are listed in providerNames, and the first such id becomes the
     * selection. Validators are checked in array order, so an earlier validator wins when several
     * match.
     */
    private void matchProvider(String input) {
        // Once a prefix has matched, longer inputs that start with it keep the current provider
        // without scanning the validators again.
        if ((lastSearch != null) && input.startsWith(lastSearch)) {
            return;
        }
        try {
            List providerMatches = new ArrayList();
            int matchOne = 0;
            for (int i = 0; i < validators.length(); i++) {
                JSONObject val = validators.getJSONObject(i);
                // find() succeeds on a match anywhere in the input unless the pattern itself is
                // anchored.
                Pattern regexp = Pattern.compile(val.getString("regex"));
                Matcher regexpMatcher = regexp.matcher(input);
                if (regexpMatcher.find()) {
                    // Recorded for any matching regex, even when none of its providers are listed.
                    // In that case matchOne stays 0 and the else branch resets it.
                    lastSearch = input;
                    JSONArray validProviders = val.getJSONArray("providers");
                    for (int j = 0; j < validProviders.length(); j++) {
                        String key = String.valueOf(validProviders.getInt(j));
                        if (!providerNames.containsKey(key)) {
                            continue;
                        }
                        if (!providerMatches.contains(key)) {
                            providerMatches.add(key);
                        }
                        if (matchOne == 0) {
                            matchOne = validProviders.getInt(j);
                        }
                    }
                }
            }
            if (matchOne != 0) {
                // On one specific host, the drop-down is narrowed to the matched providers only.
                if (appData.getHost().equals("reseller-d.example")) {
                    filterProviders(providerMatches);
                }
                selectedProviderId = matchOne;
                // set existing provider
                providerInput.setText((CharSequence) providerNames.get(String.valueOf(selectedProviderId)));
                applyProvider(selectedProviderId);
                // The tabs are hidden both after a match and after no match.
                tabs.setVisibility(GONE);
            } else {
                lastSearch = null;
                // Rebuilds the full provider list that filterProviders may have narrowed on an
                // earlier match, from every provider already listed in providerNames.
                if (appData.getHost().equals("reseller-d.example")) {
                    filterProviders(new ArrayList(providerNames.keySet()));
                }
                // clear input
                providerInput.setText("");
                // With no match, the voucher list is emptied rather than left showing the previous
                // provider's items.
                adapter.clear();
                tabs.setVisibility(GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before API 23, permissions are granted at install, so the scanner opens directly. A runtime
     * request reports back through onRequestPermissionsResult with code 101.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
            } else {
                showScanner();
            }
        } else {
            showScanner();
        }
    }

    /**
     * Each call builds a new scanner view and sheet. The camera starts in onScannerShow and stops
     * in onScannerDismiss.
     */
    private void showScanner() {
        View view = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = view.findViewById(R.id.content_frame);
        scannerView = new ZXingScannerView(this);
        contentFrame.addView(scannerView);
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(view);
        scannerSheet.setOnShowListener(dialogInterface -> onScannerShow(dialogInterface));
        scannerSheet.setOnDismissListener(dialogInterface -> onScannerDismiss(dialogInterface));
        scannerSheet.show();
    }

    /**
     * Builds a fresh drop-down with one entry per provider id in providerMatches, in vouchers
     * order. providerNames is left unchanged, so a later call with all of its keys restores the
     * full list.
     */
    private void filterProviders(List providerMatches) {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        List currentIds = new ArrayList();
        for (int j = 0; j < vouchers.size(); j++) {
            String key = String.valueOf(((PpobProduct) vouchers.get(j)).getProviderId());
            if (providerMatches.contains(key) && !currentIds.contains(key)) {
                currentIds.add(key);
                Provider provider = new Provider();
                provider.setProviderId(((PpobProduct) vouchers.get(j)).getProviderId());
                provider.setProviderName(((PpobProduct) vouchers.get(j)).getProviderName());
                provider.setSelected(false);
                providerAdapter.addProvider(provider);
            }
        }
        providerInput.setOnItemClickListener(this::onProviderClick);
    }

    /**
     * Rebuilds the drop-down and providerNames from vouchers, one entry per provider id and in
     * vouchers order. A locked provider is applied when it exists in the list. Otherwise any phone
     * already entered is matched against the new list.
     */
    private void populateProviders(boolean forced) {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        for (int j = 0; j < vouchers.size(); j++) {
            String key = String.valueOf(((PpobProduct) vouchers.get(j)).getProviderId());
            if (!providerNames.containsKey(key)) {
                providerNames.put(key, ((PpobProduct) vouchers.get(j)).getProviderName());
                Provider provider = new Provider();
                provider.setProviderId(((PpobProduct) vouchers.get(j)).getProviderId());
                provider.setProviderName(((PpobProduct) vouchers.get(j)).getProviderName());
                provider.setSelected(false);
                providerAdapter.addProvider(provider);
            }
        }
        providerInput.setOnItemClickListener((adapterView, view, pos, id) ->
                onProviderSelected(forced, adapterView, view, pos, id));
        if ((providerLocked) && providerNames.containsKey(String.valueOf(selectedProviderId))) {
            // set existing provider
            providerInput.setText((CharSequence) providerNames.get(String.valueOf(selectedProviderId)));
            applyProvider(selectedProviderId);
        } else if (!providerLocked && phoneInput.getText() != null && phoneInput.getText().length() > 0) {
            // A phone already in the field (the "phone" extra, or typed before a reload) is matched against the
            // providers just listed.
            matchProvider(formatPhoneNumber(phoneInput.getText().toString()));
        }
    }

    private void showDatePicker(EditText dateField) {
        CalendarView calendarView = new CalendarView(context);
        Dialog alertDialog = new AlertBuilder(context).setView(calendarView).create();
        alertDialog.setOnShowListener(dialogInterface -> bindCalendar(calendarView, dateField, dialogInterface));
        alertDialog.show();
    }

    private void applyProvider(int providerId) {
        updateVouchers(providerId, true);
    }

    /**
     * Sorts the shared vouchers list in place by price or by name, according to the saved
     * preference, then refills the list adapter with the given provider's vouchers.
     */
    private void updateVouchers(int providerId, boolean runTabCheck) {
        if (providerId == 0) {
            return;
        }
        if (appData.isSortEnabled()) {
            Collections.sort(vouchers, OrderActivity::compareByPrice);
        } else {
            Collections.sort(vouchers, OrderActivity::compareByName);
        }
        // When runTabCheck is true, an open search is closed first, so its filter text does not
        // hide the new items.
        if (runTabCheck) {
            resetSearch();
        }
        providerInput.setAdapter(providerAdapter);
        adapter.clear();
        // set items
        for (int j = 0; j < vouchers.size(); j++) {
            // Only vouchers whose provider id equals providerId are added to the list.
            if (((PpobProduct) vouchers.get(j)).getProviderId() != providerId) {
                continue;
            }
            adapter.addItem((PpobProduct) vouchers.get(j));
        }
        // The tools row is only adjusted while search is closed, and it is
        // hidden when the provider has no vouchers.
        if (searchButton.getVisibility() == VISIBLE) {
            if (adapter.getItemCount() > 0) {
                toolsLayout.setVisibility(VISIBLE);
            } else {
                toolsLayout.setVisibility(GONE);
            }
        }
    }

    private void onPrepare() {
    }

    /**
     * The customer-ID field is shown only when the product has a label. The lowercased label picks
     * the end icon: "barcode" or "qrcode" opens the scanner, "tanggal" opens the calendar, and
     * anything else opens the contact picker. The barcode check runs first, so it wins when a
     * label contains both.
     */
    private void setupFields() {
        onPrepare();
        if (product.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(product.getCustomerIdLabel());
            customerIdLayout.setVisibility(VISIBLE);
            if ((product.getCustomerIdLabel().toLowerCase().contains("barcode")) || (product.getCustomerIdLabel()
                    .toLowerCase().contains("qrcode"))) {
                isBarcodeField = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(this::onBarcodeClick);
            } else if ((product.getCustomerIdLabel().toLowerCase().contains("tanggal"))) {
                isDateField = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_date_range_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(this::onDateClick);
            } else {
                customerIdLayout.setEndIconOnClickListener(this::onCustomerIconClick);
            }
        }
        TextInputLayout providerInputTextLayout = (TextInputLayout) providerInput.getParent()
                .getParent();
        providerInputTextLayout.setHint(product.getProviderLabel());
        if (providerLocked) {
            if (selectedProviderId != 0) {
                providerInputTextLayout.setEnabled(false);
            }
        }
        ((TextView) findViewById(R.id.voucherLabel)).setText(product.getVoucherLabel());
        voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(product.getVoucherLabel());
        phoneLayout.setVisibility(product.isPhoneRequired() ? VISIBLE : GONE);
        phoneLayout.setEndIconOnClickListener(this::onPhoneIconClick);
        // The phone text is set before the phone watcher is attached, so it does not start a
        // debounce. It is matched directly instead. Because providerNames may still be empty here,
        // populateProviders matches the phone again later.
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
            if (!providerLocked) {
                matchProvider(formatPhoneNumber(getIntent().getStringExtra("phone")));
            }
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }
        // onTextChanged cancels any pending timer and afterTextChanged schedules a new one for 400
        // ms. Only the last edit in a burst reaches matchProvider. The Timer runs on its own
        // thread, so the match is posted back with runOnUiThread.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (debounceTimer != null) {
                    debounceTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // While a provider is locked, typing never reschedules matching.
                if (providerLocked && (selectedProviderId != 0)) {
                    return;
                }
                debounceTimer = new Timer();
                debounceTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(() -> matchProvider(formatPhoneNumber(s.toString())));
                    }
                }, 400);
            }
        });
    }

    /**
     * Lays out the voucher list. Tapping a voucher starts an OrderFlow carrying the voucher, the
     * phone, the customer ID and the end icon that fits the field type.
     */
    private void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = appData.createProductLayoutManager(appData.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter(this);
        adapter.setOnItemClickListener(new ProductListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ProductListAdapter productAdapter, int position, PpobProduct item) {
                OrderFlow order = new OrderFlow(OrderActivity.this);
                order.setVoucher(adapter.getItem(position));
                if (phoneInput.getText() != null) {
                    order.setPhone(phoneInput.getText().toString());
                }
                if (customerIdInput.getText() != null) {
                    order.setCustomerId(customerIdInput.getText().toString());
                    if (isBarcodeField) {
                        order.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
                    } else if (isDateField) {
                        order.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
                    }
                }
                order.setCheckoutListener(new OrderFlow.CheckoutListener() {
                    // Only the picked number is written. The name and cursor arguments are ignored
                    // here and in fillClearedValue.
                    private void fillPickedValue(TextInputEditText field, String phoneNumber, String name, String cursor) {
                        setTextAndCursor(field, phoneNumber);
                    }

                    private void fillClearedValue(TextInputEditText field, String phoneNumber, String name, String cursor) {
                        setTextAndCursor(field, phoneNumber);
                    }

                    @Override
                    public void onOrderCompleted(int ordersId, String message) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", ordersId);
                        if (message != null) {
                            intent.putExtra("data", message);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onClearField(TextInputEditText field) {
                        showContactPicker(field, (phoneNumber, name, cursor) ->
                                fillClearedValue(field, phoneNumber, name, cursor));
                    }

                    @Override
                    public void onPickContact(TextInputEditText field) {
                        // pendingField records which field gets the scan result, because
                        // handleResult has no other link to the field.
                        if (isBarcodeField) {
                            pendingField = field;
                            requestCameraPermission();
                        } else if (isDateField) {
                            showDatePicker(field);
                        } else {
                            showContactPicker(field, (phoneNumber, name, cursor) ->
                                    fillPickedValue(field, phoneNumber, name, cursor));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        AlertHelper.showMessage(context, message, false);
                    }
                });
                order.showOrderFlow();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * The image toggle is wired only when appData allows it, and hidden otherwise. The sort toggle
     * is always wired.
     */
    private void setupSearch() {
        searchInput = findViewById(R.id.search);
        TextInputLayout searchLayout = (TextInputLayout) searchInput.getParent().getParent();
        searchButton.setOnClickListener(view -> openSearch(searchLayout, view));
        if (appData.isProductImageButtonShown()) {
            findViewById(R.id.showHideImage).setOnClickListener(view -> toggleImage(view));
        } else {
            findViewById(R.id.showHideImage).setVisibility(GONE);
        }
        findViewById(R.id.sort).setOnClickListener(view -> toggleSort(view));
    }

    /**
     * If GPS is off, a dialog that cannot be cancelled offers the settings screen, and its cancel
     * button leaves this screen. If GPS is on, appData stops location updates.
     */
    private void checkLocationEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertBuilder alert = new AlertBuilder(context);
                alert.setIcon(R.drawable.ic_location_on_black_24dp);
                alert.setTitle("Layanan Lokasi");
                alert.setMessage("Untuk melakukan pembelian, harap aktifkan layanan lokasi anda.");
                alert.setPositiveButton("Buka Pengaturan", (dialogInterface, pos) -> openLocationSettings(dialogInterface, pos));
                alert.setNegativeButton(R.string.cancel, (dialogInterface, pos) -> cancelLocationDialog(dialogInterface, pos));
                alert.setCancelable(false);
                alert.create().show();
            } else {
                appData.stopLocationUpdates();
            }
        }
    }

    /**
     * The watcher is removed before the text is cleared, so clearing it does not run one more
     * filter pass.
     */
    private void resetSearch() {
        searchInput.removeTextChangedListener(searchWatcher);
        voucherLabel.setVisibility(VISIBLE);
        searchButton.setVisibility(VISIBLE);
        ((TextInputLayout) searchInput.getParent().getParent()).setVisibility(GONE);
        searchInput.setText("");
        toolsLayout.setVisibility(VISIBLE);
    }

    /**
     * Fetches only when forced, or when the cached vouchers or validators are empty. On success
     * the validators and vouchers are cached through appData. All provider state (names,
     * lastSearch, drop-down, input and list) is reset before populateProviders rebuilds it.
     * Failures and JSON errors are shown as messages.
     */
    private void loadData(boolean force) {
        if (force || (this.vouchers.size() == 0) || validators.length() == 0) {
            // The dialog cannot be cancelled. Both callbacks dismiss it before handling the
            // response.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();
            Map<String, String> data = appData.buildRequestParams();
            data.put("requests[0]", "balance");
            data.put("requests[2]", "validators");
            data.put("requests[vouchers][product]", product.getId());
            new ApiClient(this).request(appData.buildApiUrl("get"), data,
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    // if it has validators
                                    if (jsonObject.has("validators")) {
                                        validators = jsonObject.getJSONObject("validators")
                                                .getJSONArray("results");
                                        appData.setValidators(validators);
                                    }
                                    // if it has products
                                    if (jsonObject.has("vouchers")) {
                                        appData.saveVouchers(product.getId(), jsonObject.getJSONObject("vouchers")
                                                .getJSONArray("results"));
                                        vouchers = appData.getFilteredVouchers(product.getId(), providerIds);
                                        // The provider lock is read from the intent again, so a
                                        // reload restores the locked provider.
                                        if (getIntent().getIntExtra("provider_id", 0) != 0) {
                                            providerLocked = true;
                                            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
                                        }
                                        // A new map is used so that providers missing from the
                                        // fresh vouchers no longer appear in the list or in
                                        // matching.
                                        providerNames = new HashMap();
                                        lastSearch = null;
                                        // clear input
                                        providerInput.setAdapter(null);
                                        providerInput.setText("");
                                        if (adapter != null) {
                                            adapter.clear();
                                        }
                                        // populate providers
                                        populateProviders(force);
                                    }
                                } else {
                                    AlertHelper.showMessage(context, jsonObject.getString("message"), false);
                                }
                            } catch (JSONException e) {
                                AlertHelper.showMessage(context, Objects.requireNonNull(
                                        e.getMessage()), false);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            loadingDialog.dismiss();
                            AlertHelper.showMessage(context, message, false);
                        }
                    });
        }
    }

    /**
     * Marks the customer-ID field as the scan target before the permission check opens the
     * scanner.
     */
    private void onBarcodeClick(View view) {
        pendingField = customerIdInput;
        requestCameraPermission();
    }

    private void onDateClick(View view) {
        showDatePicker(customerIdInput);
    }

    private void fillCustomerId(String phoneNumber, String name, String cursor) {
        setTextAndCursor(customerIdInput, phoneNumber);
    }

    private void onCustomerIconClick(View view) {
        showContactPicker(customerIdInput, (phoneNumber, name, cursor) -> fillCustomerId(phoneNumber, name, cursor));
    }

    private void fillPhone(String phoneNumber, String name, String cursor) {
        setTextAndCursor(phoneInput, phoneNumber);
    }

    private void onPhoneIconClick(View view) {
        showContactPicker(phoneInput,
                (phoneNumber, name, cursor) -> fillPhone(phoneNumber, name, cursor));
    }

    /**
     * Closing search resets the row and reapplies the current provider, which refills the full
     * list that the filter had narrowed.
     */
    private void onSearchClosed(View view) {
        resetSearch();
        applyProvider(selectedProviderId);
    }

    /**
     * Hides the search button and tools row, shows the search field with the keyboard, and
     * attaches the filter watcher. The field's end icon closes search.
     */
    private void openSearch(TextInputLayout layout, View view) {
        searchButton.setVisibility(GONE);
        toolsLayout.setVisibility(GONE);
        layout.setVisibility(VISIBLE);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
        voucherLabel.setVisibility(GONE);
        searchInput.addTextChangedListener(searchWatcher);
        layout.setEndIconOnClickListener(v -> onSearchClosed(v));
    }

    /**
     * Flips the saved image setting. A new layout manager is created because
     * createProductLayoutManager depends on whether images are shown.
     */
    private void toggleImage(View view) {
        if (appData.isProductImageShown()) {
            appData.setShowProductImage(false);
            ToastHelper.make(context, getString(R.string.image_hidden), LENGTH_SHORT,
                    ToastHelper.INFO).show();
        } else {
            appData.setShowProductImage(true);
            ToastHelper.make(context, getString(R.string.image_showing), LENGTH_SHORT,
                    ToastHelper.INFO).show();
        }
        layoutManager = appData.createProductLayoutManager(appData.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        adapter.setShowImages(appData.isProductImageShown());
    }

    /**
     * Flips the saved sort order. applyProvider then sorts and refills the list, and it also
     * closes search.
     */
    private void toggleSort(View view) {
        if (appData.isSortEnabled()) {
            appData.setSort(false);
            ToastHelper.make(context, getString(R.string.sort_by_name), LENGTH_SHORT,
                    ToastHelper.INFO).show();
        } else {
            appData.setSort(true);
            ToastHelper.make(context, getString(R.string.sort_by_low_price), LENGTH_SHORT,
                    ToastHelper.INFO).show();
        }
        applyProvider(selectedProviderId);
    }

    private void openLocationSettings(DialogInterface dialogInterface, int pos) {
        // stateOne marks that the settings screen was opened from the location dialog.
        locationRequestState = stateOne;
        settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void cancelLocationDialog(DialogInterface dialogInterface, int pos) {
        onBackPressed();
    }

    /**
     * While in stateOne, any result other than RESULT_OK checks GPS again, which shows the dialog
     * again if GPS is still off.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if ((locationRequestState == stateOne) && (result.getResultCode() != RESULT_OK)) {
            checkLocationEnabled();
        }
    }

    /**
     * Only the fine-location entry is examined. A grant moves on to the GPS check, and a denial
     * shows a dialog that cannot be cancelled, offering app settings or leaving the screen.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        Iterator it = result.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if((Boolean) entry.getValue()) {
                    checkLocationEnabled();
                } else {
                    AlertBuilder alert = new AlertBuilder(context);
                    alert.setIcon(R.drawable.ic_location_on_black_24dp);
                    alert.setTitle("Layanan Lokasi");
                    alert.setMessage("Untuk melakukan pembelian, harap izinkan aplikasi untuk mengakses lokasi anda.");
                    alert.setPositiveButton("Buka Perizinan", (dialogInterface, pos) -> openAppSettings(dialogInterface, pos));
                    alert.setNegativeButton(R.string.cancel, (dialogInterface, pos) -> goBack(dialogInterface, pos));
                    alert.setCancelable(false);
                    alert.create().show();
                }
            }
        }
    }

    /**
     * Leaves this screen, then opens this app's details page in settings as a new task that keeps
     * no history and is excluded from recents.
     */
    private void openAppSettings(DialogInterface dialogInterface, int pos) {
        onBackPressed();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private void goBack(DialogInterface dialogInterface, int pos) {
        onBackPressed();
    }

    /**
     * pendingField is set by onBarcodeClick or by onPickContact before the scanner opens.
     * Dismissing the sheet triggers onScannerDismiss, which stops the camera.
     */
    @Override
    public void handleResult(Result rawResult) {
        pendingField.setText(rawResult.getText());
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * getItem returns the provider name, so the auto-complete field shows and inserts names.
     * getItemId returns the provider id, which the click handlers read by position. Only the first
     * row shows its divider.
     */
    class ProviderAdapter extends ArrayAdapter {
        private final ArrayList items = new ArrayList();

        ProviderAdapter() {
            super(context, R.layout.order_provider_list, R.id.name);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return ((Provider) items.get(position)).getProviderName();
        }

        @Override
        public long getItemId(int position) {
            return ((Provider) items.get(position)).getProviderId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (position == 0) {
                view.findViewById(R.id.divider).setVisibility(VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(GONE);
            }
            return view;
        }

        private void addProvider(Provider provider) {
            items.add(provider);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the id and name of one drop-down row.
     */
    private static class Provider {
        private String providerName;
        private int providerId;
        private boolean selected;

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getProviderId() {
            return providerId;
        }

        public String getProviderName() {
            return providerName;
        }

        public void setProviderId(int providerId) {
            this.providerId = providerId;
        }

        public void setProviderName(String providerName) {
            this.providerName = providerName;
        }
    }
}
