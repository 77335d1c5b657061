/*
 * Checks the device-facing services that CoreApplication offers the native engine: location,
 * sensors, cell and Wi-Fi data, file-system roots and packaged assets, the device id and account
 * pair read through content providers, and the crash and assertion screens. Each test first gives
 * the package a signature, then NativeStandin.init clears the log and starts the core. Robolectric
 * shadows feed the simulated device data, and the main looper is idled so that callbacks run
 * before the log is read. reset() afterwards clears CoreApplication's static fields and the
 * provider databases' instances.
 */
package ru.yandex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.core.NativeStandin.call;
import static ru.yandex.core.NativeStandin.lines;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** What the native engine asks of the device, through the first commit's code. */
@RunWith(RobolectricTestRunner.class)
public class CoreDeviceTest {

    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // an app is signed: getDeviceId and getAuthPair read providers of the app's own signature
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        NativeStandin.init();
    }

    @After
    public void reset() throws Exception {
        NativeStandin.reset();
    }

    @Test
    public void gpsFixReachesTheNativeSideInMicrodegrees() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CoreApplication.startGPS();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.625);
        fix.setAccuracy(12.5f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        // Degrees become integer microdegrees, 55.75 as 55750000 and 37.625 as 37625000, and the
        // accuracy 12.5 appears as 125.
        assertTrue(lines().contains("postEvent [101,55750000,37625000,-1,-1,125,-1,2]"));
    }

    @Test
    public void accelerometerAndCompassReachTheNativeSide() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(orientation);
        // The id 5 given here ends the logged line, after the three values and a timestamp.
        CoreApplication.addAccelerometerListener(5, SensorManager.SENSOR_DELAY_UI);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, -2f, 9.75f}).build());
        // The pattern allows any timestamp, and the floats are logged in their shortest form, -2
        // for -2.0.
        assertTrue(lines().stream().anyMatch(l -> l.matches("AccelerometerListener.nativeOnSensorChanged 1.5 -2 9.75 \\d+ 5")));
        ((Compass) CoreApplication.createCompass(6)).start();
        // Only the compass started with id 6 answers the orientation sensor, and it logs the first
        // value, the azimuth 300.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {300f, 0f, 0f}).build());
        assertTrue(lines().contains("Compass.signal 6 300"));
    }

    @Test
    public void cellAndWifiScanReachTheNativeSide() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string 25001 comes back split into 250 and 01 in the signalled line.
        shadowOf(tm).setNetworkOperator("25001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7700, 12345);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        ((TelephonyNetworkInfoRequest) CoreApplication.createTelephonyNetworkInfoRequest(3)).start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "", -60, 2412)));
        ((WifiScanRequest) CoreApplication.createWifiScanRequest(4)).start();
        // One idle lets both requests deliver before the lines are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lines().contains("TelephonyNetworkInfoRequest.signal 3 13 3 250 01"));
        // Each list is bracketed in the log, and the BSSID comes back in upper case.
        assertTrue(lines().contains("WifiScanRequest.signal 4 [home] [AA:BB:CC:DD:EE:FF] [-60]"));
    }

    @Test
    public void fileSystemRootsAndSharedRoot() throws Exception {
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        // Roots 1 and 2 are the package's APK path and its data directory.
        assertEquals(info.publicSourceDir, call("getRootForFileSystem", 1));
        assertEquals(info.dataDir, call("getRootForFileSystem", 2));
        File shared = Files.createTempDirectory("shared").toFile();
        // An existing directory is accepted: the shared file system is remounted and root 6 then
        // answers that path. A path that does not exist is refused.
        assertTrue(CoreApplication.setRootForShared(shared.getPath()));
        assertTrue(lines().contains("remountSharedFileSystem"));
        assertEquals(shared.getPath(), call("getRootForFileSystem", 6));
        assertFalse(CoreApplication.setRootForShared(shared + "/missing"));
        // An asset that is not in the package gives -1 for both the offset and the length.
        assertArrayEquals(new int[] {-1, -1}, (int[]) call("getAssetOffsetAndLength", "other.pak"));
        // For a packaged asset the pair is a byte offset and length inside the built package file;
        // reading there gives the source file's bytes only if the asset is stored uncompressed.
        int[] pak = (int[]) call("getAssetOffsetAndLength", "ymk.pak");
        byte[] stored = new byte[pak[1]];
        try (RandomAccessFile apk = new RandomAccessFile("target/resources.ap_", "r")) {
            apk.seek(pak[0]);
            apk.readFully(stored);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/ymk.pak.mp3")), stored);
    }

    @Test
    public void deviceIdIsSavedAndReadBackThroughTheProviders() throws Exception {
        // No id has been saved yet, so the first read is null.
        assertNull(CoreApplication.getDeviceId());
        CoreApplication.setDeviceId("dev-1");
        // The second save does not replace the first: the read still gives dev-1.
        CoreApplication.setDeviceId("dev-2");
        assertEquals("dev-1", CoreApplication.getDeviceId());
        // The saved id can also be read through the alt device-id provider, in its device_id
        // column.
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://ru.yandex.device.id.ru.yandex.yandexmapkit.alt/device_id"), null, null, null, null);
        assertTrue(c.moveToNext());
        assertEquals("dev-1", c.getString(c.getColumnIndex("device_id")));
        c.close();
    }

    @Test
    public void authPairIsReadThroughTheAuthProvider() {
        addAccount("user@yandex.ru", "token-1");
        // The login is cut at the @ sign, and the pair is the login followed by the token.
        assertArrayEquals(new String[] {"user", "token-1"}, CoreApplication.getAuthPair());
    }

    @Test
    public void emptyLoginGivesNoAuthPair() {
        addAccount("", "token-1");
        // An empty login gives null rather than a pair with an empty login.
        assertNull(CoreApplication.getAuthPair());
    }

    /**
     * Inserts one account row into the auth provider under the authority that the example's Params
     * name.
     */
    private void addAccount(String login, String token) {
        ContentValues values = new ContentValues();
        values.put("login", login);
        values.put("oauth_token", token);
        app.getContentResolver().insert(Uri.parse("content://ru.yandex.auth.ru.yandex.yandexmapkit/accounts"), values);
    }

    @Test
    public void nativeCrashSavesAReportAndAssertShowsTheCondition() throws Exception {
        // The crash callback starts the CrashHandler activity rather than handling the crash in
        // place.
        call("onNativeCrashed");
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashHandler.class.getName(), crash.getComponent().getClassName());
        File tombs = new File("/sdcard/yandexnavi/tombs");
        // The files already in the tombs directory are noted first, so that only the report
        // written now is checked.
        Set<File> before = new HashSet<File>(Arrays.asList(tombs.exists() ? tombs.listFiles() : new File[0]));
        CrashHandler handler = Robolectric.buildActivity(CrashHandler.class, crash).setup().get();
        // The loop sleeps to give other threads time and runs the main looper's messages, for up
        // to 5 s, until the handler finishes.
        for (int i = 0; i < 500 && !handler.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(handler.isFinishing());
        // By the time the handler finishes, its progress dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Set<File> saved = new HashSet<File>(Arrays.asList(tombs.listFiles()));
        saved.removeAll(before);
        // Exactly one new report appears, and its app version joins the version name with the
        // build id's branch and number.
        assertEquals(1, saved.size());
        File report = saved.iterator().next();
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("appVersion = 1.0;trunk:42"));
        report.delete();

        call("onNativeAssertionFailed", "x > 0", "core.c", 12);
        Intent assertion = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(AssertHandler.class, assertion).setup();
        // The assertion dialog shows the condition, then file:line on the next line.
        assertEquals("x > 0\ncore.c:12", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
