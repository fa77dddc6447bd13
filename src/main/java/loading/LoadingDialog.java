package loading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pasarkuota.apk.R;

/**
 * A modal "please wait" dialog: a spinner and a message.
 */
public class LoadingDialog extends AlertDialog {
    /**
     * Package-private, so code outside this package goes through LoadingDialogBuilder.
     */
    LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        // Inflated without a parent; setView places it in the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        ((TextView) view.findViewById(R.id.loadingMessage)).setText(message);
        setView(view);
        setCancelable(cancelable);
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Cancelable unless setCancelable(false) is called; the message stays null when not set.
         */
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
