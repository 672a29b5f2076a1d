/*
 * Opens the app's SQLite database and creates its three tables when the database is first made;
 * each table's rows use an autoincrement id as key.
 */
package app.webbridge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: favourite products, shipping addresses and favourite contacts.
 * Logout empties all three tables.
 */
public class LocalDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "local.db";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade on an existing
     * database once it is raised.
     */
    private static final int DATABASE_VERSION = 1;

    public LocalDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_order is 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " voucher_id INTEGER NOT NULL, last_order INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE shipping_address (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, phone TEXT, address TEXT)");
        db.execSQL("CREATE TABLE favorite_contacts (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, phone TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
