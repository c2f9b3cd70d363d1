package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. The tables are created and seeded by {@link AppConfig#initDatabase(String)},
 * {@link SyncTriggers} and the upgrader, which the launcher runs after opening it, so onCreate
 * makes nothing here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "reservations.db";

    public DatabaseHelper(Context context) {
        // This is version 1 with an empty onUpgrade. Raising the number would open the database
        // without changing any table.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
