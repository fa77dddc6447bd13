package com.w38s;

import android.os.Bundle;

import com.pasarkuota.apk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.TestimonialAdapter;
import app.config.Testimonial;

/**
 * The testimonials (site path /testimonial).
 */
public class TestimonialActivity extends PageActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_activity);
        request("testimonials", null, true, this::showTestimonials);
    }

    /**
     * A missing results array, or an entry that is not an object, throws JSONException out of this
     * callback.
     */
    private void showTestimonials(JSONObject answer) throws JSONException {
        JSONArray results = answer.getJSONArray("results");
        TestimonialAdapter adapter = new TestimonialAdapter();
        for (int i = 0; i < results.length(); i++) {
            adapter.addItem(Testimonial.fromJson(results.getJSONObject(i)));
        }
        showList(adapter);
    }
}
