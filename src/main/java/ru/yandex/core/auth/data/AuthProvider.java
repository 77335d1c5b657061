/*
 * Serves the "accounts" table of the AccountsDatabase singleton through the ContentProvider
 * interface. Every operation routes on the shared static uriMatcher, and only match code 0 reaches
 * the table. query reads through a readable handle cached on the singleton, while update, insert
 * and delete take their handle from AccountsDatabase.obtainDatabase(). uriMatcher must be assigned
 * before any of these calls, because each of them calls match on it.
 */
package ru.yandex.core.auth.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.yandex.core.CoreApplicationParams;

import unnamed.AccountsDatabase;

public class AuthProvider extends ContentProvider {

    private Context context;
    /**
     * Shared by every instance of this provider. Only URIs mapped to code 0 touch the accounts
     * table; what an unmatched URI does depends on the method.
     */
    public static UriMatcher uriMatcher;

    public static String authority;
    public static String contentPrefix;
	public static CoreApplicationParams appParams;

    public AuthProvider() {
    }

    /**
     * Creates the AccountsDatabase singleton up front so that query finds
     * AccountsDatabase.instance already set, then reports that the provider loaded.
     */
    public synchronized boolean onCreate() {
        context = getContext();
        AccountsDatabase.getInstance(context);
        return true;
    }

    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (uriMatcher.match(uri)) {
        case 0:
            // Lazily open and cache a readable database without locking
            SQLiteDatabase db;
            if (AccountsDatabase.instance == null) {
                db = null;
            } else {
                // The first query stores the opened handle on the singleton, and every later query
                // reuses it instead of opening a new one.
                if (AccountsDatabase.instance.database == null) {
                    AccountsDatabase.instance.database = AccountsDatabase.instance.getReadableDatabase();
                    AccountsDatabase.instance.database.setLockingEnabled(false);
                }
                db = AccountsDatabase.instance.database;
            }
            // Projection, selection and sort order pass straight to SQLite, with no GROUP BY or
            // HAVING.
            return db.query("accounts", projection, selection, selectionArgs, null, null, sortOrder);
        default:
            throw new UnsupportedOperationException("q Not supported yet - " + uri);
        }
    }

    /**
     * Returns the number of rows SQLite changed; an unmatched URI throws here, while insert and
     * delete quietly do nothing.
     */
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case 0:
            SQLiteDatabase db = AccountsDatabase.obtainDatabase();
            return db.update("accounts", values, selection, selectionArgs);
        default:
            throw new UnsupportedOperationException("Not supported yet - " + uri);
        }
    }

    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported yet gt - " + uri);
    }

    public synchronized Uri insert(Uri uri, ContentValues contentvalues) {
        // Inserts from a copy of the caller's values; null becomes an empty set, which SQLite
        // stores as a row with a null "_id" through the nullColumnHack argument.
        ContentValues values = contentvalues == null ? new ContentValues() : new ContentValues(contentvalues);
        long id = 0L;
        switch (uriMatcher.match(uri)) {
        case 0:
            SQLiteDatabase db = AccountsDatabase.obtainDatabase();
            id = db.insert("accounts", "_id", values);
            break;
        default:
            break;
        }
        // SQLiteDatabase.insert returns -1 on failure, and id stays 0 for an unmatched URI, so
        // both cases return the request URI unchanged; a new row id 7 returns the URI with "/7"
        // appended.
        if (id > 0L) {
            return ContentUris.withAppendedId(uri, id);
        } else {
            return uri;
        }
    }

    /**
     * An unmatched URI deletes nothing and returns 0 rather than throwing.
     */
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int cnt = 0;
        switch (uriMatcher.match(uri)) {
        case 0:
            SQLiteDatabase db = AccountsDatabase.obtainDatabase();
            cnt = db.delete("accounts", selection, selectionArgs);
            break;
        default:
            break;
        }
        return cnt;
    }

}
