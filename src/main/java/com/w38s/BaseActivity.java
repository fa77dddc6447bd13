package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Supplier;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.AlertHelper;
import app.config.AppDataStore;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import loading.LoadingDialog;
import util.ApiClient;

/**
 * Base of the app's screens: the app font on every view, the context and the shared AppDataStore.
 */
public class BaseActivity extends AppCompatActivity {
    /** Reads what the backend answered: a reply, or the answer of one request in it. */
    protected interface AnswerListener {
        /**
         * In callApi, a JSONException thrown here is handled like an unreadable reply: its message
         * shows, then failed() runs.
         */
        void onAnswer(JSONObject answer) throws JSONException;

        /** The request failed, was refused or its reply could not be read (after its message is shown). */
        default void failed() {
        }
    }

    /**
     * Set in onCreate, so it stays null until super.onCreate has returned in a subclass.
     */
    protected Context context;
    // One AppDataStore, under each name the screens use for it.
    protected AppDataStore appData;
    protected AppDataStore app;
    protected AppDataStore dataStore;
    protected AppDataStore session;

    /**
     * Called before super.onCreate: a re-created screen (a rotation, a theme change) gets the fragments of this class,
     * which have no no-argument constructor, from the builder.
     */
    protected void buildFragments(Class<? extends Fragment> type, Supplier<Fragment> builder) {
        // This matches the exact class name only. Any other class, a subclass of type included,
        // goes to the default factory and needs a no-argument constructor.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                return className.equals(type.getName()) ? builder.get() : super.instantiate(classLoader, className);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping here lets ViewPump's interceptors reach every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // All four names point at the same object.
        appData = app = dataStore = session = AppDataStore.getInstance(this);
        // ViewPump.init is global and runs again in every screen's onCreate, each time with the
        // same font config.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());
    }

    /**
     * Posts the params to this endpoint of the API with the loading dialog (this message) up; the reply goes to the
     * listener. A failed request, or a reply it cannot read, shows its message (closing the screen with
     * closeOnFailure).
     */
    protected void callApi(String endpoint, Map<String, String> params, @StringRes int loadingMessage, boolean closeOnFailure,
                           AnswerListener listener) {
        // The dialog can't be cancelled, and it is dismissed on both outcomes before anything else
        // runs.
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(loadingMessage))
                .setCancelable(false).build();
        loading.show();
        new ApiClient(context).request(appData.buildApiUrl(endpoint), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    // This catch takes both an unparsable reply and a JSONException thrown by the
                    // listener.
                    listener.onAnswer(new JSONObject(response));
                } catch (JSONException e) {
                    // String.valueOf turns a null message into the text "null".
                    AlertHelper.showMessage(context, String.valueOf(e.getMessage()), closeOnFailure);
                    listener.failed();
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                AlertHelper.showMessage(context, message, closeOnFailure);
                listener.failed();
            }
        });
    }

    protected void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected Typeface getAppFont() {
        // This reads the asset again on every call, since no Typeface is kept.
        return Typeface.createFromAsset(getAssets(), getString(R.string.font));
    }

    /**
     * Menus are not inflated through ViewPump, so their titles get the app font here.
     */
    protected void styleMenuItem(MenuItem item) {
        SpannableString title = new SpannableString(item.getTitle());
        // INCLUSIVE_INCLUSIVE keeps the font on text inserted at either end.
        title.setSpan(new CalligraphyTypefaceSpan(getAppFont()), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }
}
