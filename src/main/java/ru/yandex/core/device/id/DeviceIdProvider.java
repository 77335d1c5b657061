/*
 * Serves the "device_id" table of the DeviceIdDatabase singleton through the ContentProvider
 * interface, in the same shape as the accounts provider. Unlike that provider, it builds its own
 * authority, content URI and URI matcher lazily from appParams and caches each one in a static
 * field. setAppParams must run before getContentUri or any query, update, insert or delete,
 * because building the authority calls appParams. Once a value is cached it stays for the life of
 * the process, so a later setAppParams does not change it.
 */
package ru.yandex.core.device.id;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.yandex.core.CoreApplicationParams;

import unnamed.DeviceIdDatabase;

public class DeviceIdProvider extends ContentProvider {
    private Context context;
    /**
     * These start null and are filled on first use. contentUri depends on contentPrefix, which
     * depends on authority.
     */
    private static Uri contentUri = null;
    private static String authority = null;
    private static String contentPrefix = null;
    private static CoreApplicationParams appParams;
    private static UriMatcher uriMatcher = null;

    public static Uri getContentUri() {
        if (contentUri == null) {
            StringBuilder result = new StringBuilder();
            // The prefix is cached separately, so it is computed once even though the builder is
            // only used on the first call.
            if (contentPrefix == null) {
                contentPrefix = "content://" + getAuthority();
            }
            contentUri = Uri.parse(result.append(contentPrefix).append("/device_id").toString());
        }
        return contentUri;
    }

    private static String getAuthority() {
        if (authority == null) {
            authority = "ru.yandex.device.id." + appParams.getAppDeviceIdAuthority();
        }
        return authority;
    }

    /**
     * Maps only the exact path "device_id" to 0. A path with an id appended, such as the URI that
     * insert returns, gets NO_MATCH, so query and update on it throw.
     */
    private static UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(getAuthority(), "device_id", 0);
        }
        return uriMatcher;
    }

    /**
     * Only stores the reference. Authority, prefix, URI and matcher are derived from it the first
     * time they are needed.
     */
    public static void setAppParams(CoreApplicationParams _appParams) {
        appParams = _appParams;
    }

    /**
     * Creates the DeviceIdDatabase singleton early so that query finds DeviceIdDatabase.instance
     * set.
     */
    public synchronized boolean onCreate() {
        context = getContext();
        DeviceIdDatabase.getInstance(context);
        return true;
    }

    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The first routed call builds the matcher, so appParams must already be set by then.
        switch (getUriMatcher().match(uri)) {
            case 0:
                // Lazily open and cache a readable database without locking
                SQLiteDatabase db;
                if (DeviceIdDatabase.instance == null) {
                    db = null;
                } else {
                    // The first query stores the opened handle on the singleton, and every later
                    // query reuses it.
                    if (DeviceIdDatabase.instance.database == null) {
                        DeviceIdDatabase.instance.database = DeviceIdDatabase.instance.getReadableDatabase();
                        DeviceIdDatabase.instance.database.setLockingEnabled(false);
                    }
                    db = DeviceIdDatabase.instance.database;
                }
                return db.query("device_id", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new UnsupportedOperationException("query: Not supported yet - " + uri);
        }
    }

    /**
     * Returns the count of changed rows; an unmatched URI throws instead of returning 0.
     */
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (getUriMatcher().match(uri)) {
            case 0:
                SQLiteDatabase db = DeviceIdDatabase.obtainDatabase();
                return db.update("device_id", values, selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("update: Not supported yet - " + uri);
        }
    }

    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType: Not supported yet - " + uri);
    }

    public synchronized Uri insert(Uri uri, ContentValues contentvalues) {
        // Copies the caller's values so the insert cannot alter them; null becomes an empty row
        // that SQLite fills with a null "_id".
        ContentValues values = contentvalues == null ? new ContentValues() : new ContentValues(contentvalues);
        long id = 0L;
        switch (getUriMatcher().match(uri)) {
            case 0:
                SQLiteDatabase db = DeviceIdDatabase.obtainDatabase();
                id = db.insert("device_id", "_id", values);
                break;
            default:
                break;
        }
        // A failed insert returns -1, and an unmatched URI leaves id at 0, so both return the
        // request URI; a new id 12 gives the URI with "/12" appended.
        if (id > 0L) {
            return ContentUris.withAppendedId(uri, id);
        } else {
            return uri;
        }
    }

    /**
     * Unmatched URIs return 0 without touching the table.
     */
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int cnt = 0;
        switch (getUriMatcher().match(uri)) {
            case 0:
                SQLiteDatabase db = DeviceIdDatabase.obtainDatabase();
                cnt = db.delete("device_id", selection, selectionArgs);
                break;
            default:
                break;
        }
        return cnt;
    }
}
