package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccountsDatabase extends SQLiteOpenHelper {
    
    public static AccountsDatabase instance;

    public SQLiteDatabase database;
    private SQLiteDatabase writableDatabase;
    
    /**
     * Synchronized so that concurrent first calls build a single helper; the context is used only
     * by the first call.
     */
    public synchronized static AccountsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AccountsDatabase(context);
        }
        return instance;
    }
    
    private AccountsDatabase(Context context) {
        super(context, "accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inserting a login that already exists replaces the old row instead of failing;
        // last_time_logged_in is 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE accounts (" +
                "_id INTEGER PRIMARY KEY," +
                "login TEXT UNIQUE ON CONFLICT REPLACE," +
                "oauth_token TEXT," +
                "last_time_logged_in INTEGER DEFAULT 0);");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to do here
    }

    /**
     * Obtains the only writable database of the singleton instance,
     * opening it with locking disabled on first use.
     * Returns null if the instance has not been created yet.
     */
    public static SQLiteDatabase obtainDatabase() {
        if (instance == null) return null;
        if (instance.writableDatabase == null) {
            instance.writableDatabase = instance.getWritableDatabase();
            instance.writableDatabase.setLockingEnabled(false);
        }
        return instance.writableDatabase;
    }

}
