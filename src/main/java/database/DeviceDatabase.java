/*
 * Keeps the tracked devices in a SQLite table keyed by phone number, with a PIN column. Each
 * method opens the database when it is called. Queries return cursors that the caller must close,
 * and writes report success as a boolean.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The tracked devices: one row per phone number with the PIN that the backend confirmed for it.
 */
public class DeviceDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "devices";

    public DeviceDatabase(Context context) {
        super(context, "devices.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because PHONE_NUMBER is the primary key, adding a number that is already stored fails,
        // and insertDevice then returns false.
        db.execSQL("CREATE TABLE " + TABLE + " (PHONE_NUMBER TEXT PRIMARY KEY, PIN TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, which discards every stored device.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public Cursor getAllDevices() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE, null);
    }

    public Cursor getDevice(String number) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE PHONE_NUMBER = ?",
                new String[]{number});
    }

    public boolean insertDevice(String number, String pin) {
        ContentValues values = new ContentValues();
        values.put("PHONE_NUMBER", number);
        values.put("PIN", pin);
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    public boolean deleteDevice(String number) {
        // Returns true only when at least one row with that number was removed.
        return getWritableDatabase().delete(TABLE, "PHONE_NUMBER = ?", new String[]{number}) > 0;
    }
}
