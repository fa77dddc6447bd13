package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ProviderPagerAdapter;
import app.checkout.AlertBuilder;
import app.checkout.AlertHelper;
import app.checkout.PinDialogHelper;
import app.config.DateRange;
import app.settings.TransactionListFragment;

import loading.LoadingDialog;

import util.ApiClient;
import util.BottomMenuBuilder;
import util.MenuNavigator;
import util.ToastHelper;

public class BalanceActivity extends ContactPickerActivity {
    final String fromDateKey  = "s_from_date";
    final String toDateKey    = "s_to_date";
    DateRange dateRange;
    LoadingDialog progressDialog;

    /**
     * Converts a filter date string to epoch milliseconds for the calendar, or returns 0 when it
     * cannot be read.
     */
    private long parseDateToMillis(String dateStr) {
        // Parses the same "dd-MM-yyyy" text that onDateSelected writes, for example "05-03-2024",
        // using the device locale.
        DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date date = sdf.parse(dateStr);
            Objects.requireNonNull(date);
            return date.getTime();
        } catch (ParseException e) {
            // Unparseable text yields 0, which callers treat as "no date" and skip instead of
            // moving the calendar.
            return 0;
        }
    }

    public void menuClickListener(MenuItem item) {
        MenuNavigator.navigate(this, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages of a re-created screen come back empty; the pager drops them for the ones built below.
        buildFragments(TransactionListFragment.class, Fragment::new);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);

        // Without a stored username and token the screen cannot load anything, so it hands off to
        // login and stops before any view is wired.
        if (dataStore.getUsername().isEmpty() || dataStore.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        if (dataStore.getHost().equals("reseller.example")){
            findViewById(R.id.collapsingToolbarLayout).setVisibility(View.GONE);
        }
        // Suppresses the enter animation, matching onBackPressed, so switching between bottom-menu
        // screens does not slide.
        overridePendingTransition(0, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView accountBalance = findViewById(R.id.accountBalance);
        // Shows the last cached balance text at once; the placeholder string stands in until a
        // balance has been stored.
        accountBalance.setText(dataStore.getPrefs().getString("balance_str", getString(R.string.dot3)));

        // Callers can ask for the transfer sheet to open immediately by passing the "transfer"
        // extra.
        if (getIntent().getBooleanExtra("transfer", false)){
            showSendDialog();
            getIntent().removeExtra("transfer");
        }

        MaterialButton addBalance  = findViewById(R.id.addBalance);
        MaterialButton sendBalance = findViewById(R.id.send);

        addBalance.setOnClickListener(this::onAddBalanceClick);
        findViewById(R.id.balance).setOnClickListener(this::onBalanceClick);
        sendBalance.setOnClickListener(this::onSendClick);

        // The filter dates come from the intent, so applying or clearing a filter restarts this
        // activity with new extras instead of mutating state in place.
        dateRange = new DateRange();
        dateRange.setFromDate(getIntent().getStringExtra(fromDateKey));
        dateRange.setToDate(getIntent().getStringExtra(toDateKey));

        BottomNavigationView navigationView = findViewById(R.id.navigation_bottom);

        boolean hideBottomMenu = (Boolean) dataStore.getConfigValue("hide_bottom_menu", false);
        if (!hideBottomMenu) {
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.navb_saldo).setChecked(true);
            // A bottom menu cached from an earlier response is applied before the network answer
            // arrives, so the menu does not flicker back to the default.
            if (dataStore.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuBuilder.build(context, navigationView,
                            new JSONObject(dataStore.getPrefs().getString("custom_bottom_menu", "{}"))
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < menu.size(); i++) {
                styleMenuItem(menu.getItem(i));
            }
        } else {
            toolbar.setNavigationOnClickListener(this::onNavigationBack);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            findViewById(R.id.nestedScrollView).setPadding(0, 0, 0, 0);
            navigationView.setVisibility(View.GONE);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        TabLayout tabLayout  = findViewById(R.id.tabs);

        ProviderPagerAdapter adapter = new ProviderPagerAdapter(getSupportFragmentManager(), getLifecycle());
        // Only the "all" list passes a callback, so the bottom menu is refreshed once per load
        // rather than once per tab.
        adapter.addFragment(new TransactionListFragment("all", dateRange,
                response -> applyCustomBottomMenu(navigationView, response)), null, getString(R.string.all));
        adapter.addFragment(new TransactionListFragment("debet", dateRange, null), null, getString(R.string.debit));
        adapter.addFragment(new TransactionListFragment("kredit", dateRange, null), null, getString(R.string.credit));
        viewPager.setAdapter(adapter);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
            setupTabTitle(adapter, tab, position)
        ).attach();
    }

    private void onAddBalanceClick(View v) {
        // An empty configured deposit URL falls back to the built-in deposit screen; otherwise the
        // URL is opened through the data store.
        if (dataStore.getConfigValue("deposit_url", "").toString().isEmpty()) {
            startActivity(dataStore.createDepositIntent());
        } else {
            dataStore.handleUrl(dataStore.getConfigValue("deposit_url", "").toString());
        }
    }

    private void onBalanceClick(View v) {
        showSendDialog();
    }

    private void onSendClick(View v) {
        startActivity(new Intent(context, SMActivity.class));
    }

    private void onNavigationBack(View v) {
        onBackPressed();
    }

    /**
     * Caches and applies a server-provided bottom menu. When the response succeeds but carries no
     * successful menu, the cache is removed so the default menu returns on the next launch. A
     * failed response leaves the cache untouched.
     */
    private void applyCustomBottomMenu(BottomNavigationView navigationView, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                if (json.has("bottom_menu")
                        && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
                    dataStore.getPrefs().edit().putString("custom_bottom_menu", results.toString()).apply();
                    BottomMenuBuilder.build(context, navigationView, results);
                } else {
                    dataStore.getPrefs().edit().remove("custom_bottom_menu").apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void setupTabTitle(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getTitle(position));
        tab.setCustomView(R.layout.tab_textview2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem filterMenuItem = menu.add(getString(R.string.filter));
        filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View actionView = View.inflate(context, R.layout.filter_menu_item, null);
        // The badge on the filter icon shows only while at least one date bound is set.
        boolean noFilter = dateRange.getFromDate().isEmpty() && dateRange.getToDate().isEmpty();
        if (noFilter) {
            actionView.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        filterMenuItem.setActionView(actionView);
        actionView.setOnClickListener(this::onFilterMenuClick);
        return true;
    }

    private void onFilterMenuClick(View v) {
        showFilterDialog();
    }

    /**
     * Runs once the sheet is shown, when its height is known, so the peek height can expand the
     * sheet fully instead of half-open.
     */
    private void setupTransferSheet(View view, TextInputEditText user,
            TextInputLayout userTextInput, TextInputLayout passwdTextInput,
            TextInputEditText passwd, TextInputEditText note, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        EditText amount = view.findViewById(R.id.amount);
        // The amount field is reformatted with thousands separators while typing; the separators
        // are stripped again before sending.
        amount.addTextChangedListener(new AmountFormatWatcher(this, amount));
        view.findViewById(R.id.button).setOnClickListener(button ->
            validateAndSend(user, userTextInput, amount, passwdTextInput, passwd, note, button)
        );
    }

    private void applyUserSelection(TextInputEditText user, String phone, String name, String photo) {
        setTextAndCursor(user, phone);
    }

    private void onUserPickerClick(TextInputEditText user, View endIconView) {
        showContactPicker(user, (phone, name, photo) ->
            applyUserSelection(user, phone, name, photo)
        );
    }

    /**
     * Checks every field before returning, so all errors show together. Thresholds: recipient at
     * least 4 characters, formatted amount at least 3 characters (for example "100"), password at
     * least 6 when the field is visible.
     */
    private void validateAndSend(TextInputEditText user, TextInputLayout userTextInput,
            EditText amount, TextInputLayout passwdTextInput, TextInputEditText passwd,
            TextInputEditText note, View button) {
        boolean errors = false;
        if (user.getText() == null || user.getText().length() < 4) {
            userTextInput.setError(getString(R.string.error_phone));
            errors = true;
        }
        if (amount.getText() == null || amount.getText().length() < 3) {
            ToastHelper.make(context, getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            errors = true;
        }
        if (passwdTextInput.getVisibility() == View.VISIBLE &&
                (passwd.getText() == null || passwd.getText().length() < 6)) {
            passwdTextInput.setError(getString(R.string.password_length_helper));
            errors = true;
        }
        if (!errors) {
            // A hidden password field means the transfer is confirmed with a PIN instead
            if (passwdTextInput.getVisibility() == View.GONE) {
                PinDialogHelper pinDialogHelper = new PinDialogHelper(this);
                pinDialogHelper.setListener(new PinConfirmListener(this, user, amount, note)).showDialog();
            } else {
                // The password path sends an empty PIN; the PIN path in PinConfirmListener sends
                // an empty password. The server sees exactly one of them filled.
                sendBalance(
                    user.getText().toString(),
                    amount.getText().toString().replaceAll("[^\\d]", ""),
                    note.getText() == null ? "" : note.getText().toString(),
                    passwd.getText() != null ? passwd.getText().toString() : "",
                    ""
                );
            }
        }
    }

    /**
     * Sends a balance transfer. The loading dialog is created lazily and reused, and it is not
     * cancelable, so the user cannot fire a second request while one is pending.
     */
    final void sendBalance(String user, String amount, String note, String passwd, String pin) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        Map<String, String> params = dataStore.buildRequestParams();
        params.put("phone_number", user);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", passwd);
        params.put("pin", pin);
        params.put("submit", "send");
        new ApiClient(this).request(
            dataStore.buildApiUrl("send-balance"), 
            params, 
            new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String responseData){
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(responseData);
                        if (json.getBoolean("success")) {
                            ToastHelper.make(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                            // On success the activity restarts itself with the same intent so the
                            // balance and history reload; the empty "animation" extra is read by
                            // the restarted screen.
                            startActivity(getIntent().putExtra("animation", ""));
                            finish();
                        } else {
                            AlertHelper.showMessage(context, json.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        AlertHelper.showMessage(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String errorMessage){
                    progressDialog.dismiss();
                    AlertHelper.showMessage(context, errorMessage, false);
                }
            }
        );
    }

    private void showSendDialog() {
        View sheetView = View.inflate(context, R.layout.send_balance_dialog, null);
        ((TextView) sheetView.findViewById(R.id.title)).setText(R.string.send_balance);
        TextInputEditText user  = sheetView.findViewById(R.id.user),
            note   = sheetView.findViewById(R.id.note),
            passwd = sheetView.findViewById(R.id.password);
        // The TextInputLayout is the grandparent of the edit text because the layout wraps the
        // field in an inner frame; the casts depend on that nesting.
        TextInputLayout userTextInput   = (TextInputLayout) user.getParent().getParent(),
            passwdTextInput = (TextInputLayout) passwd.getParent().getParent();
        userTextInput.setEndIconOnClickListener(v -> onUserPickerClick(user, v));
        user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Any error on the recipient field clears as soon as the user edits it.
                userTextInput.setErrorEnabled(false);
            }
        });
        boolean isPinTrxEnabled = dataStore.isPinTrxEnabled();
        // With PIN transactions enabled the password field is hidden, which validateAndSend reads
        // as the signal to ask for a PIN, and the note becomes the last field.
        if (isPinTrxEnabled) {
            passwdTextInput.setVisibility(View.GONE);
            note.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(dialogInterface ->
            setupTransferSheet(sheetView, user, userTextInput, passwdTextInput, passwd, note, dialogInterface)
        );
        dialog.show();
    }

    private void setupFilterSheet(View view, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        TextInputEditText startDate = view.findViewById(R.id.sDate1),
            endDate   = view.findViewById(R.id.sDate2);
        startDate.setText(dateRange.getFromDate());
        endDate.setText(dateRange.getToDate());
        startDate.setOnClickListener(new BalanceActivity.DateClickListener(startDate,
            getResources().getString(R.string.from_date)));
        endDate.setOnClickListener(new BalanceActivity.DateClickListener(endDate,
            getResources().getString(R.string.to_date)));
        view.findViewById(R.id.sButton1).setOnClickListener(button ->
            onApplyFilterClick(dialogInterface, button)
        );
        view.findViewById(R.id.sButton2).setOnClickListener(button ->
            onClearFilterClick(dialogInterface, button)
        );
        startDate.addTextChangedListener(new DateTextWatcher(fromDateKey));
        endDate.addTextChangedListener(new DateTextWatcher(toDateKey));
    }

    /**
     * Applying the filter restarts the activity with the chosen dates; the tab fragments only read
     * the range when they are created.
     */
    private void onApplyFilterClick(DialogInterface dialogInterface, View button) {
        dialogInterface.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(fromDateKey, dateRange.getFromDate());
        intent.putExtra(toDateKey, dateRange.getToDate());
        startActivity(intent);
        finish();
    }

    /**
     * Clearing passes empty strings rather than dropping the extras, so the restarted screen sees
     * "no filter".
     */
    private void onClearFilterClick(DialogInterface dialogInterface, View button) {
        dialogInterface.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(fromDateKey, "");
        intent.putExtra(toDateKey, "");
        startActivity(intent);
        finish();
    }

    private void showFilterDialog() {
        View sheetView = View.inflate(context, R.layout.balance_filter_dialog, null);
        ((TextView) sheetView.findViewById(R.id.title)).setText(R.string.filter);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(sheetView);
        dialog.setOnShowListener(dialogInterface ->
            setupFilterSheet(sheetView, dialogInterface)
        );
        dialog.show();
    }

    /**
     * Copies the edited date text into the shared range, keyed by which field it watches.
     */
    class DateTextWatcher implements TextWatcher {
        String key;
        DateTextWatcher(String key) {
            this.key = key;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            switch (key) {
                case fromDateKey: dateRange.setFromDate(s.toString()); break;
                case toDateKey:   dateRange.setToDate(s.toString());
            }
        }
    }

    class DateClickListener implements View.OnClickListener {
        String label;
        TextInputEditText dateField;

        DateClickListener(TextInputEditText dateField, String label) {
            this.dateField = dateField;
            this.label = label;
        }

        @Override
        public void onClick(View view) {
            CalendarView calendarView = new CalendarView(context);
            // Future dates cannot be picked.
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            long fromDate;
            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!dateRange.getFromDate().isEmpty()) {
                    fromDate = parseDateToMillis(dateRange.getFromDate());
                    if (fromDate != 0) {
                        calendarView.setDate(fromDate);
                    }
                }
            } else {
                // The end-date picker cannot go before the chosen start date, so the range cannot
                // be inverted from this dialog.
                fromDate = parseDateToMillis(dateRange.getFromDate());
                if (fromDate != 0) {
                    calendarView.setMinDate(fromDate);
                }
                if (!dateRange.getToDate().isEmpty()) {
                    long toDate = parseDateToMillis(dateRange.getToDate());
                    if (toDate != 0) {
                        calendarView.setDate(toDate);
                    }
                }
            }
            // Clearing the field once the calendar has its date means a dismissed picker leaves the
            // bound empty instead of keeping the old value.
            dateField.setText("");
            Dialog dialog = new AlertBuilder(context)
                    .setTitle(label)
                    .setView(calendarView).create();
            // The change listener is attached only after the dialog shows, so setting the initial
            // date above does not count as a selection.
            dialog.setOnShowListener(dialogInterface ->
                attachDateListener(calendarView, dialogInterface)
            );
            dialog.show();
        }

        private void attachDateListener(CalendarView calendarView, DialogInterface dialogInterface) {
            calendarView.setOnDateChangeListener((cv, y, m, d) ->
                onDateSelected(dialogInterface, cv, y, m, d)
            );
        }

        private void onDateSelected(DialogInterface dialogInterface, CalendarView cv, int year, int month, int dayOfMonth) {
            String d = String.valueOf(dayOfMonth);
            // CalendarView months are zero-based. Day and month are padded to two digits, so
            // 2024/2/5 becomes "05-03-2024".
            String m = String.valueOf(month + 1);
            String y = String.valueOf(year);
            d = d.length() == 1 ? "0" + d : d;
            m = m.length() == 1 ? "0" + m : m;
            String dateStr = d + "-" + m + "-" + y;
            dateField.setText(dateStr);
            dialogInterface.dismiss();
        }
    }
}
