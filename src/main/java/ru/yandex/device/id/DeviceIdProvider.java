/*
 * Exposes the "device_id" table of the DeviceIdDatabaseAlt singleton through the ContentProvider
 * interface without any URI matching, so every URI acts on that one table. query reads through a
 * readable handle cached on the singleton, and update, insert and delete each get their handle
 * from obtainDatabase().
 */
package ru.yandex.device.id;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import unnamed.DeviceIdDatabaseAlt;

public class DeviceIdProvider extends ContentProvider {
    private Context context;

    /**
     * Creating the singleton here lets query read DeviceIdDatabaseAlt.instance directly.
     */
    public synchronized boolean onCreate() {
        context = getContext();
        DeviceIdDatabaseAlt.getInstance(context);
        return true;
    }

    /**
     * The uri argument is ignored; any URI reads the device_id table.
     */
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Lazily open and cache a readable database without locking
        SQLiteDatabase db;
        if (DeviceIdDatabaseAlt.instance == null) {
            db = null;
        } else {
            // The handle is opened on the first query, kept on the singleton and reused by later
            // queries.
            if (DeviceIdDatabaseAlt.instance.database == null) {
                DeviceIdDatabaseAlt.instance.database = DeviceIdDatabaseAlt.instance.getReadableDatabase();
                DeviceIdDatabaseAlt.instance.database.setLockingEnabled(false);
            }
            db = DeviceIdDatabaseAlt.instance.database;
        }
        return db.query("device_id", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the number of rows changed, whatever URI the caller used.
     */
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DeviceIdDatabaseAlt.obtainDatabase();
        return db.update("device_id", values, selection, selectionArgs);
    }

    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType: Not supported yet - " + uri);
    }

    public synchronized Uri insert(Uri uri, ContentValues contentvalues) {
        // Inserts from a copy of the values; null becomes an empty row whose "_id" column SQLite
        // sets to null.
        ContentValues values = contentvalues == null ? new ContentValues() : new ContentValues(contentvalues);
        long id = 0L;
        SQLiteDatabase db = DeviceIdDatabaseAlt.obtainDatabase();
        id = db.insert("device_id", "_id", values);
        // -1 from a failed insert returns the request URI unchanged; a new id 5 returns the URI
        // with "/5" appended.
        if (id > 0L) {
            return ContentUris.withAppendedId(uri, id);
        } else {
            return uri;
        }
    }

    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the count of deleted rows; the URI is not checked.
        SQLiteDatabase db = DeviceIdDatabaseAlt.obtainDatabase();
        return db.delete("device_id", selection, selectionArgs);
    }
}
