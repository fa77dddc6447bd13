/*
 * Shows the privacy policy in a bottom sheet that cannot be cancelled, with agree and disagree
 * buttons, and reports the choice through a PolicyListener. The agree button starts disabled and
 * is enabled only when the web view finishes loading a page. Every link navigation inside the page
 * is blocked. In read-only mode the progress area is hidden and the store's policy URL is loaded
 * straight away; only that path loads a page here. Both buttons call the listener, so setListener
 * must be called before either can be pressed.
 */
package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pasarkuota.apk.R;

import app.config.AppDataStore;

public class PrivacyPolicyDialog extends BottomSheetDialog {
    PolicyListener listener;
    Activity activity;
    View contentView;
    boolean readOnly;
    WebView webView;

    public PrivacyPolicyDialog(Activity activity, boolean readOnly) {
        super(activity);
        this.activity = activity;
        this.readOnly = readOnly;
        setupViews();
    }

    private void setupViews() {
        contentView = View.inflate(activity,
                R.layout.tos_bottomsheetdialog, null);
        ((TextView) contentView.findViewById(R.id.title))
                .setText(R.string.privacy_policy);
        contentView.findViewById(R.id.agree).setEnabled(false);
        webView = contentView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every link navigation, so the view stays on the policy
                // page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishing a page load is what unlocks the agree button.
                contentView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page hides the view; a failed image or script of the page does not.
                if (request.isForMainFrame()) webView.setVisibility(View.GONE);
            }
        });
        // The store's shared web view settings are applied before the read-only load below.
        AppDataStore.getInstance(activity).configureWebView(activity, webView);
        if (readOnly) {
            contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            webView.setPadding(0, 0, 0, 0);
            AppDataStore prefs = AppDataStore.getInstance(activity);
            // The store resolves the relative privacy-policy path into the URL to load.
            String policyUrl = prefs.resolveUrl("privacy-policy");
            webView.loadUrl(policyUrl);
        }
        super.setContentView(contentView);
        // Back and outside taps do nothing, so the sheet closes only through the agree or disagree
        // handlers.
        super.setCancelable(false);
        super.setOnShowListener(this::onShownSetup);
    }

    private void onDisagreeClicked(DialogInterface dialogInterface, View view) {
        // The sheet is dismissed before the listener runs, in both handlers.
        dialogInterface.dismiss();
        listener.onDisagreed();
    }

    private void onAgreeClicked(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        listener.onAgreed();
    }

    private void onShownSetup(DialogInterface dialog) {
        // Button handlers are attached at show time and close over the shown dialog interface.
        contentView.findViewById(R.id.disagree)
                .setOnClickListener(view -> onDisagreeClicked(dialog, view));
        contentView.findViewById(R.id.agree)
                .setOnClickListener(view -> onAgreeClicked(dialog, view));
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        if (bottomSheetDialog.getWindow() != null) {
            // Removing the dim keeps the screen behind the sheet visible.
            bottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // The peek height matches the content height, so the whole sheet opens at once.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        }
    }

    public void setListener(PolicyListener listener) {
        this.listener = listener;
    }

    public interface PolicyListener {
        void onAgreed();
        void onDisagreed();
    }
}
