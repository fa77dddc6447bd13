/*
 * Logs the user out after a yes/no confirmation. Yes clears the stored token, PIN, push token,
 * cached profile keys and regions, empties three local tables, and then starts the login screen as
 * a fresh task. The class is abstract and has only static helpers, so it is used without creating
 * instances.
 */
package app.checkout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pasarkuota.apk.R;
import com.w38s.LoginActivity;

import org.json.JSONArray;

import app.config.AppDataStore;

import util.AppDatabaseHelper;

public abstract class LogoutHelper {
    public static void clearUserData(Context context, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        AppDataStore preferences = AppDataStore.getInstance(context);
        // Credentials are overwritten with empty strings rather than having their keys removed.
        preferences.setToken("");
        preferences.setPinApp("");
        preferences.saveFcmToken("");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads already miss these keys.
        preferences.getPrefs()
                .edit()
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .apply();
        preferences.saveRegions(new JSONArray());
        // A null where clause deletes every row of each table. The readable handle is closed once
        // all three deletes are done.
        SQLiteDatabase liteDb = new AppDatabaseHelper(context).getReadableDatabase();
        liteDb.delete("favorites", null, null);
        liteDb.delete("shipping_address", null, null);
        liteDb.delete("favorite_contacts", null, null);
        liteDb.close();
        Intent loginIntent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TASK drops the existing
        // back stack, so Back cannot return to the logged-in screens.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(loginIntent);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    public static void showLogoutConfirm(Context context) {
        new AlertBuilder(context)
                .setTitle(context.getResources().getString(R.string.confirm))
                .setMessage(context.getResources().getString(R.string.logout_confirm_message))
                .setPositiveButton(android.R.string.yes,
                        (dialogInterface, i) -> clearUserData(context, dialogInterface, i))
                .setNegativeButton(android.R.string.no,
                        (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                .show();
    }
}
