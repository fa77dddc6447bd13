package app.checkout;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pasarkuota.apk.R;

import app.config.AppDataStore;

/**
 * Terms-of-service sheet: the privacy-policy sheet with the terms title and page ("tos", the link the registration
 * checkbox text names), agree and disagree going to a TosListener.
 */
public class TosDialog extends PrivacyPolicyDialog {

    public TosDialog(Activity activity, boolean readOnly) {
        super(activity, readOnly);
        ((TextView) contentView.findViewById(R.id.title)).setText(R.string.tos);
        if (readOnly) {
            // Loaded in the constructor only in read-only mode; "tos" is the page key passed to
            // resolveUrl.
            webView.loadUrl(AppDataStore.getInstance(activity).resolveUrl("tos"));
        }
    }

    public View getContentView() {
        return contentView;
    }

    public interface TosListener extends PolicyListener {
    }
}
