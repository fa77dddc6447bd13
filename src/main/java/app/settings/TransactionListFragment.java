package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.NextPageListener;
import app.adapter.TransactionListAdapter;
import app.checkout.AlertHelper;
import app.config.AppDataStore;
import app.config.DateRange;
import app.config.Transaction;
import util.ApiClient;

/**
 * One tab of the balance history: the user's balance mutations of a type (all, debet or kredit) in
 * the date range, newest first, page after page. The tab with a listener also loads the bottom menu
 * and the balance (kept as balance_str and shown in the screen's accountBalance) and hands each answer
 * to the listener.
 */
public class TransactionListFragment extends Fragment {
    public interface ResponseListener {
        void onResponse(String response);
    }

    private final String type;
    private final DateRange dateRange;
    private final ResponseListener listener;
    private TransactionListAdapter adapter;
    private NextPageListener nextPage;

    public TransactionListFragment(String type, DateRange dateRange, ResponseListener listener) {
        this.type = type;
        this.dateRange = dateRange;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new TransactionListAdapter(false);
        recyclerView.setAdapter(adapter);
        // The scroll listener calls load with later page numbers as the list nears its end.
        nextPage = new NextPageListener(this::load);
        recyclerView.addOnScrollListener(nextPage);
        // Page 1 is requested whenever the view is made, so a recreated view starts over in a
        // fresh adapter.
        load(1);
        return recyclerView;
    }

    private void load(int page) {
        AppDataStore store = AppDataStore.getInstance(requireContext());
        // Each request starts from the store's base params; the balance_mutations keys add type,
        // dates ("" when not set) and page.
        Map<String, String> params = store.buildRequestParams();
        params.put("requests[balance_mutations][type]", type);
        params.put("requests[balance_mutations][from]", dateRange.getFromDate());
        params.put("requests[balance_mutations][to]", dateRange.getToDate());
        params.put("requests[balance_mutations][page]", String.valueOf(page));
        // Only the tab with a listener also asks for the bottom menu and the balance, so they are
        // fetched once, not per tab.
        if (listener != null) {
            params.put("requests[0]", "bottom_menu");
            params.put("requests[1]", "balance");
        }
        new ApiClient(requireContext()).request(store.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The reply may arrive after the fragment left its activity; requireContext and
                // requireActivity would then throw.
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // The listener gets the raw reply before any check, so it sees it even when
                    // the mutations part failed.
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                    // A refused session has no answer of its own: the reply's message is shown.
                    JSONObject answer = json.optJSONObject("balance_mutations");
                    answer = answer == null ? json : answer;
                    if (!answer.getBoolean("success")) {
                        onError(answer.getString("message"));
                        return;
                    }
                    JSONObject balance = json.optJSONObject("balance");
                    // A missing or failed balance part is skipped; the mutations are still shown.
                    if (balance != null && balance.getBoolean("success")) {
                        String balanceText = balance.getJSONObject("results").getString("balance_str");
                        store.getPrefs().edit().putString("balance_str", balanceText).apply();
                        TextView balanceView = requireActivity().findViewById(R.id.accountBalance);
                        // A screen without accountBalance only gets the saved preference.
                        if (balanceView != null) {
                            balanceView.setText(balanceText);
                        }
                    }
                    JSONArray results = answer.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        // Rows are appended, so each page adds to the ones already shown.
                        adapter.addItem(Transaction.fromMutation(requireContext(), results.getJSONObject(i)));
                    }
                    // Hands the total page count to NextPageListener so it knows whether more
                    // pages remain.
                    nextPage.loaded(answer.getInt("pages"));
                } catch (JSONException e) {
                    // A malformed reply is reported through onError like a server error, after the
                    // listener has already had it.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                // Reported only while attached, for the same reason as in onSuccess; nextPage is
                // told the page failed.
                if (isAdded()) {
                    nextPage.failed();
                    AlertHelper.showMessage(requireContext(), message, false);
                }
            }
        });
    }
}
