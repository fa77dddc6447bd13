package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.NextPageListener;
import app.adapter.PageListAdapter;
import app.checkout.AlertHelper;
import app.config.PageItem;

/**
 * Base of the screens that show what a request of the backend's "get" answers: the title (the
 * activity's label, or the page's) and up navigation in the action bar, the loading dialog while it
 * loads and the app's message when it fails. loadPage shows a page (layout page_activity): its HTML
 * content and its entries, a tap on one opening its link through AppDataStore.handleUrl.
 */
public abstract class PageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme without an action bar fails here at once instead of at the first up tap.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of starting a parent, so whichever screen opened it shows
        // again.
        finish();
        return true;
    }

    /** Shows the page this request answers; params go as requests[name][key], none as requests[0]=name. */
    protected void loadPage(String name, Map<String, String> params) {
        // The layout is set before the request so showPage finds the web view and the list in it.
        setContentView(R.layout.page_activity);
        request(name, params, true, this::showPage);
    }

    /**
     * Sends the request with the loading dialog up. A refusal or a failure shows its message (closing
     * the screen with closeOnFailure: its own data did not load); a success goes to the listener.
     */
    protected void request(String name, Map<String, String> params, boolean closeOnFailure, AnswerListener listener) {
        // Starts from the app's base parameters; the request's own keys are added on top.
        Map<String, String> post = appData.buildRequestParams();
        if (params == null) {
            post.put("requests[0]", name);
        } else {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For example, product_details with id 5 sends requests[product_details][id]=5. An
                // empty map adds nothing, so only null sends the bare name.
                post.put("requests[" + name + "][" + param.getKey() + "]", param.getValue());
            }
        }
        callApi("get", post, R.string.please_wait_, closeOnFailure, new AnswerListener() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // A refused session has no answer of its own: the reply's message is shown.
                JSONObject answer = json.has(name) ? json.getJSONObject(name) : json;
                if (answer.getBoolean("success")) {
                    listener.onAnswer(answer);
                } else {
                    AlertHelper.showMessage(context, answer.getString("message"), closeOnFailure);
                    // The caller's failed() runs after the message too, so a refusal and a
                    // transport failure end the same way for it.
                    listener.failed();
                }
            }

            @Override
            public void failed() {
                listener.failed();
            }
        });
    }

    /** Requests this page of a paged list; a page that fails reaches pages.failed(), so the list asks for it again. */
    protected void requestPage(String name, int page, boolean closeOnFailure, NextPageListener pages, AnswerListener listener) {
        // Only failures are redirected here; a loaded page goes to the listener unchanged.
        request(name, Collections.singletonMap("page", String.valueOf(page)), closeOnFailure, new AnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                listener.onAnswer(answer);
            }

            @Override
            public void failed() {
                pages.failed();
            }
        });
    }

    private void showPage(JSONObject answer) throws JSONException {
        // results is required; title, content and items are each optional.
        JSONObject page = answer.getJSONObject("results");
        if (page.has("title")) {
            setTitle(page.getString("title"));
        }
        if (page.has("content")) {
            WebView webView = findViewById(R.id.webView);
            // The web view is made visible only for a page with content.
            webView.setVisibility(View.VISIBLE);
            appData.loadHtmlContent(this, webView, page.getString("content"));
        }
        JSONArray items = page.optJSONArray("items");
        if (items != null) {
            PageListAdapter adapter = new PageListAdapter(this);
            for (int i = 0; i < items.length(); i++) {
                // Entries keep the server's order, so a clicked position is the same index in the
                // adapter.
                adapter.addItem(PageItem.fromJson(context, items.getJSONObject(i)));
            }
            adapter.setOnPageClickListener(position -> openItem(adapter.getItem(position)));
            showList(adapter);
        }
    }

    /** An entry without a link is only shown. */
    private void openItem(PageItem item) {
        if (!item.getUrl().isEmpty()) {
            appData.handleUrl(item.getUrl());
        }
    }

    /** Shows the filled adapter in the layout's list (R.id.recyclerView). */
    protected void showList(RecyclerView.Adapter adapter) {
        RecyclerView list = findViewById(R.id.recyclerView);
        // A new layout manager on each call; the list's previous adapter is replaced.
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
    }

    /**
     * The trimmed texts of these TextInputLayouts, by their tags (the request's keys); null, with the
     * app's error on each, when one is empty.
     */
    protected Map<String, String> readFields(int... layoutIds) {
        Map<String, String> fields = new LinkedHashMap<>();
        boolean complete = true;
        for (int id : layoutIds) {
            TextInputLayout layout = findViewById(id);
            // Each id must be a TextInputLayout holding an EditText, or this throws.
            String value = Objects.requireNonNull(layout.getEditText()).getText().toString().trim();
            // Filled fields get their error cleared, so a second try removes stale errors.
            layout.setError(value.isEmpty() ? getString(R.string.required) : null);
            // The loop never stops early, so every empty field shows its error at once.
            complete &= !value.isEmpty();
            // The tag is cast to String; two layouts with the same tag keep the later value.
            fields.put((String) layout.getTag(), value);
        }
        return complete ? fields : null;
    }
}
