/*
 * Reads and stores a device id through content providers. readDeviceIdFromProvider queries another
 * package's provider at its "device_id" path and returns the first non-empty value found across
 * all rows, while readDeviceId checks only the first row behind DeviceIdProvider's content URI.
 * saveDeviceId calls readDeviceId first and inserts only when it got nothing back, so a stored id
 * is not overwritten. Any exception is caught, and the method then returns null or writes nothing.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import ru.yandex.core.device.id.DeviceIdProvider;

public class DeviceIdReader {
    
    public static String readDeviceIdFromProvider(ContentResolver cr, ProviderInfo pi) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://" + pi.authority + "/device_id");
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                // Rows whose id is null or empty are skipped, and the loop moves on to the next
                // row.
                while (cursor.moveToNext()) {
                    String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                    if (deviceId != null && deviceId.length() > 0) return deviceId;
                }
            }
        } catch (Exception e) {
            String errorMessage = "fail to read device_id info from " + pi.packageName;
        } finally {
            // The cursor is closed on every path, including the early return from inside the loop.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static String readDeviceId(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(DeviceIdProvider.getContentUri(), null, null, null, null);
            // Only the first row is read here, unlike the loop in readDeviceIdFromProvider.
            if (cursor != null && cursor.moveToNext()) {
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                if (deviceId != null && deviceId.length() > 0) {
                    return deviceId;
                }
            }
        } catch (Exception e) {
            String errorMessage = "fail to read device_id info from " + DeviceIdProvider.getContentUri();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
    
    public static void saveDeviceId(Context ctx, String deviceId) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            String deviceIdSaved = readDeviceId(ctx);
            // Read failures also make readDeviceId return null, so a failed read still leads to an
            // insert attempt.
            if (deviceIdSaved == null) {
                ContentValues values = new ContentValues();
                values.put("device_id", deviceId);
                cr.insert(DeviceIdProvider.getContentUri(), values);
            }
        } catch (Exception e) {
            String errorMessage = "error while update " + DeviceIdProvider.getContentUri();
        }
    }
    
}
