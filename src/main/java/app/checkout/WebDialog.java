/*
 * A bottom sheet that hosts a web view in one of two layouts. showHelp sets the help layout and
 * waits until the sheet is shown to configure and load the page. It hands page events to
 * WebDialogClient, which keeps only the help page inside the sheet. showTerms builds a terms
 * layout with a single full-width close button, loads the given URL right away, and lets every
 * link open inside the web view. Each show method sets the content view and shows the sheet
 * itself.
 */
package app.checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.pasarkuota.apk.R;

import app.config.AppDataStore;

public class WebDialog extends BottomSheetDialog {
    Activity activity;

    public WebDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private void loadWebPage(WebView webView, AppDataStore appDataStore, String helpUrl,
                             ProgressBar progressBar, DialogInterface dialogInterface) {
        // Resize mode lets the keyboard shrink the sheet instead of covering the page.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        webView.setWebViewClient(new WebDialogClient(this, appDataStore, helpUrl, progressBar, webView));
        appDataStore.configureWebView(activity, webView);
        // The page loaded is the store's auto-login form of helpUrl. The client is given the plain
        // helpUrl for its link checks.
        String autoLoginUrl = appDataStore.buildAutologinUrl(helpUrl);
        webView.loadUrl(autoLoginUrl);
    }

    private void onCloseClicked(View view) {
        super.dismiss();
    }

    private void onShownSetup(View contentView, DialogInterface dialog) {
        // Terms use the same resize mode, applied once the sheet is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        BottomSheetDialog sheet = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // The peek height matches the content height, so the sheet opens at full size.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        }
    }

    public void showHelp(String helpUrl) {
        AppDataStore appDataStore = AppDataStore.getInstance(activity);
        View contentView = View.inflate(activity, R.layout.custom_help_dialog, null);
        ProgressBar progressBar = contentView.findViewById(R.id.progressBar);
        WebView webView = contentView.findViewById(R.id.webView);
        setContentView(contentView);
        // The show listener runs on every show, so showing the same dialog again reconfigures the
        // web view and reloads the page.
        setOnShowListener(dialog -> loadWebPage(webView, appDataStore, helpUrl, progressBar, dialog));
        show();
    }

    public void showTerms(String termTitle, String termUrl) {
        View contentView = View.inflate(getContext(), R.layout.tos_bottomsheetdialog, null);
        // The header, footer and disagree button are hidden; the agree button becomes the only,
        // full-width close button.
        contentView.findViewById(R.id.header).setVisibility(View.GONE);
        contentView.findViewById(R.id.footer).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.title)).setText(termTitle);
        WebView webView = contentView.findViewById(R.id.webView);
        contentView.findViewById(R.id.disagree).setVisibility(View.GONE);
        MaterialButton agreeButton = contentView.findViewById(R.id.agree);
        agreeButton.setText(R.string.close);
        // These RelativeLayout params replace the button's own; match-parent width makes it fill
        // the row.
        agreeButton.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        agreeButton.setOnClickListener(this::onCloseClicked);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false lets the web view follow every link itself, unlike the help
                // client.
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // The progress area is hidden once any page load ends.
                contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        AppDataStore appDataStore = AppDataStore.getInstance(activity);
        appDataStore.configureWebView(activity, webView);
        // Unlike showHelp, loading starts before the sheet is shown.
        webView.loadUrl(termUrl);
        super.setContentView(contentView);
        super.setOnShowListener(dialog -> onShownSetup(contentView, dialog));
        super.show();
    }
}
