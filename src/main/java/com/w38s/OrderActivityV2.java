/*
 * Runs the order screen for one product. It reads the product id and optional provider hints from
 * the launching intent, then takes vouchers and phone-number validators from the app cache, or
 * fetches them together with the balance from the API when the cache is empty. It then configures
 * the customer id and phone fields. Provider tabs, each a pager page listing that provider's
 * vouchers, come from the intent's provider, or appear as the typed phone number matches validator
 * regexes. Tapping a voucher opens an OrderFlow that reports back through PaymentCallback. The
 * barcode scanner, voice input and date picker all write into activeInput. pendingAction tells the
 * shared result launcher which launch a result answers.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.zxing.Result;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ProductListAdapter;
import app.adapter.ProviderPagerAdapter;

import app.settings.ProviderFragment;

import app.config.PpobProduct;
import app.config.ProductInfo;

import util.ApiClient;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.OrderFlow;

import loading.LoadingDialog;

public class OrderActivityV2 extends ContactPickerActivity implements ZXingScannerView.ResultHandler {
    /**
     * Vouchers of this product, filtered by providerLabels; replaced after each successful API
     * load.
     */
    ArrayList<PpobProduct> providerItems;
    /**
     * Provider id to tab label, parsed from the "provider_ids" extra in the extra's order; null
     * when that extra is absent, and then tabs use provider names.
     */
    LinkedHashMap<String, String> providerLabels;
    /**
     * Provider id string to provider name, rebuilt by refreshForm; detectProviders drops matched
     * ids that are not keys here.
     */
    HashMap<String, String> providerNames;
    /**
     * Each entry holds a "regex" string and a "providers" array of int ids, read by
     * detectProviders.
     */
    JSONArray validators;

    TabLayout providerTabs;
    ViewPager2 providerPager;

    TextInputEditText customerIdInput;
    TextInputEditText phoneInput;
    TextInputLayout customerIdLabel;
    TextInputLayout phoneLabel;

    ProductInfo productInfo;

    /**
     * Set when the intent names a provider; refreshForm clears it and providerId again if no
     * voucher belongs to that provider.
     */
    boolean providerSelected = false;
    int providerId = 0;

    TextWatcher phoneWatcher;
    /**
     * Phone text whose match produced the current tabs; any later text that starts with it skips
     * detection entirely.
     */
    String lastMatchedPrefix;

    BottomSheetDialog scannerSheet;
    ZXingScannerView scanner;
    /**
     * Field that receives the next scan or speech result; set just before the scanner or
     * recognizer is opened.
     */
    EditText activeInput;

    ActivityResultLauncher<Intent> activityLauncher;
    ActivityResultLauncher<String[]> locationPermissionLauncher;

    final int modeLocation = 1;
    final int modeSpeech = 3;
    final int modeDate = 2;
    /**
     * Set before each activityLauncher launch so handleActivityResult can tell a location-settings
     * return from a speech result.
     */
    int pendingAction = 0;

    /**
     * Set by refreshForm from the customer id label; they pick the end icon in showOrderDialog and
     * the action in PaymentCallback.onPickContact.
     */
    boolean requiresBarcode;
    boolean requiresDate;

    /**
     * Builds a fresh scanner view on each call and shows it in a bottom sheet; the camera runs
     * only while the sheet is open.
     */
    private void showScannerSheet() {
        View view = View.inflate(context, R.layout.barcode_scanner, null);
        scanner = new ZXingScannerView(this);
        ((ViewGroup) view.findViewById(R.id.content_frame)).addView(scanner);
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(view);
        scannerSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                BottomSheetDialog dialog = (BottomSheetDialog) d;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                    // Peek height equal to the screen height makes the sheet open at full height
                    // instead of half-collapsed.
                    behavior.setPeekHeight(displayMetrics.heightPixels);

                    // The camera starts only after the sheet is on screen and its container was
                    // found; if the container is missing the camera is never started.
                    scanner.setResultHandler(OrderActivityV2.this);
                    scanner.startCamera();
                }
            }
        });
        scannerSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing scanner also keeps onResume from restarting a camera for a sheet that
                // is gone.
                if (scanner != null) {
                    scanner.stopCamera();
                    scanner = null;
                }
            }
        });
        scannerSheet.show();
    }

    /**
     * Shows a calendar and writes the first tapped day as dd/mm/yyyy, then closes. CalendarView
     * months are zero-based, so day 5 with month index 2 becomes "05/03/" followed by the
     * four-digit year.
     */
    final void showDatePicker(EditText editText) {
        CalendarView calendarView = new CalendarView(context);
        Dialog dialog = new AlertBuilder(context).setView(calendarView).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                        String day = String.valueOf(dayOfMonth);
                        String mth = String.valueOf(month + 1);
                        String yr = String.valueOf(year);
                        if (day.length() == 1) day = "0" + day;
                        if (mth.length() == 1) mth = "0" + mth;
                        editText.setText(day + "/" + mth + "/" + yr);
                        // The dialog closes on the first date change, so one tap both picks and
                        // confirms.
                        d.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Starts free-form speech recognition; handleActivityResult writes the top result, with
     * whitespace removed, into editText.
     */
    private void startVoiceInput(EditText editText) {
        activeInput = editText;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        pendingAction = modeSpeech;
        activityLauncher.launch(intent);
    }

    /**
     * On API 23 and up the camera permission is checked at run time; when it is missing, the
     * request uses code 101 and onRequestPermissionsResult opens the sheet once it is granted.
     * Older versions grant it at install, so the sheet opens at once.
     */
    final void scanBarcodeInto(EditText editText) {
        activeInput = editText;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                showScannerSheet();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
            }
        } else {
            showScannerSheet();
        }
    }

    private void resetState() {
    }

    /**
     * Rebuilds providerNames from providerItems, decides whether the intent's provider can be
     * shown directly, then shows and focuses the needed fields. Runs from onCreate when cached
     * data exist and after every successful loadBalance.
     */
    private void refreshForm() {
        resetState();

        boolean found = false;
        providerNames = new HashMap<>();
        for (int i = 0; i < providerItems.size(); i++) {
            PpobProduct product = providerItems.get(i);
            // found is true only when at least one voucher belongs to providerId, so a provider id
            // with no vouchers falls back to phone-based detection.
            if (product.getProviderId() == providerId) found = true;
            if (!providerNames.containsKey(String.valueOf(product.getProviderId())))
                providerNames.put(String.valueOf(product.getProviderId()), product.getProviderName());
        }

        if (found) {
            //Stop detecting providers from the phone number
            phoneInput.removeTextChangedListener(phoneWatcher);
            //Show provider tabs
            ArrayList<String> ids = new ArrayList<>();
            // With a provider_ids list, every listed id gets a tab in list order, not only the
            // pre-selected one.
            if (providerLabels != null) {
                for (String id : providerLabels.keySet()) ids.add(String.valueOf(id));
            } else {
                ids.add(String.valueOf(providerId));
            }

            showProviderTabs(ids);
        } else {
            providerSelected = false;
            providerId = 0;
        }

        //Now show all required form
        LinearLayout layoutCId = findViewById(R.id.customerIdLayout);
        LinearLayout layoutPhone = findViewById(R.id.phoneLayout);
        if (productInfo.getCustomerIdLabel() != null) {
            customerIdLabel.setHint(productInfo.getCustomerIdLabel());
            layoutCId.setVisibility(View.VISIBLE);

            // Matching ignores case; a label containing both a scan word and "tanggal" counts only
            // as a barcode field because of the else-if.
            if (productInfo.getCustomerIdLabel().toLowerCase().contains("barcode") || productInfo.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                requiresBarcode = true;
            } else if (productInfo.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                requiresDate = true;
            }

            // With no provider chosen, focus goes here first, and the phone check below can move
            // it again.
            if (!providerSelected) customerIdInput.requestFocus();
        }
        // When the phone is not required its block is hidden, but an empty field is still filled
        // from the stored user_phone preference, and showOrderDialog passes that value to
        // OrderFlow.
        if (!productInfo.isPhoneRequired() && phoneInput.getText() != null && phoneInput.getText().toString().isEmpty())
            phoneInput.setText(app.getPrefs().getString("user_phone", ""));
        layoutPhone.setVisibility(productInfo.isPhoneRequired() ? View.VISIBLE : View.GONE);
        // With the phone block gone, the customer id block is the last field and loses its bottom
        // margin.
        if (layoutCId.getVisibility() == View.VISIBLE && layoutPhone.getVisibility() == View.GONE)
            ((LinearLayout.LayoutParams) layoutCId.getLayoutParams()).bottomMargin = 0;
        if (!providerSelected && layoutPhone.getVisibility() == View.VISIBLE)
            phoneInput.requestFocus();

        // Intent values are applied last, so they replace the stored-phone prefill; a phone set
        // here also reaches phoneWatcher if it is still attached.
        if (getIntent().getStringExtra("phone") != null)
            phoneInput.setText(getIntent().getStringExtra("phone"));

        if (getIntent().getStringExtra("customer_id") != null)
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
    }

    /**
     * Replaces the tabs and pages with one page per provider id string in ids. Each id must parse
     * as an int, because it is compared with voucher provider ids. An empty list leaves both views
     * hidden.
     */
    private void showProviderTabs(ArrayList<String> ids) {
        //Hide all tabs and pager
        providerPager.setVisibility(View.GONE);
        providerTabs.setVisibility(View.GONE);

        //Populate tabs and pager & adapter
        if (ids.size() > 0) {
            providerTabs.removeAllTabs();

            //Populate Pager
            ProviderPagerAdapter pagerAdapter = new ProviderPagerAdapter(getSupportFragmentManager(), getLifecycle());

            for (int i = 0; i < ids.size(); i++) {
                ArrayList<PpobProduct> finalItems = new ArrayList<>();

                // Each page gets only the vouchers whose provider id equals this tab's id, in
                // providerItems order.
                for (int j = 0; j < providerItems.size(); j++) if (providerItems.get(j).getProviderId() == Integer.parseInt(ids.get(i))) finalItems.add(providerItems.get(j));

                // The page is keyed by provider id and titled with the provider's name; tapping a
                // voucher calls showOrderDialog with that page's adapter and position.
                pagerAdapter.addFragment(new ProviderFragment(this, finalItems, (adapter, position, item) -> OrderActivityV2.this.showOrderDialog(adapter, position, item)), ids.get(i), providerNames.get(ids.get(i)));
            }

            providerPager.setAdapter(pagerAdapter);

            //Populate Tabs
            new TabLayoutMediator(providerTabs, providerPager, (tab, position) -> configureTab(pagerAdapter, tab, position)).attach();

            for (int i = 0; i < providerTabs.getTabCount(); i++) {
                // Child 0 of the TabLayout is the strip holding the tab views, so child i is the
                // view for tab i.
                View tabView = ((ViewGroup) providerTabs.getChildAt(0)).getChildAt(i);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();

                int leftMargin, rightMargin;

                // Margins are 16dp on the outer edge of the first and last tabs and 6dp elsewhere;
                // a single tab gets 16dp left and 6dp right. At density 2.0 that is 32px and 12px.
                if (providerTabs.getTabCount() == 1) {
                    leftMargin = dpToPx(16);
                    rightMargin = dpToPx(6);
                } else {
                    if (i == 0) {
                        leftMargin = dpToPx(16);
                        rightMargin = dpToPx(6);
                    } else {
                        leftMargin = (i == providerTabs.getTabCount() - 1) ? dpToPx(6) : dpToPx(6);
                        rightMargin = (i == providerTabs.getTabCount() - 1) ? dpToPx(16) : dpToPx(6);
                    }
                }

                params.setMargins(leftMargin, 0, rightMargin, 0);
                tabView.requestLayout();
            }

            // A second pass over the same strip sets the app font in bold on each tab's text view.
            ViewGroup slidingTabStrip = (ViewGroup) providerTabs.getChildAt(0);
            int tabCount = slidingTabStrip.getChildCount();

            for (int i = 0; i < tabCount; i++) {
                ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);
                for (int j = 0; j < tab.getChildCount(); j++) {
                    View tabElement = tab.getChildAt(j);
                    if (tabElement instanceof TextView)
                        ((TextView) tabElement).setTypeface(getAppFont(), Typeface.BOLD);
                }
            }

            providerTabs.setVisibility(View.VISIBLE);
            providerPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the system display density and truncates, so 6dp at density 1.5 gives 9px and 16dp at
     * density 2.75 gives 44px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * With GPS off, shows a non-cancelable dialog offering location settings or leaving the
     * screen; with GPS on, asks the app for a location. Nothing happens if there is no location
     * service.
     */
    private void checkLocationService() {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (service != null) {
            boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!enabled) {
                AlertBuilder builder = new AlertBuilder(context);
                builder.setIcon(R.drawable.ic_location_on_black_24dp);
                builder.setTitle("Layanan Lokasi");
                builder.setMessage("Untuk melakukan pembelian, harap aktifkan layanan lokasi anda.");
                // openLocationSettings sets pendingAction, so returning from settings runs this
                // check again through handleActivityResult.
                builder.setPositiveButton("Buka Pengaturan", this::openLocationSettings);
                builder.setNegativeButton(R.string.cancel, this::goBack);
                builder.setCancelable(false);
                builder.create().show();
            } else {
                app.requestLocation();
            }
        }
    }

    /**
     * Fetches balance, validators and this product's vouchers in one request behind a
     * non-cancelable loading dialog. With refreshPhone, the phone text is set again afterwards so
     * detection runs against the new validators.
     */
    private void loadBalance(boolean refreshPhone) {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        dialog.show();
        Map<String, String> params = app.buildRequestParams();
        // Request keys ask for the balance, the validators, and the vouchers of this product id.
        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", productInfo.getId());

        new ApiClient(this).request(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject responses = new JSONObject(response);

                    // A success reply must carry "balance"; if it is missing, getJSONObject throws
                    // and the JSONException branch shows the message.
                    if (responses.getBoolean("success")) {
                        if (responses.has("validators")) {
                            validators = responses.getJSONObject("validators").getJSONArray("results");
                            app.setValidators(validators);
                        }
                        if (responses.has("vouchers")) {
                            app.saveVouchers(productInfo.getId(), responses.getJSONObject("vouchers").getJSONArray("results"));
                            // Saved vouchers are read back through the same provider filter used
                            // in onCreate, so providerItems matches the fresh data.
                            providerItems = app.getFilteredVouchers(productInfo.getId(), providerLabels);
                        }
                        app.getPrefs().edit().putString("balance_str", responses.getJSONObject("balance").getJSONObject("results").getString("balance_str")).apply();

                        // Clearing the prefix makes the next phone change run detection even when
                        // the text is unchanged.
                        lastMatchedPrefix = null;
                        refreshForm();

                        // Setting the same text fires phoneWatcher if it is still attached;
                        // refreshForm detaches it when the intent's provider was found.
                        if (refreshPhone && phoneInput.getText() != null)
                            phoneInput.setText(phoneInput.getText().toString());
                    } else {
                        AlertHelper.showMessage(context, responses.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showMessage(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                dialog.dismiss();
                AlertHelper.showMessage(context, errorMessage, false);
            }
        });
    }

    /**
     * Tests the number against every validator regex. Providers of all matching validators are
     * merged, with duplicates and unknown ids dropped and first-seen order kept. Example: "0812"
     * matches, so the prefix becomes "0812"; typing "08123" then skips, but deleting back to "081"
     * runs detection again.
     */
    private void detectProviders(String phoneNumber) {
        if (lastMatchedPrefix != null && phoneNumber.startsWith(lastMatchedPrefix)) return;

        try {
            ArrayList<String> matchedProviders = new ArrayList<>();

            for (int i = 0; i < validators.length(); i++) {
                JSONObject validator = validators.getJSONObject(i);
                // find() accepts a match anywhere in the number unless the regex itself is
                // anchored; patterns are compiled on every call.
                Matcher matcher = Pattern.compile(validator.getString("regex")).matcher(phoneNumber);
                if (matcher.find()) {
                    // The prefix is the whole current text, taken from the last validator that
                    // matched.
                    lastMatchedPrefix = phoneNumber;

                    JSONArray vProviders = validator.getJSONArray("providers");
                    for (int j = 0; j < vProviders.length(); j++) {
                        String vProviderId = String.valueOf(vProviders.getInt(j));
                        if (providerNames.containsKey(vProviderId)) {
                            if (!matchedProviders.contains(vProviderId))
                                matchedProviders.add(vProviderId);
                        }
                    }
                }
            }

            if (matchedProviders.size() > 0) {
                showProviderTabs(matchedProviders);
            } else {
                // With no match the tabs hide and the prefix clears, so the next keystroke tries
                // again.
                providerPager.setVisibility(View.GONE);
                providerTabs.setVisibility(View.GONE);
                lastMatchedPrefix = null;
            }
        } catch (JSONException e) {
            // A malformed validator only logs; tabs already shown stay as they were.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages of a re-created screen come back empty; the pager drops them for the ones built below.
        buildFragments(ProviderFragment.class, Fragment::new);
        super.onCreate(savedInstanceState);

        // Both launchers are registered in onCreate because the Activity Result API requires
        // registration before the activity is started.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::handlePermissionResult);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        setContentView(R.layout.order_activity_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(this::onNavigateUp);
        }

        String productId;

        // Product id is taken from "product_id", then "key", then "id"; without any of them the
        // screen closes.
        if (getIntent().getStringExtra("product_id") != null) productId = getIntent().getStringExtra("product_id");
        else if (getIntent().getStringExtra("key") != null) productId = getIntent().getStringExtra("key");
        else if (getIntent().getStringExtra("id") != null) productId = getIntent().getStringExtra("id");
        else {
            productId = null;
        }

        if (productId == null) {
            // Returning here skips the view lookups below, so no other method may run after this
            // exit.
            onBackPressed();
            return;
        }

        // A non-zero "provider_id" wins over "provider_ids". The list format is id|label joined by
        // ';', with an optional label. Example: "5|Alpha;7" gives labels {5:"Alpha", 7:""} and
        // providerId 5. A non-numeric id makes parseInt throw.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            providerSelected = true;
            providerId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            String[] parts = getIntent().getStringExtra("provider_ids").split(";");
            providerLabels = new LinkedHashMap<>();

            for (String part : parts) {
                String[] pair = part.split("\\|", 2);
                providerLabels.put(pair[0], (pair.length > 1 ? pair[1] : ""));
                // Only the first non-zero id becomes the selected provider; later entries only add
                // labels.
                if (providerId == 0) {
                    providerSelected = true;
                    providerId = Integer.parseInt(pair[0]);
                }
            }
        }

        productInfo = app.findProduct(productId);

        if (productInfo == null) {
            onBackPressed();
            return;
        }

        providerItems = app.getFilteredVouchers(productInfo.getId(), providerLabels);
        // If either cache is empty, the check at the end of onCreate calls loadBalance instead of
        // refreshForm.
        validators = app.getValidators();

        customerIdInput = findViewById(R.id.customerID);
        phoneInput = findViewById(R.id.phoneNumber);

        customerIdLabel = findViewById(R.id.customerIdLabel);
        phoneLabel = findViewById(R.id.phoneNumberLabel);

        providerTabs = findViewById(R.id.tabs);
        providerPager = findViewById(R.id.pager);

        // The watcher detaches itself while detection runs so that any edit made during it does
        // not re-enter afterTextChanged, then attaches again.
        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneInput.removeTextChangedListener(this);
                detectProviders(normalizePhoneNumber(s.toString()));
                phoneInput.addTextChangedListener(this);
            }
        };

        phoneInput.addTextChangedListener(phoneWatcher);

        if (!(productInfo.getCustomerIdLabel() == null || productInfo.getCustomerIdLabel().isEmpty()))
            customerIdLabel.setHint(productInfo.getCustomerIdLabel());
        if (!(productInfo.getPhoneLabel() == null || productInfo.getPhoneLabel().isEmpty()))
            phoneLabel.setHint(productInfo.getPhoneLabel());

        // "number" gives a numeric keypad, "email" an email keyboard, and any other non-null type
        // plain text; null keeps the layout's type.
        if (productInfo.getCustomerIdType() != null) {
            if (productInfo.getCustomerIdType().equals("number")) {
                customerIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (productInfo.getCustomerIdType().equals("email")) {
                customerIdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                customerIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        // For the phone the default is reversed: "text" and "email" are explicit, and any other
        // value means numeric.
        if (productInfo.getPhoneType() != null) {
            if (productInfo.getPhoneType().equals("text")) {
                phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (productInfo.getPhoneType().equals("email")) {
                phoneInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        // Header colour comes from the intent only when the app does not force fixed colours;
        // Color.parseColor throws on a value it cannot parse.
        if (!app.useFixedColors() && getIntent().hasExtra("attr_background_color") && !getIntent().getStringExtra("attr_background_color").isEmpty()) {
            int color = Color.parseColor(getIntent().getStringExtra("attr_background_color"));
            getWindow().setStatusBarColor(color);
            toolbar.setBackgroundColor(color);
            findViewById(R.id.header).setBackgroundColor(color);
        }

        ImageView icon;
        View hiddenIcon;
        // Exactly one of the two icon views is shown, picked by attr_circle_icon, and Picasso
        // loads into that one.
        if (getIntent().getBooleanExtra("attr_circle_icon", false)) {
            icon = findViewById(R.id.iconCircle);
            icon.setVisibility(View.VISIBLE);
            hiddenIcon = findViewById(R.id.icon);
        } else {
            icon = findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            hiddenIcon = findViewById(R.id.iconCircle);
        }
        hiddenIcon.setVisibility(View.GONE);

        // The intent's title and icon are used only when both are present and non-empty; otherwise
        // the product name and the product's /assets/<id>.png image are used.
        if (getIntent().hasExtra("attr_title") && !getIntent().getStringExtra("attr_title").isEmpty() && getIntent().hasExtra("attr_icon") && !getIntent().getStringExtra("attr_icon").isEmpty()) {
            ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("attr_title"));
            Picasso.get()
                    .load(getIntent().getStringExtra("attr_icon"))
                    .error(R.drawable.image_broken)
                    .into(icon);
        } else {
            ((TextView) findViewById(R.id.title)).setText(productInfo.getName());
            Picasso.get()
                    .load(app.ensureAbsoluteUrl("/assets/" + productInfo.getId() + ".png"))
                    .error(R.drawable.image_broken)
                    .into(icon);
        }

        // Pairs of buttons open the contact picker, barcode scanner and voice input, the first of
        // each pair for customer id and the second for phone.
        findViewById(R.id.c1).setOnClickListener(this::onCustomerPickerClick);
        findViewById(R.id.c2).setOnClickListener(this::onPhonePickerClick);

        findViewById(R.id.s1).setOnClickListener(this::onCustomerBarcodeClick);
        findViewById(R.id.s2).setOnClickListener(this::onPhoneBarcodeClick);

        findViewById(R.id.f1).setOnClickListener(this::onCustomerVoiceClick);
        findViewById(R.id.f2).setOnClickListener(this::onPhoneVoiceClick);

        //Check if is providers and validators have been initialized
        if (providerItems.size() > 0 && validators.length() > 0) {
            refreshForm();
        } else {
            loadBalance(false);
        }
    }

    /**
     * The refresh action always sits in the toolbar and reloads everything with a phone re-check.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem refresh = menu.add(R.string.refresh);
        refresh.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refresh.setIcon(R.drawable.ic_baseline_refresh_white_24);
        refresh.setOnMenuItemClickListener(this::onRefreshSelected);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera while paused; onResume restarts it only when the scanner still
        // exists, meaning the sheet was left open.
        if (scanner != null) scanner.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the code used by scanBarcodeInto; a denial does nothing, so the scan button can
        // simply be tapped again.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScannerSheet();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        activeInput.setText(rawResult.getText());

        if (scannerSheet != null) scannerSheet.dismiss();
    }

    /**
     * Tab text is the non-empty provider_ids label for the page's provider key, otherwise the page
     * title, which is the provider name. With labels {5:"Alpha", 7:""}, tab 5 reads "Alpha" and
     * tab 7 shows its provider name.
     */
    private void configureTab(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {
        CharSequence title;

        //Get tab name
        if (providerLabels != null) {
            String providerKey = adapter.getKey(position);

            if (providerKey != null && providerLabels.containsKey(providerKey) && providerLabels.get(providerKey) != null && !providerLabels.get(providerKey).isEmpty())
                title = providerLabels.get(providerKey);
            else title = adapter.getTitle(position);
        } else {
            title = adapter.getTitle(position);
        }

        //Apply title
        tab.setText(title);
    }

    private void openLocationSettings(DialogInterface d, int i) {
        pendingAction = modeLocation;
        activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void goBack(DialogInterface d, int i) {
        onBackPressed();
    }

    private void handleActivityResult(ActivityResult result) {
        // A non-OK return from location settings runs the GPS check again, and that check shows
        // the dialog again while GPS stays off.
        if (pendingAction == modeLocation) {
            if (result.getResultCode() != Activity.RESULT_OK) checkLocationService();
        } else if (pendingAction == modeSpeech) {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (activeInput != null) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the top alternative is used, with all whitespace removed, so "12 34 5"
                    // becomes "12345".
                    activeInput.setText(results.get(0).replaceAll("\\s+", ""));
                }
            }
        }
    }

    /**
     * Closes the order screen, then opens this app's system details page in a new task that stays
     * out of history and recents.
     */
    private void openAppSettings(DialogInterface d, int i) {
        onBackPressed();
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setData(Uri.parse("package:" + context.getPackageName()));
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(myAppSettings);
    }

    private void onCustomerBarcodeClick(View v) {
        scanBarcodeInto(customerIdInput);
    }

    private void onPhoneBarcodeClick(View v) {
        scanBarcodeInto(phoneInput);
    }

    private void onCustomerVoiceClick(View v) {
        startVoiceInput(customerIdInput);
    }

    private void onPhoneVoiceClick(View v) {
        startVoiceInput(phoneInput);
    }

    private void onCancelDialog(DialogInterface d, int i) {
        onBackPressed();
    }

    /**
     * Only the fine-location entry is acted on: granted leads to the GPS check, denied to a
     * non-cancelable dialog offering app settings or leaving.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            String permission = entry.getKey();

            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (entry.getValue()) {
                    checkLocationService();
                } else {
                    AlertBuilder builder = new AlertBuilder(context);
                    builder.setIcon(R.drawable.ic_location_on_black_24dp);
                    builder.setTitle("Layanan Lokasi");
                    builder.setMessage("Untuk melakukan pembelian, harap izinkan aplikasi untuk mengakses lokasi anda.");
                    builder.setPositiveButton("Buka Perizinan", this::openAppSettings);
                    builder.setNegativeButton(R.string.cancel, this::onCancelDialog);
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    private void onNavigateUp(View v) {
        onBackPressed();
    }

    private void onCustomerPickerClick(View v) {
        showContactOptions(v, customerIdInput);
    }

    private void onPhonePickerClick(View v) {
        showContactOptions(v, phoneInput);
    }

    /**
     * Returning false leaves the click unconsumed, so the activity's normal options-item handling
     * still runs after the reload starts.
     */
    private boolean onRefreshSelected(MenuItem item) {
        loadBalance(true);
        return false;
    }

    /**
     * Opens checkout for the tapped voucher with the current phone and customer id text. The end
     * icon follows requiresBarcode, then requiresDate, matching the order
     * PaymentCallback.onPickContact checks. Favorite changes are written back into the tapped row.
     */
    private void showOrderDialog(ProductListAdapter adapter, int position, PpobProduct item) {
        OrderFlow of = new OrderFlow(this);
        of.setFavoriteListener((voucherId, favorite) -> updateFavorite(adapter, position, voucherId, favorite));
        of.setPhoneSkipped(true);
        of.setVoucher(item);

        if(phoneInput.getText()!=null) of.setPhone(phoneInput.getText().toString());

        if (customerIdInput.getText() != null) {
            of.setCustomerId(customerIdInput.getText().toString());
            if (requiresBarcode) of.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
            else if (requiresDate) of.setEndIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
        }

        of.setCheckoutListener(new PaymentCallback(this));

        of.showOrderFlow();
    }

    /**
     * Reads the row's product, sets the flag, and hands it back to the adapter at the same
     * position; voucherId is not consulted.
     */
    private static void updateFavorite(ProductListAdapter adapter, int position, int voucherId, boolean favorite) {
        PpobProduct product = adapter.getItem(position);
        product.setFavorite(favorite);
        adapter.updateItem(position, product);
    }
}
