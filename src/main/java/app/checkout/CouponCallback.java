/*
 * Handles the reply to the coupon list request that the coupon sheet sends when it opens, and
 * fills that sheet's adapter with the coupons offered. It acts only while the dialog it was given
 * is still showing, so a reply that arrives after the sheet closed changes nothing. While the
 * sheet shows, every outcome hides the progress layout: success, a JSON error and a network error.
 */
package app.checkout;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;

class CouponCallback implements ApiClient.ApiCallback {
    final OrderFlow flow;
    final DialogInterface dialog;
    final LinearLayout layout;
    final TextView resultView;
    final app.adapter.CouponAdapter adapter;

    CouponCallback(OrderFlow flow, DialogInterface dialog,
                   LinearLayout layout, TextView resultView,
                   app.adapter.CouponAdapter adapter) {
        this.flow = flow;
        this.dialog = dialog;
        this.layout = layout;
        this.resultView = resultView;
        this.adapter = adapter;
    }

    @Override
    public void onSuccess(String response) {
        // The cast expects the BottomSheetDialog that OrderFlow hands in, and the check drops
        // replies that arrive after that sheet was dismissed.
        if (((BottomSheetDialog) dialog).isShowing()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                layout.setVisibility(View.GONE);
                if (jsonObject.getBoolean("success")) {
                    if (jsonObject.has("coupon")) {
                        jsonObject = jsonObject.getJSONObject("coupon");
                        if (jsonObject.getBoolean("success")) {
                            JSONArray results = jsonObject.getJSONArray("results");
                            // The available-coupons title appears only when at least one coupon
                            // came back. An empty list leaves the progress hidden and the list
                            // empty.
                            if (results.length() > 0) {
                                resultView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < results.length(); i++) {
                                    jsonObject = results.getJSONObject(i);
                                    // Each result needs code, ref_id, name, description and
                                    // enabled. A missing key throws JSONException, which ends the
                                    // loop, and the coupons added before it stay in the adapter.
                                    app.adapter.CouponAdapter.CouponItem coupon = new app.adapter.CouponAdapter.CouponItem()
                                            .setCode(jsonObject.getString("code"))
                                            .setRefId(jsonObject.getString("ref_id"))
                                            .setName(jsonObject.getString("name"))
                                            .setDescription(jsonObject.getString("description"))
                                            .setEnabled(jsonObject.getBoolean("enabled"));
                                    adapter.add(coupon);
                                }
                            }
                        }
                    } else {
                        if (((BottomSheetDialog) dialog).isShowing()) {
                            layout.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (JSONException ex) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onError(String error) {
        // A network failure only hides the progress; the user sees no message.
        if (((BottomSheetDialog) dialog).isShowing()) {
            layout.setVisibility(View.GONE);
        }
    }
}
