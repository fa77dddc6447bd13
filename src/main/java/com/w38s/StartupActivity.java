package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.checkout.AlertHelper;
import util.ApiClient;

/**
 * The launcher, and where sign-in and the verification screen restart the app (with no extras). Without a
 * stored session it opens the intro. With one it stores the server's config, products, main page and
 * payments, which HomeActivity reads from the store, then opens Home. It finishes after handing on.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appData.getUsername().isEmpty() || appData.getToken().isEmpty()) {
            open(IntroActivity.class);
            return;
        }
        Map params = appData.buildRequestParams();
        params.put("requests[0]", "config");
        params.put("requests[1]", "products");
        params.put("requests[2]", "main_page");
        params.put("requests[3]", "payments");
        new ApiClient(this).request(appData.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        AlertHelper.showMessage(context, json.getString("message"), true);
                        return;
                    }
                    appData.saveConfig(json);
                    appData.saveProducts(json.getJSONObject("products").getJSONArray("results"));
                    appData.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                    appData.savePayments(json.getJSONObject("payments").getJSONArray("results"));
                    open(HomeActivity.class);
                } catch (JSONException e) {
                    AlertHelper.showMessage(context, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                AlertHelper.showMessage(context, message, true);
            }
        });
    }

    private void open(Class screen) {
        startActivity(new Intent(this, screen));
        finish();
    }
}
