package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local tables: favourite vouchers, shipping addresses and favourite contacts.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    public AppDatabaseHelper(Context context) {
        // Schema version 1; onCreate runs only when app.db does not exist yet.
        super(context, "app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table favorites (product_id text, provider_id integer, voucher_id integer)");
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text, phone text, "
                + "province_id integer, province text, city_id integer, city text, postal_code text, address text)");
        // date_added is in seconds; backup is 1 once the contact is stored on the server (uid).
        db.execSQL("create table favorite_contacts (id integer primary key autoincrement, uid integer default 0, "
                + "name text, number text, photo_uri text, date_added integer, backup integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
