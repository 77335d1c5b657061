package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provides an access to a device_id.db database. 
 * That database has a single table device_id with two fields inside:
 * * Unique id
 * * Unique device id
 */
public class DeviceIdDatabase extends SQLiteOpenHelper {
    
    public static DeviceIdDatabase instance;

    public SQLiteDatabase database;
    private SQLiteDatabase writableDatabase;

    /**
     * Synchronized so that concurrent first calls build a single helper; any later context is
     * ignored.
     */
    public synchronized static DeviceIdDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdDatabase(context);
        }
        return instance;
    }
    
    private DeviceIdDatabase(Context context) {
        // Uses the same file name as DeviceIdDatabaseAlt, so both helpers open the same database
        // file.
        super(context, "device_id.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // device_id is UNIQUE with no conflict clause, so inserting a value already stored fails
        // rather than replacing the row.
        db.execSQL("CREATE TABLE device_id (" +
                "_id INTEGER PRIMARY KEY," +
                "device_id TEXT UNIQUE" +
                ");");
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
