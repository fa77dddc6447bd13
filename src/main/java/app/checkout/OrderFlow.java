/*
 * Drives a product purchase through a chain of steps that all draw on one shared
 * BottomSheetDialog, then sends the order and follows the resulting transaction. showOrderFlow
 * picks the first step that still lacks input, and most steps end in restartFlow, which builds a
 * fresh instance carrying the collected values and calls showOrderFlow again. Choosing an address
 * leads to a shipping-cost request and a courier list before the restart. The buy button leads
 * through submitOrder, an optional PIN prompt and the order request, then pollTransaction
 * re-queries the transaction while a one-second ticker raises pollCount, the same counter the
 * customer check uses. Results go to a CheckoutListener if one is set, otherwise to a details
 * activity that replaces the host.
 */
package app.checkout;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pasarkuota.apk.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Address;
import app.config.AppDataStore;
import app.config.CourierInfo;
import app.config.PaymentMethod;
import app.config.PpobProduct;
import app.config.ProductInfo;
import app.keyboard.KeyboardObserver;
import app.res.ColorResources;
import loading.LoadingDialog;
import util.ApiClient;
import util.AppDatabaseHelper;
import util.ToastHelper;

/**
 * Orchestrates the multi-step ordering flow for a selected PPOB (Pulsa)
 * product. The logic here handles, but isn't limited to:
 *
 *   A dialog to enter customer identification (E.g. phone number or customer ID)
 *   A dialog for selecting order quantity if enabled
 *   A dialog for selecting a shipping address for products that need shipping
 *   A dialog for selecting an available coupon
 *   A dialog for selecting a shipping courier depending on destination
 *   A dialog for selecting payment method
 *
 * The orchestration of this flow is managed by the {@link #showOrderFlow()} function
 */

public class OrderFlow {
    /**
     * Host activity. It is the context for every dialog, request and database helper, and it is
     * finished once the transaction details activity starts while no CheckoutListener is set.
     */
    private final Activity activity;
    /**
     * The one sheet that every step reuses: each show method swaps in its content view and show
     * listener, and showOrderFlow then shows it. Package-private, like pollCount.
     */
    BottomSheetDialog bottomSheet;
    /**
     * Shared store that supplies request parameters, API URLs, preferences, the product lookup,
     * payment methods, currency formatting and URL handling.
     */
    private final AppDataStore api;
    /**
     * Database with the shipping_address and favorites tables. toggleFavorite also inserts and
     * deletes through it.
     */
    private final SQLiteDatabase database;

    /**
     * Zero means no quantity has been chosen. Requests send it as 1, and showOrderFlow counts it
     * as in range only when the voucher minimum is zero or its maximum is 1 or less.
     */
    private int quantity;
    private PpobProduct voucher;
    /**
     * Both start empty, and setPhone and setCustomerId turn null into an empty string, so
     * showOrderFlow and the buy button can test them with isEmpty.
     */
    private String customerId = "";
    private String phone = "";
    /**
     * The presets only prefill the phone step's fields. They become order values only when the
     * user confirms that step.
     */
    private String presetCustomerId;
    private String presetPhone;
    /**
     * End icon for the customer ID field. When a CheckoutListener is set, clicking the icon asks
     * the listener to pick a contact.
     */
    private Drawable endIcon;
    /**
     * A check result that is already known: a non-empty JSONArray of label and value rows, or a
     * non-empty String. When it is set, pollCustomerCheck shows it without asking the server.
     */
    private Object pendingResult;
    private Drawable productImage;
    private OrderFlow.CheckoutListener checkoutListener;
    /**
     * Whether the current voucher is in the favorites table. It is read when the details sheet is
     * built and flipped by toggleFavorite.
     */
    private boolean favorite;
    private OrderFlow.FavoriteListener favoriteListener;
    /**
     * Tick counter shared with ProductCheckTicker and PhoneCheckTicker, which add one on the
     * Timer's background thread. Checks set it to 1 before the first tick, so after n ticks it
     * reads n + 1. Package-private so the tickers in this package can reach it.
     */
    int pollCount = 0;
    /**
     * One-second timer for the running order poll or customer check. Only one is tracked at a
     * time, and stopping it means cancel, purge and set to null.
     */
    private Timer pollTimer;
    private BroadcastReceiver tokenReceiver;
    /**
     * Coupon picked from the list or typed by hand. submitOrder sends its code and ref_id.
     */
    private app.adapter.CouponAdapter.CouponItem coupon;
    /**
     * Per-product setup found by the voucher's product code in setVoucher: the customer ID label,
     * whether a phone is required, and the names and labels the sheets show.
     */
    private ProductInfo fieldConfig;
    /**
     * Payment method code sent with the order. The details sheet resets it to balance each time it
     * is built, and the payment list overwrites it with the picked code.
     */
    private String paymentMethod;
    /**
     * Courier picked from the shipping-cost list. submitOrder sends its id, and the details sheet
     * shows its name, cost, estimate and payment amount.
     */
    private CourierInfo courier;
    /**
     * Non-cancelable progress dialog, built on first use. It stays up from sending the order until
     * openTransactionDetails, an error reply or a cancelled PIN closes it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Chosen shipping address. When set, its phone replaces the customer phone in the order, and
     * loadShippingCosts fetches courier costs for its province, city and postal code.
     */
    private Address shippingAddress;
    /**
     * The payment or courier list dialog now showing, kept so that an item click can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Limit, in ticks, for retrying the customer check when the server reply gives no timeout of
     * its own.
     */
    private final int defaultTimeout = 10;
    /**
     * When true, the next showOrderFlow shows the coupon sheet once, then clears the flag.
     */
    private boolean showCouponFirst = false;
    /**
     * Lets showOrderFlow pass over the phone step even while the phone or customer ID is still
     * empty. restartFlow carries it forward.
     */
    private boolean phoneSkipped = false;

    /**
     * Create an order flow for a PPOB product
     * @param activity The host activity
     */
    public OrderFlow(@NonNull Activity activity) {
        // Each instance has its own sheet, so a restarted flow shows a fresh BottomSheetDialog
        // rather than the old one.
        bottomSheet = new BottomSheetDialog(activity);
        this.activity = activity;
        this.api = AppDataStore.getInstance(activity);
        this.quantity = 0;
        // Kept open for the life of this object; restartFlow closes it when a new flow takes over.
        this.database = new AppDatabaseHelper(activity).getReadableDatabase();
    }

    /**
     * Restart the entire order flow.
     * This is useful when we need to reset the bottom sheet state
     * during the order flow steps.
     */
    private void restartFlow() {
        // Dismissing first takes the old sheet off the screen before the new instance shows its
        // own.
        if (bottomSheet.isShowing()) bottomSheet.dismiss();
        // The new flow opens its own database, so this one's is closed.
        database.close();
        // A new instance resets per-step state such as dialogs, the timer, the coupon and the
        // payment method while carrying the values set below, so the details sheet looks as it
        // did (its favorite heart and handed-over check result), and the phone step keeps its end
        // icon or stays skipped. The coupon and the presets are not copied.
        OrderFlow flow = new OrderFlow(activity);
        flow.setQuantity(quantity);
        flow.setVoucher(voucher);
        flow.setCustomerId(customerId);
        flow.setPhone(phone);
        flow.setProductImage(productImage);
        flow.setCourier(courier);
        flow.setShippingAddress(shippingAddress);
        flow.setCheckoutListener(checkoutListener);
        flow.setFavoriteListener(favoriteListener);
        flow.setPendingResult(pendingResult);
        flow.setEndIcon(endIcon);
        flow.setPhoneSkipped(phoneSkipped);
        // The new instance picks its step from the carried values. For example, a quantity just
        // set to 3 within a range of 1 to 5 moves on to the phone, address or details step.
        flow.showOrderFlow();
    }

    /**
     * Handle submission of order requests
     * @param voucherId The voucher ID for the product
     * @param smsNotification Number to send the notification to, or empty
     */
    private void submitOrder(int voucherId, String smsNotification) {
        // Builds the order request from the state gathered in the earlier steps, on top of the
        // base parameters from buildRequestParams.
        Map<String, String> params = api.buildRequestParams();
        // A voucherId of 0 falls back to the voucher's own id. onBuyClick passes that id either
        // way.
        params.put("voucher_id", String.valueOf(voucherId == 0 ? voucher.getVoucherId() : voucherId));
        params.put("id_plgn", customerId != null && !customerId.isEmpty() ? customerId : "");
        params.put("phone", phone == null ? "" : phone);
        // A quantity of 0 (none chosen) is sent as 1, and a quantity of 3 is sent as "3".
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        // Empty when the notification option is unchecked or not offered.
        params.put("sms_notification", smsNotification);
        if (coupon != null) {
            params.put("coupon_code", coupon.getCode());
            params.put("coupon_ref_id", coupon.getRefId());
        }
        // For shipped products the receiver's phone overwrites the phone put above, and the
        // address fields go out under shipping keys.
        if (shippingAddress != null) {
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }
        if (courier != null) {
            params.put("shipping[courier_id]", courier.getId());
        }
        // A null method is sent as an empty string. The details sheet normally sets balance or a
        // picked code before the buy button can be pressed.
        params.put("payment", paymentMethod != null ? paymentMethod : "");
        // On Android 6 and later without fine-location permission, the order goes straight to
        // sendOrderRequest. Otherwise the loading dialog is shown first. sendOrderRequest shows
        // that same dialog itself, so both paths end with it visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                sendOrderRequest(params);
            } else {
                showLoadingAndSend(params);
            }
        } else {
            showLoadingAndSend(params);
        }
    }

    /**
     * Builds the shared loading dialog on first use, shows it if it is hidden, then sends the
     * order.
     */
    private void showLoadingAndSend(Map<String, String> params) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!loadingDialog.isShowing()) loadingDialog.show();
        sendOrderRequest(params);
    }

    /**
     * Send the order request to the API
     * @param params Parameters list to be sent in the HTTP POST request
     */
    private void sendOrderRequest(Map<String, String> params) {
        // The first pass without a pin key detours through the PIN dialog. That dialog writes the
        // pin into this same map and calls back here, so the second pass gets past this check.
        if (api.isPinTrxEnabled() && !params.containsKey("pin")) {
            requestPinAndSend(params);
            return;
        }
        // An empty phone, as for a product that needs neither phone nor address, is replaced by
        // the user_phone stored in preferences. A null value is left as it is.
        String phone = params.get("phone");
        if (phone != null && phone.isEmpty()) {
            params.put("phone", api.getPrefs().getString("user_phone", ""));
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // Registered once and kept while a refused order may be sent again. A broadcast carrying
        // a token adds it to the same params and sends the order again. A broadcast without a
        // token unregisters the receiver and closes the loading dialog.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getStringExtra("token") != null) {
                        params.put("token", intent.getStringExtra("token"));
                        sendOrderRequest(params);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.w38s.TOKEN_RECEIVER");
            ContextCompat.registerReceiver(activity, tokenReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The client is kept so that pollTransaction can reuse it for the detail requests.
        final ApiClient apiClient = new ApiClient(activity);
        apiClient.request(api.buildApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // success is the outcome of the call and status the outcome of the order. If
                    // either is false, the server message is shown, the loading dialog closes and
                    // the sheet stays open for another try.
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getBoolean("status")) {
                            // On acceptance the phone is saved for the next phone step, the sheet
                            // closes, and the ticker starts from 1 with its first tick at once.
                            // pollTransaction therefore reaches its limit of 10 about eight
                            // seconds later.
                            api.getPrefs().edit()
                                    .putString("last_phone",
                                            OrderFlow.this.phone != null
                                                    ? OrderFlow.this.phone : "")
                                    .apply();
                            bottomSheet.dismiss();
                            pollCount = 1;
                            pollTimer = new Timer();
                            pollTimer.schedule(new ProductCheckTicker(OrderFlow.this),
                                    0, 1000);
                            // results.id must be an int. If it is missing, the JSON error branch
                            // below runs.
                            int transactionId = jsonObject.getJSONObject("results")
                                    .getInt("id");
                            // The order is accepted, so no token will send it again.
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            pollTransaction(apiClient, transactionId);
                        } else {
                            loadingDialog.dismiss();
                            showError(jsonObject.getString("message"));
                        }
                    } else {
                        loadingDialog.dismiss();
                        showError(jsonObject.getString("message"));
                    }
                } catch (JSONException ex) {
                    activity.unregisterReceiver(tokenReceiver);
                    tokenReceiver = null;
                    loadingDialog.dismiss();
                    showError(ex.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // The receiver is unregistered on a network error, an accepted order or a JSON
                // error; a refused order keeps it.
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                loadingDialog.dismiss();
                showError(error);
            }
        });
    }

    /**
     * Ask for the transaction PIN, then send the order request
     * @param params Parameters list to be sent in the HTTP POST request
     */
    private void requestPinAndSend(Map<String, String> params) {
        // A new helper is built for each prompt. The listener writes the submitted pin into the
        // caller's params map and retries the request with it.
        PinDialogHelper helper = new PinDialogHelper(activity);
        helper.setListener(new PinDialogHelper.PinListener() {
            @Override
            public void onPinSubmitted(PinDialogHelper dialog, String pin) {
                dialog.dismissDialog();
                params.put("pin", pin);
                sendOrderRequest(params);
            }

            @Override
            public void onPinCancelled(PinDialogHelper dialog) {
                // Cancelling (also through forgot PIN) closes the loading dialog where it is
                // showing and sends no request.
                dialog.dismissDialog();
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        });
        helper.showDialog();
    }

    /**
     * Fetch transaction details for a pending order.
     * Inquiry products continue with their own details or product choices;
     * otherwise the details are opened once they are no longer in process.
     * @param apiClient Instance of ApiClient
     * @param transactionId ID of the transaction to poll
     */
    private void pollTransaction(ApiClient apiClient, int transactionId) {
        // Each reply either ends the poll through openTransactionDetails or, for an inquiry
        // product still in process, asks again at once. The server round trip spaces out the
        // requests, and pollCount from the ticker caps the total time.
        api.requestTransactionDetails(apiClient, transactionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // With pollCount at 0 the reply is not read, and the details open without data.
                if (pollCount == 0) {
                    openTransactionDetails(transactionId, null);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject = jsonObject.getJSONObject("transaction_details");
                    if (jsonObject.getBoolean("success")) {
                        JSONObject results = jsonObject.getJSONObject("results");
                        // && binds tighter than ||, so this reads as an inquiry product or a cek
                        // product, each counted only when its key exists and is true. Any other
                        // product opens its details with this reply straight away.
                        if (results.has("is_inquiry_product")
                            && results.getBoolean("is_inquiry_product")
                            || results.has("is_ppob_cek")
                            && results.getBoolean("is_ppob_cek")) {
                            // An inquiry reply that carries a product hands over to a new flow on
                            // that product, with the bill rows or serial number as its pending
                            // result.
                            if (results.has("ppob_product")) {
                                loadingDialog.dismiss();
                                PpobProduct product = PpobProduct.fromJson(activity,
                                        results.getJSONObject("ppob_product"));
                                showPpobDetails(results, product);
                                return;
                            }
                            // A non-empty list of product choices opens ProductChoiceDialog for
                            // the transaction instead of the details. An empty items array falls
                            // through.
                            if (results.has("product_choices")
                                && results.getJSONObject("product_choices")
                                    .getJSONArray("items")
                                    .length() > 0) {
                                loadingDialog.dismiss();
                                new ProductChoiceDialog(activity,
                                        results.getInt("id"),
                                        results.getJSONObject("product_choices"))
                                        .show();
                                return;
                            }

                            // is_in_process must be present. A finished transaction opens its
                            // details with this reply as data.
                            if (!results.getBoolean("is_in_process")) {
                                openTransactionDetails(transactionId, response);
                                return;
                            }
                            // Waiting stops at pollCount 10, about eight seconds after the ticker
                            // started, and the details open with whatever this reply shows.
                            if (pollCount >= 10) {
                                if(pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer.purge();
                                    pollTimer = null;
                                }
                                openTransactionDetails(transactionId, response);
                                return;
                            }
                            // Still in process and under the limit, so it asks again with the same
                            // client.
                            pollTransaction(apiClient, transactionId);
                        } else {
                            openTransactionDetails(transactionId, response);
                        }
                    } else {
                        openTransactionDetails(transactionId, response);
                    }
                } catch (JSONException ex) {
                    openTransactionDetails(transactionId, null);
                }
            }

            @Override
            public void onError(String error) {
                openTransactionDetails(transactionId, null);
            }
        });
    }

    /**
     * Stop polling, then open the transaction details or hand them to the listener
     * @param transactionId The transaction ID to open details for
     * @param data Order Details data
     */
    private void openTransactionDetails(int transactionId, String data) {
        // The ticker stops first, so no tick runs after the flow has been handed over.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // With no listener the host activity is replaced: the details activity gets the id and,
        // when one was read, the raw reply JSON as data. With a listener, the listener gets the
        // same id and data.
        if (checkoutListener == null) {
            bottomSheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            if (data != null) {
                intent.putExtra("data", data);
            }
            activity.startActivity(intent);
            activity.finish();
        } else {
            bottomSheet.dismiss();
            checkoutListener.onOrderCompleted(transactionId, data);
        }
    }

    /**
     * Show the order details for a PPOB product
     * @param ppobDetails Transaction results holding the billing details
     * @param pulsaProduct An instance of an updated {@link PpobProduct} for the
     *                     order transaction
     */
    private void showPpobDetails(JSONObject ppobDetails,
                                 PpobProduct pulsaProduct) throws JSONException {
        // The follow-up flow keeps the phone, customer ID and listener, but not the image,
        // favorite listener, quantity or address. It starts at whichever step showOrderFlow picks
        // for the new product.
        OrderFlow orderFlow = new OrderFlow(activity);
        orderFlow.setVoucher(pulsaProduct);
        Object result = null;
        // billing_details comes first when present: a non-empty array becomes the result, and an
        // empty one leaves it null without looking at sn. Otherwise a non-empty sn is used, and sn
        // must then exist, or JSONException reaches the catch in pollTransaction.
        if (ppobDetails.has("billing_details")) {
            JSONArray billingDetails = ppobDetails.getJSONArray("billing_details");
            if (billingDetails.length() > 0) {
                result = billingDetails;
            }
        } else if (!ppobDetails.getString("sn").isEmpty()) {
            result = ppobDetails.getString("sn");
        }
        orderFlow.setPendingResult(result);
        orderFlow.setPhone(phone);
        if (customerId != null) {
            orderFlow.setCustomerId(customerId);
        }
        if (checkoutListener != null) {
            orderFlow.setCheckoutListener(checkoutListener);
        }
        orderFlow.showOrderFlow();
    }

    /**
     * Content for a shipped product when no address is saved: the list is hidden behind the empty
     * notice, and the button leads to the address screen in add mode. It only sets the content;
     * showOrderFlow shows the sheet.
     */
    private void showEmptyShippingDialog() {
        View view = View.inflate(activity, R.layout.order_shipping_dialog, null);
        view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        view.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        view.findViewById(R.id.close).setOnClickListener(this::onShippingCloseClick);
        view.findViewById(R.id.button).setOnClickListener(this::onAddAddressButtonClick);
        bottomSheet.setContentView(view);
        bottomSheet.setOnShowListener(di -> expandEmptyAddressSheet(view, di));
    }

    /**
     * Lists every payment method in a cancelable alert. Disabled methods show grey with an icon
     * and do not respond to clicks. An enabled one, when clicked, sets paymentMethod to its code
     * and the shown name to its name.
     */
    private void showPaymentList(ArrayList<PaymentMethod> paymentMethods,
                                 TextView selectedText) {
        View view = View.inflate(activity, R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<PaymentViewHolder>() {
            @NonNull
            @Override
            public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                @SuppressLint("InflateParams") View itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.order_payment_list, parent, false);
                return new PaymentViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
                // Only the first row shows its divider.
                if (position == 0) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                holder.name.setText(paymentMethods.get(position).getName());
                if (!paymentMethods.get(position).isEnabled()) {
                    holder.name.setTextColor(activity.getResources().getColor(R.color.gray));
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.name.setTextColor(activity.getResources().getColor(R.color.black));
                    holder.icon.setVisibility(View.GONE);
                    holder.itemView.setEnabled(true);
                    // Choosing a method closes only the list. The details sheet stays open, and
                    // the new code is sent when the buy button is pressed.
                    holder.itemView.setOnClickListener(v -> {
                        dialog.dismiss();
                        paymentMethod = paymentMethods.get(position).getCode();
                        selectedText.setText(paymentMethods.get(position).getName());
                    });
                }
            }

            @Override
            public int getItemCount() {
                return paymentMethods.size();
            }
        });
        // The alert is stored in dialog so that an item click can dismiss it.
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        this.dialog = builder.create();
        this.dialog.show();
    }

    private void onShippingCloseClick(View view) {
        bottomSheet.dismiss();
    }

    private void onAddAddressButtonClick(View view) {
        bottomSheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * When the sheet shows, sets its peek height to the measured height of the content, so the
     * collapsed sheet shows all of it. If the design_bottom_sheet frame is not found, nothing
     * changes.
     */
    private static void expandEmptyAddressSheet(View view, DialogInterface di) {
        FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    private void showCourierList(JSONArray results) {
        // The {EST} placeholder in the localized estimate text is replaced by each courier's etd.
        String estimation = activity.getResources().getString(R.string._estimation_);
        ArrayList<CourierInfo> couriers = new ArrayList<>();
        // Each item needs every key read below, with cost and payment_amount as ints. A bad item
        // stops parsing, and the list shows only the couriers read before it.
        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                CourierInfo courierItem = new CourierInfo();
                courierItem.setId(item.getString("id"));
                courierItem.setName(item.getString("name"));
                courierItem.setCost(item.getInt("cost"));
                courierItem.setCostStr(item.getString("cost_str"));
                courierItem.setEstimation(estimation.replace("{EST}",
                        item.getString("etd")));
                courierItem.setPaymentAmount(item.getInt("payment_amount"));
                courierItem.setPaymentAmountStr(item.getString("payment_amount_str"));
                couriers.add(courierItem);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        View view = View.inflate(activity, R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<CourierViewHolder>() {
            @NonNull
            @Override
            public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                @SuppressLint("InflateParams") View itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.order_courier_list, parent, false);
                return new CourierViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull CourierViewHolder holder, int position) {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.name.setText(couriers.get(position).getName());
                holder.estimation.setText(couriers.get(position).getEstimation());
                holder.cost.setText(couriers.get(position).getCostStr());
                // Picking a courier completes the shipping choice. The flow restarts with both
                // address and courier, and since the quantity was already in range, showOrderFlow
                // reaches the details sheet.
                holder.itemView.setOnClickListener(view -> {
                    dialog.dismiss();
                    setCourier(couriers.get(position));
                    restartFlow();
                });
            }

            @Override
            public int getItemCount() {
                return couriers.size();
            }
        });
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        this.dialog = builder.create();
        this.dialog.show();
    }

    private void setCourier(CourierInfo courier) {
        this.courier = courier;
    }

    public void setPresetPhone(String presetPhone) {
        this.presetPhone = presetPhone;
    }

    public void setPresetCustomerId(String presetCustomerId) {
        this.presetCustomerId = presetCustomerId;
    }

    public void setPendingResult(Object result) {
        this.pendingResult = result;
    }

    private void showError(String errorMessage) {
        if (checkoutListener == null) {
            AlertHelper.showMessage(activity, errorMessage, false);
        } else {
            checkoutListener.onError(errorMessage);
        }
    }

    public void setPhone(String phone) {
        // A value of 3 or more characters is cut to digits, and a leading 628 becomes 08: "+62
        // 812-345" gives 62812345 and then 0812345. Shorter values are kept as given, and null
        // becomes an empty string.
        if (phone != null && phone.length() >= 3 ) {
            phone = phone.replaceAll("[\\D]", "");
            if (phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        } else if (phone == null) {
            phone = "";
        }
        this.phone = phone;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setPhoneSkipped(boolean skipped) {
        this.phoneSkipped = skipped;
    }

    public void setFavoriteListener(OrderFlow.FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    /**
     * Must run before showOrderFlow, since the voucher's product code selects the fieldConfig that
     * every step reads. A null voucher throws here.
     */
    public void setVoucher(PpobProduct voucher) {
        this.voucher = voucher;
        this.fieldConfig = api.findProduct(voucher.getProductCode());
    }

    private void loadShippingCosts() {
        // A local loading dialog, separate from the order one, covers only this request and closes
        // on any reply.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        // Asks the get endpoint for shipping costs for the voucher, destination and quantity, with
        // 0 sent as 1. A good reply opens the courier list. Anything else shows an error, and no
        // sheet stays open because the address click dismissed it.
        Map<String, String> params = api.buildRequestParams();
        params.put("requests[shipping_costs][voucher_id]",
                String.valueOf(voucher.getVoucherId()));
        params.put("requests[shipping_costs][province_id]",
                String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]",
                String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]",
                shippingAddress.getPostalCode());
        params.put("requests[shipping_costs][quantity]",
                quantity == 0 ? "1" : String.valueOf(quantity));
        new ApiClient(activity)
                .request(api.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                JSONObject shippingCosts = jsonObject.getJSONObject("shipping_costs");
                                if (shippingCosts.getBoolean("success")) {
                                    showCourierList(shippingCosts.getJSONArray("results"));
                                } else {
                                    showError(shippingCosts.getString("message"));
                                }
                            } else {
                                showError(jsonObject.getString("message"));
                            }
                        } catch (JSONException ex) {
                            showError(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        showError(error);
                    }
                });
    }

    private void setShippingAddress(Address address) {
        this.shippingAddress = address;
    }

    /**
     * Show dialog to select a shipping address
     */
    private void showShippingAddressDialog() {
        View view = View.inflate(activity, R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ArrayList<Address> addresses = new ArrayList<>();
        // Reads every saved address, newest id first. Columns are looked up by name, so each
        // column read below must exist in shipping_address.
        Cursor c = database.rawQuery("select * from shipping_address order by id desc",
                null);
        int size = c.getCount();
        c.moveToFirst();
        // Walks exactly getCount rows after moveToFirst. With no rows the loop never runs, and the
        // list is empty.
        for (int i = 0; i < size; i++) {
            Address address = new Address();
            address.setId(c.getInt(c.getColumnIndex("id")));
            address.setName(c.getString(c.getColumnIndex("name")));
            address.setPhone(c.getString(c.getColumnIndex("phone")));
            address.setProvinceId(c.getInt(c.getColumnIndex("province_id")));
            address.setProvince(c.getString(c.getColumnIndex("province")));
            address.setCityId(c.getInt(c.getColumnIndex("city_id")));
            address.setCity(c.getString(c.getColumnIndex("city")));
            address.setPostalCode(c.getString(c.getColumnIndex("postal_code")));
            address.setAddress(c.getString(c.getColumnIndex("address")));
            addresses.add(address);
            c.moveToNext();
        }
        c.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<ShippingViewHolder>() {
            @NonNull
            @Override
            public ShippingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                @SuppressLint("InflateParams") View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.shipping_address_list, parent, false);
                return new ShippingViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull ShippingViewHolder holder, int position) {
                final Address address = addresses.get(position);
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.receiverName.setText(address.getName());
                holder.phoneText.setText(address.getPhone());
                String text = address.getAddress() + ", "
                        + address.getCity() + ", "
                        + address.getProvince() + " "
                        + address.getPostalCode(); // Format address string
                holder.addressText.setText(text);
                // Choosing an address stores it, closes the sheet and fetches courier costs. The
                // flow continues only once a courier is picked.
                holder.itemView.setOnClickListener(view -> {
                    setShippingAddress(address);
                    bottomSheet.dismiss();
                    loadShippingCosts();
                });
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }
        });
        // Close only dismisses the sheet. The add button opens the address screen in add mode and
        // leaves this flow closed.
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        view.findViewById(R.id.button).setOnClickListener(this::onAddAddressClick);
        bottomSheet.setContentView(view);
        bottomSheet.setOnShowListener(di -> expandAddressSheet(view, di));
    }

    public void setCheckoutListener(OrderFlow.CheckoutListener checkoutListener) {
        this.checkoutListener = checkoutListener;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    public void setProductImage(Drawable productImage) {
        this.productImage = productImage;
    }

    /**
     * Fills the shared sheet with the coupon picker and prefills the code with the current coupon.
     * The dismiss listener set here calls showOrderFlow on this instance, so any way of closing
     * the picker returns to the usual steps with the coupon held in this object. The listener
     * stays on the sheet after that, so later dismissals of this sheet run it too.
     */
    private void showCouponDialog() {
        View view = View.inflate(activity, R.layout.order_coupon_dialog, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }
        EditText codeView = view.findViewById(R.id.code);
        if (coupon != null) {
            codeView.setText(coupon.getCode());
        }
        MaterialButton applyButton = view.findViewById(R.id.button);
        TextView availableCouponText = view.findViewById(R.id.title);
        LinearLayout progressLayout = view.findViewById(R.id.progressLayout);
        RecyclerView couponRecyclerView = view.findViewById(R.id.recyclerView);
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        couponRecyclerView.setItemAnimator(new DefaultItemAnimator());
        app.adapter.CouponAdapter couponAdapter = new app.adapter.CouponAdapter();
        couponRecyclerView.setAdapter(couponAdapter);

        bottomSheet.setCancelable(true);
        bottomSheet.setContentView(view);
        bottomSheet.setOnDismissListener(this::onCouponDialogDismissed);
        bottomSheet.setOnShowListener(di -> setupCouponDialog(
                view, toolbar, couponAdapter, applyButton,
                codeView, progressLayout, availableCouponText, di));
    }

    /**
     * Runs once the sheet is shown, so the peek height can use the measured content height. Only
     * then are the clicks wired and the coupon request sent, with its reply going to
     * CouponCallback.
     */
    private void setupCouponDialog(final View view, Toolbar toolbar,
                                   final app.adapter.CouponAdapter couponAdapter,
                                   MaterialButton applyButton, EditText codeView,
                                   LinearLayout progressLayout,
                                   TextView availableCouponText, DialogInterface di) {
        FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
        toolbar.setNavigationOnClickListener(this::onCouponCloseClick);
        couponAdapter.setOnItemClickListener(position -> {
            onCouponSelected(couponAdapter, position);
        });

        applyButton.setOnClickListener(v -> {
            applyCoupon(codeView, v);
        });
        // The coupon query carries the current order values: quantity 0 goes as 1, and a missing
        // phone, customer ID, courier or payment goes as an empty string.
        Map<String, String> params = api.buildRequestParams();
        params.put("requests[coupon][product]",
                String.valueOf(voucher.getProductCode()));
        params.put("requests[coupon][provider_id]",
                String.valueOf(voucher.getProviderId()));
        params.put("requests[coupon][voucher_id]",
                String.valueOf(voucher.getVoucherId()));
        params.put("requests[coupon][phone_number]", phone == null ? "" : phone);
        params.put("requests[coupon][customer_id]",
                customerId != null && !customerId.isEmpty() ? customerId : "");
        params.put("requests[coupon][quantity]",
                quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("requests[coupon][courier]",
                courier != null ? courier.getId() : "");
        params.put("requests[coupon][payment]",
                paymentMethod != null ? paymentMethod : "");
        new ApiClient(activity).request(api.buildApiUrl("get"), params,
                new CouponCallback(this, di, progressLayout, availableCouponText, couponAdapter));
    }

    private void onCouponDialogDismissed(DialogInterface di) {
        showOrderFlow();
    }

    private void onCouponCloseClick(View view) {
        bottomSheet.dismiss();
    }

    /**
     * A coupon picked from the list keeps its server ref_id, and the dismiss then returns to the
     * flow.
     */
    private void onCouponSelected(app.adapter.CouponAdapter couponAdapter, int position) {
        coupon = couponAdapter.getItem(position);
        bottomSheet.dismiss();
    }

    /**
     * Typed text replaces the coupon only when it differs from the current code. With ABC picked
     * from the list, applying ABC keeps its ref_id, applying XYZ makes a new item with an empty
     * ref_id, and an empty field clears the coupon.
     */
    private void applyCoupon(EditText codeView, View view) {
        String code = codeView.getText().toString();
        if (!code.isEmpty() && (coupon == null || !coupon.getCode().equals(code))) {
            coupon = new app.adapter.CouponAdapter.CouponItem()
                    .setCode(codeView.getText().toString())
                    .setRefId("")
                    .setName("")
                    .setDescription("")
                    .setEnabled(true);
        } else if (code.isEmpty()) {
            coupon = null;
        }
        bottomSheet.dismiss();
    }

    /**
     * Start the customer ID check, counting the elapsed seconds
     */
    private void startCustomerCheck(MaterialButton button,
                                    ProgressBar progressBar,
                                    LinearLayout resultLayout,
                                    View view) {
        // Shares the same pollCount and timer as the order poll; pollCustomerCheck stops the timer
        // once the check ends.
        pollCount = 1;
        // ProductCheckTicker adds one to pollCount every second, starting at once, and
        // pollCustomerCheck compares that count with the timeout.
        pollTimer = new Timer();
        pollTimer.schedule(new ProductCheckTicker(this),
                0, 1000);
        pollCustomerCheck(button, progressBar, resultLayout, fieldConfig.getCustomerIdLabel());
    }

    /**
     * Show a known check result, or request the customer info until a result arrives
     * @param button The button that starts the check
     * @param progressBar The progress bar indicating the performing status
     * @param resultLayout A view showing the result of the check
     * @param title Label of the checked field
     */
    private void pollCustomerCheck(final MaterialButton button,
                                   final ProgressBar progressBar,
                                   final LinearLayout resultLayout,
                                   final String title) {
        // The start button stays hidden while checking. It comes back after a failure or timeout,
        // but not after a result is shown.
        button.setVisibility(View.GONE);
        // A known result, such as the bill rows handed over from an inquiry order, is shown at
        // once and no request is made.
        if (pendingResult != null) {
            stopPollTimer();
            progressBar.setVisibility(View.GONE);
            showCheckResult(pendingResult, resultLayout, title);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            Map<String, String> params = api.buildRequestParams();
            params.put("requests[customer_info][provider_id]",
                    String.valueOf(voucher.getProviderId()));
            params.put("requests[customer_info][voucher_id]",
                    String.valueOf(voucher.getVoucherId()));
            params.put("requests[customer_info][customer_id]",
                    customerId != null ? customerId : "");
            // phone goes in as it is. Every assignment to it in this class keeps it non-null.
            params.put("requests[customer_info][phone_number]", phone);
            ApiClient apiClient = new ApiClient(activity);
            apiClient.request(api.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String data) {
                    // With pollCount at 0 the check ends quietly: the progress hides and the
                    // button returns.
                    if (pollCount == 0) {
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.getBoolean("success")) {
                            JSONObject elem = jsonObject.getJSONObject("customer_info");
                            if (elem.getBoolean("success")) {
                                // A results array is a table of rows and ends the check. Otherwise
                                // result is read as a string, and a missing result key throws,
                                // which brings the button back.
                                if (elem.has("results")
                                        && (elem.get("results") instanceof JSONArray)) {
                                    progressBar.setVisibility(View.GONE);
                                    showCheckResult(elem.getJSONArray("results"),
                                            resultLayout, title);
                                } else if (elem.getString("result").isEmpty()) {
                                    // An empty result means the answer is not ready. The server's
                                    // timeout, or 10 without one, caps the retries in ticks. With
                                    // a timeout of 5, retries stop once pollCount reaches 5, about
                                    // three seconds after the start, because the first tick runs
                                    // at once.
                                    int ticks = elem.has("timeout")
                                            ? elem.getInt("timeout")
                                            : defaultTimeout;
                                    if (pollCount >= ticks) {
                                        progressBar.setVisibility(View.GONE);
                                        button.setVisibility(View.VISIBLE);
                                        if (pollTimer != null) {
                                            pollTimer.cancel();
                                            pollTimer.purge();
                                            pollTimer = null;
                                        }
                                        return;
                                    }
                                    // Retries at once; the round trip spaces out the requests.
                                    pollCustomerCheck(button, progressBar, resultLayout, title);
                                    return;
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    showCheckResult(elem.getString("result"),
                                            resultLayout, title);
                                }
                                stopPollTimer();
                                return;
                            }
                            // A false customer_info success, or a false top-level success below,
                            // hides the progress and brings the button back.
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                        stopPollTimer();
                        button.setVisibility(View.VISIBLE);
                    } catch (JSONException ex) {
                        stopPollTimer();
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String error) {
                    if (pollCount == 0) {
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer.purge();
                            pollTimer = null;
                        }
                        return;
                    }
                    stopPollTimer();
                    progressBar.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Stop the one-second ticker of a check that has ended
     */
    private void stopPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Start the phone number check for a PPOB product
     * @param button The button that starts the check
     * @param progressBar The progress bar indicating the performing status
     * @param resultLayout A view showing the result of the check
     */
    private void startPhoneCheck(MaterialButton button, ProgressBar progressBar,
                                 LinearLayout resultLayout, View view) {
        // Works like startCustomerCheck but uses the phone title, which makes showCheckResult
        // write into the second set of result views.
        pollCount = 1;
        pollTimer = new Timer();
        pollTimer.schedule(new PhoneCheckTicker(this), 0,
                1000);
        pollCustomerCheck(button, progressBar, resultLayout,
                activity.getString(R.string.phone_number));
    }

    private void showCheckResult(Object result, LinearLayout layout, String title) {
        TextView resultText;
        // The title chooses the views: the phone_number string picks the second result views, and
        // any other title the first. Each row must be a two-item array, label then value. A bad
        // row hides the info block but keeps the rows added before it.
        if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
            LinearLayout infoLayout = layout.findViewById(
                    title.equals(activity.getString(R.string.phone_number))
                            ? R.id.checkerResult2View : R.id.checkerResultView);
            try {
                for (int i = 0; i < ((JSONArray) result).length(); i++) {
                    JSONArray row = ((JSONArray) result).getJSONArray(i);
                    @SuppressLint("InflateParams") View view = View.inflate(activity,
                            R.layout.order_details_billing_detail_item, null);
                    ((TextView) view.findViewById(R.id.text)).setText(row.getString(0));
                    ((TextView) view.findViewById(R.id.text2)).setText(row.getString(1));
                    infoLayout.addView(view);
                }
                infoLayout.setVisibility(View.VISIBLE);
            } catch (JSONException ex) {
                infoLayout.setVisibility(View.GONE);
            }
        } else if (result instanceof String) {
            String element = (String) result;
            if (!element.isEmpty()) {
                resultText = layout.findViewById(title.equals(activity.getString(R.string.phone_number))
                        ? R.id.checkerResult2Text : R.id.checkerResultText);
                // Android 7 and later take the legacy HTML mode flag; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resultText.setText(Html.fromHtml(element,
                            Html.FROM_HTML_MODE_LEGACY));
                } else {
                    resultText.setText(Html.fromHtml(element));
                }
                resultText.setVisibility(View.VISIBLE);
            } else {
                // An empty string, an empty array or any other type hides the whole result layout.
                layout.setVisibility(View.GONE);
                return;
            }
        } else {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Show dialog to enter the customer ID and phone number
     */
    private void showPhoneDialog() {
        View view = View.inflate(activity, R.layout.order_phone_number_dialog, null);
        TextInputEditText customerIdField = view.findViewById(R.id.customerId);
        // The cast expects the field to sit two levels inside its TextInputLayout; the other
        // dialogs make the same assumption.
        TextInputLayout customerIdLayout = (TextInputLayout) customerIdField.getParent().getParent();
        // The customer ID field appears only when the product has a customer ID label, and it then
        // takes focus.
        if (fieldConfig.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(fieldConfig.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            if (endIcon != null) {
                customerIdLayout.setEndIconDrawable(endIcon);
            }
            customerIdLayout.setEndIconTintList(ColorResources.getColorStateList(activity, R.color.colorPrimary));
            customerIdField.requestFocus();
        }
        TextInputEditText phoneField = view.findViewById(R.id.phoneNumber);
        TextInputLayout phoneLayout = (TextInputLayout) phoneField.getParent().getParent();
        // A product without a required phone hides the phone field, and the customer ID keyboard
        // action becomes Done. Otherwise the phone field takes focus unless the customer ID field
        // already holds it.
        if (!fieldConfig.isPhoneRequired()) {
            phoneLayout.setVisibility(View.GONE);
            if (fieldConfig.getCustomerIdLabel() != null) {
                customerIdField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!customerIdField.isFocused()) {
            phoneField.requestFocus();
        }
        // End icon clicks are wired to the listener only when one is set: the customer ID icon
        // picks a contact, and the phone icon clears the field.
        if (checkoutListener != null) {
            customerIdLayout.setEndIconOnClickListener(v ->
                    onCustomerIdIconClick(customerIdField, v));
            phoneLayout.setEndIconOnClickListener(v ->
                    onPhoneIconClick(phoneField, v));
        }
        // Prefill order: a preset phone wins over the last_phone saved by earlier orders or
        // confirmations, and the cursor goes to the end of the text.
        String lastPhone = api.getPrefs().getString("last_phone", null);
        if (presetCustomerId != null) {
            customerIdField.setText(presetCustomerId);
            customerIdField.setSelection(presetCustomerId.length());
        }
        if (presetPhone != null) {
            phoneField.setText(presetPhone);
            lastPhone = presetPhone;
            phoneField.setSelection(lastPhone.length());
        } else if (lastPhone != null) {
            phoneField.setText(lastPhone);
            phoneField.setSelection(lastPhone.length());
        }

        phoneField.setOnEditorActionListener((v, actionId, event) ->
                onPhoneEditorAction(customerIdField, phoneField, customerIdLayout,
                        phoneLayout, v, actionId, event));
        FloatingActionButton next = view.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);
        // The next button hides while the soft keyboard is open and shows again when it closes.
        KeyboardObserver.observe(activity, isOpen -> onPhoneKeyboardToggle(next, isOpen));
        next.setOnClickListener(v ->
                onPhoneNextClick(customerIdField, phoneField, customerIdLayout,
                        phoneLayout, v));
        bottomSheet.setContentView(view);
        bottomSheet.setOnShowListener(di -> expandPhoneSheet(view, di));
    }

    private void onCustomerIdIconClick(TextInputEditText customerIdField, View v) {
        checkoutListener.onPickContact(customerIdField);
    }

    private void onPhoneIconClick(TextInputEditText phoneField, View v) {
        checkoutListener.onClearField(phoneField);
    }

    private boolean onPhoneEditorAction(TextInputEditText customerIdField,
                                        TextInputEditText phoneField,
                                        TextInputLayout customerIdLayout,
                                        TextInputLayout phoneLayout,
                                        TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence customerId = customerIdField.getText();
            CharSequence phoneNumber = phoneField.getText();
            // Saves the typed phone for the next phone dialog.
            if (phoneNumber != null) {
                api.getPrefs().edit()
                        .putString("last_phone", phoneNumber.toString()).apply();
            }
            // A missing customer ID is reported first, then a missing required phone. Only when
            // both are satisfied are the values stored and the flow restarted.
            if (fieldConfig.getCustomerIdLabel() != null
                    && (customerId == null || customerId.length() == 0)) {
                customerIdLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", fieldConfig.getCustomerIdLabel()));
            } else if (fieldConfig.isPhoneRequired()
                    && (phoneNumber == null || phoneNumber.length() == 0)) {
                phoneLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", activity.getString(R.string.phone_number)));
                phoneLayout.setErrorEnabled(true);
            } else {
                // The phone is kept only for products that require it. The customer ID text is
                // kept either way, and is empty when its field was hidden.
                if (fieldConfig.isPhoneRequired()) {
                    phone = phoneNumber != null ? phoneNumber.toString() : "";
                }
                if (customerId != null) {
                    this.customerId = customerId.toString();
                }
                restartFlow();
            }
        }
        // Returning false leaves the action unconsumed, so the keyboard's default handling of Done
        // still runs.
        return false;
    }

    private static void onPhoneKeyboardToggle(FloatingActionButton button, boolean isOpen) {
        button.setVisibility(isOpen ? View.GONE : View.VISIBLE);
    }

    /**
     * The next button runs the same checks and has the same outcome as the keyboard Done action.
     */
    private void onPhoneNextClick(TextInputEditText customerIdField,
                                  TextInputEditText phoneField,
                                  TextInputLayout customerIdLayout,
                                  TextInputLayout phoneLayout, View view) {
        CharSequence customerId = customerIdField.getText();
        CharSequence phoneNumber = phoneField.getText();
        if (phoneNumber != null) {
            api.getPrefs().edit()
                    .putString("last_phone", phoneNumber.toString()).apply();
        }
        if (fieldConfig.getCustomerIdLabel() != null
                && (customerId == null || customerId.length() == 0)) {
            customerIdLayout.setError(activity.getString(R.string.error_field_empty)
                    .replace("{FIELD}", fieldConfig.getCustomerIdLabel()));
        } else if (fieldConfig.isPhoneRequired()
                && (phoneNumber == null || phoneNumber.length() == 0)) {
            phoneLayout.setError(activity.getString(R.string.error_field_empty)
                    .replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneLayout.setErrorEnabled(true);
        } else {
            if (fieldConfig.isPhoneRequired()) {
                phone = phoneNumber != null ? phoneNumber.toString() : "";
            }
            if (customerId != null) {
                this.customerId = customerId.toString();
            }
            restartFlow();
        }
    }

    private static void expandPhoneSheet(View view, DialogInterface di) {
        FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        // Resize mode keeps the fields above the keyboard, and the visible state opens the
        // keyboard when the sheet appears.
        if (((BottomSheetDialog) di).getWindow() != null) {
            ((BottomSheetDialog) di).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    /**
     * Show dialog to enter a quantity for this order
     */
    private void showQuantityDialog() {
        View view = View.inflate(activity, R.layout.order_quantity_dialog, null);
        TextInputEditText quantityField = view.findViewById(R.id.quantity);
        // Starts at the voucher minimum. setSelection(1) puts the cursor after the first
        // character, which is the end of the text for a one-digit minimum.
        quantityField.setText(String.valueOf(voucher.getMinQuantity()));
        quantityField.setSelection(1);
        TextInputLayout quantityLayout = (TextInputLayout) quantityField.getParent().getParent();
        // With a minimum of 1 and a maximum of 5, this fills {MIN} and {MAX}, and the same text
        // also serves as the error message.
        final String helperText = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(voucher.getMinQuantity()))
                .replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));
        quantityField.setOnEditorActionListener((v, actionId, event) ->
                onQuantityEditorAction(quantityField, quantityLayout,
                        helperText, v, actionId, event));
        FloatingActionButton next = view.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);
        KeyboardObserver.observe(activity, isOpen -> onQuantityKeyboardToggle(next, isOpen));
        next.setOnClickListener(v -> onQuantityNextClick(quantityField,
                quantityLayout, helperText, v));
        bottomSheet.setContentView(view);
        bottomSheet.setOnShowListener(di -> expandQuantitySheet(view, di));
    }

    private boolean onQuantityEditorAction(TextInputEditText quantityField,
                                           TextInputLayout quantityLayout,
                                           String helperText, TextView view,
                                           int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence txtQuantity = quantityField.getText();
            if (txtQuantity == null || txtQuantity.length() == 0) {
                quantityLayout.setError(helperText);
                quantityLayout.setErrorEnabled(true);
                return false;
            }
            // The range check includes both ends: with 1 to 5, 5 is accepted and 6 shows the
            // helper text as an error. A valid value restarts the flow past this step.
            int value = Integer.parseInt(txtQuantity.toString());
            if (value < voucher.getMinQuantity() || value > voucher.getMaxQuantity()) {
                quantityLayout.setError(helperText);
                quantityLayout.setErrorEnabled(true);
            } else {
                quantity = value;
                restartFlow();
            }
        }
        return false;
    }

    private static void onQuantityKeyboardToggle(FloatingActionButton button, boolean isOpen) {
        button.setVisibility(isOpen ? View.GONE : View.VISIBLE);
    }

    /**
     * Does the same for the next button as the keyboard Done handler does.
     */
    private void onQuantityNextClick(TextInputEditText quantityField,
                                     TextInputLayout quantityLayout,
                                     String helperText, View view) {
        CharSequence txtQuantity = quantityField.getText();
        if (txtQuantity == null || txtQuantity.length() == 0) {
            quantityLayout.setError(helperText);
            quantityLayout.setErrorEnabled(true);
            return;
        }
        int value = Integer.parseInt(txtQuantity.toString());
        if (value < voucher.getMinQuantity()
                || value > voucher.getMaxQuantity()) {
            quantityLayout.setError(helperText);
            quantityLayout.setErrorEnabled(true);
        } else {
            quantity = value;
            restartFlow();
        }
    }

    private static void expandQuantitySheet(View view, DialogInterface di) {
        FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (((BottomSheetDialog) di).getWindow() != null) {
            ((BottomSheetDialog) di).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    private void onCloseClick(View view) {
        bottomSheet.dismiss();
    }
    private void onAddAddressClick(View view) {
        bottomSheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    private static void expandAddressSheet(View view, DialogInterface di) {
        FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    /**
     * Flips favorite and mirrors it in the favorites table: removing deletes every row with this
     * voucher id, and adding inserts one row with the product, provider and voucher ids. The heart
     * icon and a toast follow, then favoriteListener is told. The listener is non-null here
     * because the button is wired only when one exists.
     */
    private void toggleFavorite(ImageButton button, View view) {
        if (favorite) {
            favorite = false;
            database.delete("favorites",
                    "voucher_id=" + voucher.getVoucherId(), null);
            button.setImageDrawable(ContextCompat.getDrawable(activity,
                    R.drawable.ic_favorite_border_black_24dp));
            ToastHelper.make(activity, activity.getString(R.string.deleted_from_favorites),
                    Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        } else {
            favorite = true;
            ContentValues values = new ContentValues();
            values.put("product_id", voucher.getProductCode());
            values.put("provider_id", voucher.getProviderId());
            values.put("voucher_id", voucher.getVoucherId());
            database.insert("favorites", null, values);
            button.setImageDrawable(ContextCompat.getDrawable(activity,
                    R.drawable.ic_favorite_primary_24dp));
            ToastHelper.make(activity, activity.getString(R.string.added_to_favorites),
                    Toast.LENGTH_SHORT, ToastHelper.DEFAULT).show();
        }
        favoriteListener.onFavoriteChanged(voucher.getVoucherId(), favorite);
    }

    /**
     * Displays the order details for a PPOB product
     */
    private void showOrderDetailsDialog() {
        // Show order details with different conditions:
        // 1. Prepaid PPOB, then show customer ID (when enabled) and phone number
        // 2. Physical Product, show shipping address and courier details
        View view = View.inflate(activity, R.layout.order_details_dialog, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.order_details);
        view.findViewById(R.id.dialogCloseButton).setOnClickListener(this::onDetailsCloseClick);
        if (favoriteListener != null) {
            ImageButton button = view.findViewById(R.id.buttonFavorite);
            // The heart starts filled when any favorites row has this voucher id.
            favorite = DatabaseUtils
                    .queryNumEntries(database, "favorites",
                            "voucher_id=" + voucher.getVoucherId(),
                            null) != 0;
            if (favorite) {
                button.setImageDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.ic_favorite_primary_24dp));
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> toggleFavorite(button, v));
        }
        ImageView imageView = view.findViewById(R.id.imageView);
        if (productImage != null) {
            imageView.setImageDrawable(productImage);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView productName = view.findViewById(R.id.productName);
        TextView providerName = view.findViewById(R.id.providerName);
        TextView voucherName = view.findViewById(R.id.voucher);
        TextView price = view.findViewById(R.id.price);
        TextView customerId = view.findViewById(R.id.customerId);
        TextView phoneNumber = view.findViewById(R.id.phoneNumber);

        productName.setText(fieldConfig.getName());
        ((TextView) view.findViewById(R.id.labelProviderName)).setText(fieldConfig.getProviderLabel());
        providerName.setText(voucher.getProviderName());
        ((TextView) view.findViewById(R.id.labelVoucher)).setText(fieldConfig.getVoucherLabel());
        voucherName.setText(voucher.getName());
        // A description turns on a web view. Any link opened in it closes the sheet and goes to
        // handleUrl instead of loading inside the view.
        String description = api.getVoucherDescription(voucher.getProductCode(), voucher.getVoucherId());
        if (description != null && !description.isEmpty()) {
            WebView webView = view.findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    bottomSheet.dismiss();
                    api.handleUrl(url);
                    return true;
                }
            });
            api.loadHtmlContent(activity, webView, description);
            view.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }
        TextView paymentAmountText;
        // Shipped orders show the receiver, address and courier, and use the courier's payment
        // amount as the total. Others hide the shipment block and show the voucher price. This
        // branch reads courier, which the courier list sets before restarting the flow.
        if (shippingAddress != null) {
            ((TextView) view.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
            ((TextView) view.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
            String addressText = shippingAddress.getAddress() + " "
                    + shippingAddress.getCity() + " - "
                    + shippingAddress.getProvince() + " "
                    + shippingAddress.getPostalCode();
            ((TextView) view.findViewById(R.id.shippingAddress)).setText(addressText);
            ((TextView) view.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) view.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) view.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
            paymentAmountText = view.findViewById(R.id.paymentAmount);
            paymentAmountText.setText(courier.getPaymentAmountStr());
        } else {
            view.findViewById(R.id.shipment).setVisibility(View.GONE);
            paymentAmountText = view.findViewById(R.id.paymentAmount);
            paymentAmountText.setText(voucher.getPriceText());
        }

        // Shipping type 0, which has no address step, shows the customer ID and phone rows. Other
        // types hide both.
        if (voucher.getShippingType() == 0) {
            boolean checkerStarted = false;
            if (fieldConfig.getCustomerIdLabel() != null) {
                customerId.setText(this.customerId);
                ((TextView) view.findViewById(R.id.labelCustomerId))
                        .setText(fieldConfig.getCustomerIdLabel());
                final MaterialButton checkerButton = view.findViewById(R.id.checkerButton);
                final ProgressBar progressBar = view.findViewById(R.id.progressBar);
                final LinearLayout resultView = view.findViewById(R.id.checkerResult);
                // With checker text, performClick starts the check at once, so the customer ID
                // result loads as the sheet opens. Without it, a pending result is still shown.
                if (voucher.getCheckerText() != null) {
                    checkerButton.setVisibility(View.VISIBLE);
                    checkerButton.setText(voucher.getCheckerText());
                    checkerButton.setOnClickListener(v ->
                            startCustomerCheck(checkerButton, progressBar, resultView, v));
                    checkerButton.performClick();
                    checkerStarted = true;
                } else if (pendingResult != null) {
                    pollCustomerCheck(checkerButton, progressBar, resultView, fieldConfig.getCustomerIdLabel());
                }
            } else {
                LinearLayout layout = (LinearLayout) customerId.getParent().getParent();
                layout.setVisibility(View.GONE);
            }
            if (fieldConfig.isPhoneRequired()) {
                phoneNumber.setText(phone);
                // The phone check starts only if the customer ID check did not, because the two
                // share pollCount and pollTimer.
                if (!checkerStarted && voucher.getCheckerText() != null) {
                    final MaterialButton checkerButton = view.findViewById(R.id.checkerButton2);
                    final ProgressBar progressBar = view.findViewById(R.id.progressBar2);
                    final LinearLayout resultView = view.findViewById(R.id.checkerResult2);
                    checkerButton.setVisibility(View.VISIBLE);
                    checkerButton.setText(voucher.getCheckerText());
                    checkerButton.setOnClickListener(v ->
                            startPhoneCheck(checkerButton, progressBar, resultView, v));
                    checkerButton.performClick();
                }
            } else {
                LinearLayout layout = (LinearLayout) phoneNumber.getParent().getParent();
                layout.setVisibility(View.GONE);
            }
        } else {
            LinearLayout layout = (LinearLayout) customerId.getParent().getParent();
            layout.setVisibility(View.GONE);
            layout = (LinearLayout) phoneNumber.getParent().getParent();
            layout.setVisibility(View.GONE);
        }
        // Above quantity 1 the price line shows the sum: a price of 10000 and a quantity of 3 give
        // formatCurrency(10000) x 3 = formatCurrency(30000). Quantity 0 or 1 shows the voucher's
        // own price text.
        price.setText(quantity > 1
                ? api.formatCurrency(voucher.getPrice())
                    + " x " + quantity
                    + " = " + api.formatCurrency(voucher.getPrice() * quantity)
                : voucher.getPriceText());

        ArrayList<PaymentMethod> paymentMethods = api.getPaymentMethods();
        // With no payment methods, balance is used and no method name is shown.
        if (paymentMethods.size() == 0) {
            paymentMethod = "balance";
            view.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
        } else {
            Map<String, String> methods = new HashMap<>();
            // Map codes and names both ways and collect the enabled names
            ArrayList<String> enabledNames = new ArrayList<>();
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod method = paymentMethods.get(i);
                methods.put(method.getCode(), method.getName());
                methods.put(method.getName(), method.getCode());
                if (method.isEnabled()) {
                    enabledNames.add(method.getName());
                }
            }
            // The order defaults to balance each time the sheet is built, shown by the name mapped
            // from that code. A choice from the picker lasts until the sheet is built again.
            paymentMethod = "balance";
            TextView selectedPaymentName = view.findViewById(R.id.selectedPaymentName);
            selectedPaymentName.setText(methods.get("balance"));

            // No picker when the balance is the only enabled payment method
            if (enabledNames.size() == 1 && enabledNames.get(0).equals(methods.get("balance"))) {
                view.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.selectedPaymentLayout).setOnClickListener(
                        v -> onPaymentPickerClick(paymentMethods, selectedPaymentName, v));
            }
        }

        MaterialCheckBox checkBox = view.findViewById(R.id.checkbox);
        TextInputEditText waEdit = view.findViewById(R.id.notification);
        TextInputLayout layout = (TextInputLayout) waEdit.getParent().getParent();
        // One particular host gets a compact sheet: the product, provider and price rows are
        // hidden, and the notification number option is shown.
        if (api.getHost().equals("reseller.example")) {
            LinearLayout detailLayout = (LinearLayout) productName.getParent().getParent();
            detailLayout.setVisibility(View.GONE);
            detailLayout = (LinearLayout) providerName.getParent().getParent();
            detailLayout.setVisibility(View.GONE);
            detailLayout = (LinearLayout) price.getParent().getParent();
            detailLayout.setVisibility(View.GONE);
            view.findViewById(R.id.notificationDivider).setVisibility(View.VISIBLE);
            LinearLayout waLayout = (LinearLayout) checkBox.getParent();
            waLayout.setVisibility(View.VISIBLE);
            // Observe input changes so that we reset the error for the WhatsApp edittext
            waEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    layout.setErrorEnabled(false);
                }
            });
            // The notification field's end icon passes clicks to checkoutListener.onClearField, so
            // a listener must be set for it.
            layout.setEndIconOnClickListener(v -> onNotificationIconClick(waEdit, v));
            checkBox.setOnCheckedChangeListener(((buttonView, isChecked) ->
                    setNotificationVisible(layout, buttonView, isChecked)));
        }

        MaterialButton buyButton = view.findViewById(R.id.buttonBuy);
        // && binds tighter than ||, so the button is enabled when the phone is given or not
        // required and the customer ID is given or not needed, or for any shipped product. A
        // required phone left empty on shipping type 0 disables it.
        buyButton.setEnabled((!phone.isEmpty() || !fieldConfig.isPhoneRequired())
                && (fieldConfig.getCustomerIdLabel() == null
                || !this.customerId.isEmpty()) || voucher.getShippingType() != 0);
        // The label comes from the first matching prefix, product code prefixes before name
        // prefixes. With no match the layout's default text stays.
        if (voucher.getProductCode().startsWith("rental")
                || voucher.getProductCode().startsWith("sewa")) {
            buyButton.setText(R.string.rent_now);
        } else if (voucher.getProductCode().startsWith("donasi")) {
            buyButton.setText(R.string.donation_now);
        } else if (voucher.getName().toLowerCase().startsWith("cek")) {
            buyButton.setText(R.string.cek_now);
        } else if (voucher.getName().toLowerCase().startsWith("bayar")) {
            buyButton.setText(R.string.pay_now);
        }
        buyButton.setOnClickListener(v ->
                onBuyClick(checkBox, waEdit, layout, v));
        // Any status other than 1 overrides everything above and leaves a disabled not-available
        // button.
        if (voucher.getStatus() != 1) {
            buyButton.setText(activity.getString(R.string.not_available));
            buyButton.setEnabled(false);
        }
        bottomSheet.setContentView(view);
        // When shown, the sheet's peek height is set to the content height so that the whole sheet
        // is visible.
        bottomSheet.setOnShowListener(di -> expandDetailsSheet(view, di));
    }

    /**
     * Show payment list when payment picker is clicked
     */
    private void onPaymentPickerClick(ArrayList<PaymentMethod> paymentMethods,
                                      TextView selectedText, View view) {
        showPaymentList(paymentMethods, selectedText);
    }

    /**
     * Pass the notification field's end icon click to the listener
     */
    private void onNotificationIconClick(TextInputEditText waEdit, View view) {
        checkoutListener.onClearField(waEdit);
    }

    /**
     * Show the WA notification field only while the notification option is checked
     */
    private static void setNotificationVisible(TextInputLayout layout, CompoundButton buttonView,
                                               boolean isChecked) {
        layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Submit the order when order button is clicked
     */
    private void onBuyClick(MaterialCheckBox checkBox, TextInputEditText waEdit,
                            TextInputLayout layout, View view) {
        int voucherId;
        String waNo = "";
        // With the notification box checked, the number must have at least 8 characters; otherwise
        // the field shows an error and nothing is sent. Unchecked, an empty notification number is
        // sent.
        if (checkBox.isChecked()) {
            if (waEdit.getText() == null
                    || waEdit.getText().toString().length() < 8) {
                layout.setError(activity.getString(R.string.error_wa));
                layout.setErrorEnabled(true);
                return;
            }
            voucherId = voucher.getVoucherId();
            waNo = waEdit.getText().toString();
        } else {
            voucherId = voucher.getVoucherId();
        }
        submitOrder(voucherId, waNo);
    }

    private static void expandDetailsSheet(View view, DialogInterface di) {
        FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    private void onDetailsCloseClick(View view) {
        bottomSheet.dismiss();
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * This starts the Order flow for the PPOB product.
     * It shows the next step that still needs input, such as the
     * quantity dialog when the quantity is out of range.
     */
    public void showOrderFlow() {
        // Steps are picked in priority order: the pending coupon sheet; the empty-address notice
        // for a shipped product with no saved address; the phone step for a type-0 product missing
        // a required phone or customer ID unless skipped; the address picker for a shipped product
        // without an address; otherwise the details sheet. The quantity dialog replaces the last
        // three whenever the quantity is out of range and the maximum is above 1.
        if (showCouponFirst) {
            showCouponFirst = false;
            showCouponDialog();
        } else if (voucher.getShippingType() != 0
                && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
            showEmptyShippingDialog();
        } else if ((voucher.getMinQuantity() <= quantity && quantity <= voucher.getMaxQuantity())
                || voucher.getMaxQuantity() <= 1) {
            if (((phone.isEmpty() && fieldConfig.isPhoneRequired())
                    || (fieldConfig.getCustomerIdLabel() != null
                        && customerId.isEmpty()))
                    && voucher.getShippingType() == 0 && !phoneSkipped) {
                showPhoneDialog();
            } else if (voucher.getShippingType() != 0 && shippingAddress == null) {
                showShippingAddressDialog();
            } else {
                showOrderDetailsDialog();
            }
        } else {
            // A fresh flow has quantity 0, so a voucher with minimum 1 and maximum 5 lands here,
            // while one with maximum 1 skips the quantity step entirely.
            showQuantityDialog();
        }
        // Each branch only sets the content, so this single call shows whichever step was chosen,
        // and that step's show listener then sizes the sheet.
        bottomSheet.show();
    }

    /**
     * Lets a host take over the results and field actions. Without it, errors go to an alert and a
     * finished order opens the details activity. onOrderCompleted gets the transaction id and the
     * raw reply, or null when none was read.
     */
    public interface CheckoutListener {
        void onOrderCompleted(int transactionId, String data);
        void onPickContact(TextInputEditText customerIdField);
        void onClearField(TextInputEditText field);
        void onError(String error);
    }

    /**
     * Called after each favorite toggle with the voucher id and the new state. Setting one is what
     * makes the heart button appear.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean favorite);
    }

    /**
     * Holds the views of one saved address row. Every id it looks up must exist in
     * shipping_address_list.
     */
    static class ShippingViewHolder extends RecyclerView.ViewHolder {
        private final TextView receiverName;
        private final TextView phoneText;
        private final TextView addressText;
        private final View divider;
        ShippingViewHolder(@NonNull View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            receiverName = itemView.findViewById(R.id.shippingReceiver);
            phoneText = itemView.findViewById(R.id.shippingPhone);
            addressText = itemView.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Holds the views of one payment row. The icon marks a disabled method.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView icon;
        private final View divider;
        PaymentViewHolder(@NonNull View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holds the views of one courier row: name, estimate and cost.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView estimation;
        private final TextView cost;
        private final View divider;
        CourierViewHolder(@NonNull View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            estimation = itemView.findViewById(R.id.estimation);
            cost = itemView.findViewById(R.id.cost);
        }
    }
}
