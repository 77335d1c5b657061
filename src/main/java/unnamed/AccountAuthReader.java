package unnamed;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class AccountAuthReader {

    /**
     * Returns the first row with a non-empty login. It returns null when no row has one, the query
     * gives no cursor, or any step throws.
     */
    public static AuthInfo readAuthInfo(ContentResolver resolver, ProviderInfo provider) {
        Cursor cursor = null;
        try {
            final Uri uri = Uri.parse("content://" + provider.authority + "/accounts");
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String login = cursor.getString(cursor.getColumnIndex("login"));
                    final String oauthToken = cursor.getString(cursor.getColumnIndex("oauth_token"));
                    if (login != null && login.length() > 0) {
                        return new AuthInfo(login, oauthToken);
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is swallowed, and null is returned below.
            final String msg = "fail to read auth info from " + provider.packageName;
        } finally {
            // The cursor is closed on every path, including the early return from the loop.
            if (null != cursor) {
                cursor.close();
            }
        }

        return null;
    }

}
