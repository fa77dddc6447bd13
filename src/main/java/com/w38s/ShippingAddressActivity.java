package com.w38s;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;
import app.config.City;
import app.config.Region;
import util.ApiClient;
import util.AppDatabaseHelper;
import util.ToastHelper;

/**
 * The shipping addresses (table shipping_address), newest first; with extra "add" (or its button) the form that
 * adds one. The form's provinces and cities are the saved regions, fetched with the "regional" request when none
 * are saved; picking a province lists its cities, picking a city fills its postal code.
 */
public class ShippingAddressActivity extends BaseActivity {
    SQLiteDatabase database;
    LinearLayout form;
    LinearLayout list;
    ArrayList<Region> regions = new ArrayList<>();
    /**
     * Final and filled in place, because the province listener is handed this same list.
     */
    final ArrayList<City> cities = new ArrayList<>();
    Region region;
    City city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);
        setTitle(R.string.shipping_address);
        database = new AppDatabaseHelper(this).getWritableDatabase();
        form = findViewById(R.id.form);
        list = findViewById(R.id.list);
        findViewById(R.id.add).setOnClickListener(v -> showForm());
        findViewById(R.id.save).setOnClickListener(v -> save());
        AutoCompleteTextView cityInput = findViewById(R.id.city);
        // position is taken as an index into cities, whose order the dropdown's names share.
        cityInput.setOnItemClickListener((parent, view, position, id) -> {
            city = cities.get(position);
            ((EditText) findViewById(R.id.postalCode)).setText(String.valueOf(city.getPostalCode()));
        });
        // With add, the form opens at once and a save finishes the screen instead of showing the
        // list.
        if (getIntent().getBooleanExtra("add", false)) {
            showForm();
        } else {
            showList();
        }
    }

    private void showList() {
        form.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        ViewGroup rows = findViewById(R.id.addresses);
        // Rows are rebuilt from the table on each call, so a saved address appears without a
        // restart.
        rows.removeAllViews();
        try (Cursor c = database.rawQuery("select * from shipping_address order by id desc", null)) {
            while (c.moveToNext()) {
                View row = View.inflate(this, R.layout.shipping_address_list, null);
                // Only the first row shows its divider.
                row.findViewById(R.id.divider).setVisibility(c.isFirst() ? View.VISIBLE : View.GONE);
                ((TextView) row.findViewById(R.id.shippingReceiver)).setText(c.getString(c.getColumnIndexOrThrow("name")));
                ((TextView) row.findViewById(R.id.shippingPhone)).setText(c.getString(c.getColumnIndexOrThrow("phone")));
                ((TextView) row.findViewById(R.id.shippingAddress)).setText(c.getString(c.getColumnIndexOrThrow("address")) + ", "
                        + c.getString(c.getColumnIndexOrThrow("city")) + ", " + c.getString(c.getColumnIndexOrThrow("province")) + " "
                        + c.getString(c.getColumnIndexOrThrow("postal_code")));
                rows.addView(row);
            }
        }
    }

    private void showForm() {
        list.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
        // Saved regions are used as they are; only an empty store fetches them.
        regions = app.getRegions();
        if (!regions.isEmpty()) {
            showProvinces();
            return;
        }
        Map<String, String> params = app.buildRequestParams();
        // The bare request name, as PageActivity sends a request without params.
        params.put("requests[0]", "regional");
        new ApiClient(this).request(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject answer = new JSONObject(response);
                    // A refused session has no regional entry; the top-level reply then carries
                    // success false and its message.
                    JSONObject regional = answer.getBoolean("success") ? answer.getJSONObject("regional") : answer;
                    if (!regional.getBoolean("success")) {
                        // The message is shown and the screen closes.
                        onError(regional.getString("message"));
                        return;
                    }
                    app.saveRegions(regional.getJSONArray("results"));
                    // Read back from the store so the lists match what was saved.
                    regions = app.getRegions();
                    showProvinces();
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                AlertHelper.showMessage(context, message, true);
            }
        });
    }

    private void showProvinces() {
        AutoCompleteTextView provinceInput = findViewById(R.id.province);
        ArrayList<String> names = new ArrayList<>();
        for (Region item : regions) {
            names.add(item.getName());
        }
        provinceInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        provinceInput.setOnItemClickListener(new AddressItemClickListener(this, findViewById(R.id.city),
                findViewById(R.id.postalCode), regions, cities));
    }

    /**
     * A province picked from regions: its cities fill cities, listed in the city dropdown, and the city
     * and postal code are cleared.
     */
    static void onAddressItemClick(ShippingAddressActivity activity, AutoCompleteTextView dropdown, TextInputEditText input,
                                   ArrayList regions, ArrayList cities, AdapterView adapterView, View view, int position, long id) {
        // position indexes regions, which the province names follow in order.
        activity.region = (Region) regions.get(position);
        // The city is reset, so save refuses until a city of the new province is picked.
        activity.city = null;
        cities.clear();
        // Filled in place, so the activity's city listener indexes the new cities.
        cities.addAll(activity.region.getCities());
        ArrayList<String> names = new ArrayList<>();
        for (Object item : cities) {
            names.add(((City) item).getName());
        }
        // false clears the text without filtering the dropdown.
        dropdown.setText("", false);
        dropdown.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        input.setText("");
    }

    private String field(int id) {
        EditText input = findViewById(id);
        TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
        String text = input.getText().toString().trim();
        // The field's hint replaces {FIELD} in the message.
        layout.setError(text.isEmpty() ? getString(R.string.error_field_empty).replace("{FIELD}", layout.getHint()) : null);
        return text;
    }

    private void save() {
        int[] ids = {R.id.name, R.id.phone, R.id.province, R.id.city, R.id.postalCode, R.id.address};
        String[] columns = {"name", "phone", "province", "city", "postal_code", "address"};
        ContentValues values = new ContentValues();
        // Typed text is not enough: a province and a city must also have been picked from the
        // lists.
        boolean complete = region != null && city != null;
        for (int i = 0; i < ids.length; i++) {
            // Every field is read, even after an empty one, so each empty field shows its error.
            values.put(columns[i], field(ids[i]));
            complete &= !values.getAsString(columns[i]).isEmpty();
        }
        if (!complete) {
            return;
        }
        // The ids come from the picked entries, not from the typed names.
        values.put("province_id", region.getId());
        values.put("city_id", city.getId());
        database.insert("shipping_address", null, values);
        ToastHelper.make(this, getString(R.string.address_saved), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        if (getIntent().getBooleanExtra("add", false)) {
            finish();
        } else {
            showList();
        }
    }
}
