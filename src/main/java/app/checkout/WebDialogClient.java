/*
 * Web view client for WebDialog's help page. It reveals the web view when a page finishes, and
 * closes the dialog on any load error or HTTP error response. It answers HTTP auth challenges with
 * the stored username and token only for the help page's own host. Navigation stays in the dialog
 * only for the help URL itself; any other link closes the dialog and is passed to the store's URL
 * handler.
 */
package app.checkout;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.config.AppDataStore;

class WebDialogClient extends WebViewClient {
    final WebDialog dialog;
    final AppDataStore store;
    final String url;
    final ProgressBar bar;
    final WebView webView;

    WebDialogClient(WebDialog dialog, AppDataStore store, String url,
                    ProgressBar bar, WebView webView) {
        this.dialog = dialog;
        this.store = store;
        this.url = url;
        this.bar = bar;
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Progress is hidden and the web view shown after every finished load.
        bar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // This overload is also called for failed subresources, so a failed image or script closes
        // the dialog too.
        dialog.dismiss();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                          String host, String realm) {
        // The expected host comes from the absolute help URL. A challenge from the same host in
        // any letter case gets the stored credentials. A challenge from another host, or one where
        // either host is null, is cancelled.
        String expectedHost = Uri.parse(store.ensureAbsoluteUrl(url)).getHost();
        if (host != null && expectedHost != null && host.equalsIgnoreCase(expectedHost)) {
            handler.proceed(store.getUsername(), store.getToken());
        } else {
            handler.cancel();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse err) {
        // Called for error responses of any resource, not only the page.
        dialog.dismiss();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
        // Only the page itself stays in the dialog; compared with a trailing slash (added for the
        // comparison only), ignoring case. Any other link goes to the store as the page gave it.
        String absoluteUrl = store.ensureAbsoluteUrl(url).toLowerCase();
        // Example: a help URL resolving to one ending in /Help is compared as .../help/. A request
        // ending in /help or /HELP/ matches; one with a query string does not.
        if (!absoluteUrl.endsWith("/")) absoluteUrl += "/";
        String loadUrl = requestUrl.endsWith("/") ? requestUrl : requestUrl + "/";
        if (loadUrl.toLowerCase().equals(absoluteUrl)) {
            return false;
        }
        // The dialog is dismissed before the store handles the link. Returning true stops the web
        // view from loading it.
        dialog.dismiss();
        store.handleUrl(requestUrl);
        return true;
    }
}
