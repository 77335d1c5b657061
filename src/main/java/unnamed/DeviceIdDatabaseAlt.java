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
public class DeviceIdDatabaseAlt extends SQLiteOpenHelper {
    
    public static DeviceIdDatabaseAlt instance;

    public SQLiteDatabase database;
    private SQLiteDatabase writableDatabase;

    /**
     * Synchronized so that simultaneous first calls create one helper; later calls ignore their
     * context.
     */
    public synchronized static DeviceIdDatabaseAlt getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdDatabaseAlt(context);
        }
        return instance;
    }
    
    private DeviceIdDatabaseAlt(Context context) {
        // Opens device_id.db, the same file that DeviceIdDatabase uses.
        super(context, "device_id.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A duplicate device_id makes the insert fail, because UNIQUE has no ON CONFLICT clause
        // here.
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
