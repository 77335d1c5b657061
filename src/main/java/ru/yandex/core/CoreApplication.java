/*
 * Connects a native core library to the Android app through one shared instance that initOnce
 * creates. That instance loads the native library, fixes the file-system roots and configures
 * device-id and auth support, and it is also the GPS listener. Activities report start, stop,
 * resume and pause here, which drives app-wide pause/resume listeners, shared file-system mounting
 * and the native events sent through postEvent. Sensor, location, telephony, timer and job
 * requests arrive as static calls and become int-array events or native callbacks. Almost every
 * static method reads applicationContext or coreApplication, so initOnce must run before any of
 * them.
 */
package ru.yandex.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import ru.yandex.KD;
import ru.yandex.core.auth.data.AuthProvider;
import ru.yandex.core.device.id.DeviceIdProvider;

import unnamed.AccountAuthReader;
import unnamed.AuthInfo;
import unnamed.DeliverEventsRunnable;
import unnamed.DeviceIdReader;

/**
 * The instance is itself the LocationListener, so startGPS and stopGPS register and remove
 * coreApplication.
 */
public class CoreApplication implements LocationListener {

    /**
     * Set only by setCurrent; the pause/resume handling acts only on this activity, and every
     * kdGFX bridge method goes through currentView.
     */
    private static KDActivity currentActivity;
    private static KDView currentView;

    /**
     * True while the current activity is resumed; setActive compares against it so repeated pause
     * or resume calls do nothing.
     */
    private static boolean isActive = false;

    private static InternalSignalStrengthListener internalSignalStrengthListener;
    /**
     * Creates the signal-strength listener lazily on the first call, using the older
     * implementation when SDK_INT is below 7. When the state actually flips, activation registers
     * the listener and then posts a resume event; deactivation unregisters it and posts a pause
     * event.
     */
    private static void setActive(boolean active) {
        if (internalSignalStrengthListener == null) {
            if (SDK_INT < 7) {
                internalSignalStrengthListener = new InternalSignalStrengthListenerOld();
            } else {
                internalSignalStrengthListener = new InternalSignalStrengthListenerNew();
            }
        }

        if (isActive == active) {
            return;
        }

        isActive = active;

        if (isActive) {
            internalSignalStrengthListener.register(applicationContext);
            postEvent(new int[] {
                KD.KD_EVENT_VIEW_RESUME_YAN
            });
        } else {
            // Marks the last signal strength as unknown before unregistering, so no reading from
            // before the pause is reported as current afterwards.
            SignalStrengthRequest.lastSignalStrengthKnown = false;
            internalSignalStrengthListener.unregister(applicationContext);
            postEvent(new int[] {
                KD.KD_EVENT_VIEW_PAUSE_YAN
            });
        }
    }

    /**
     * Application parameters.
     */
    private CoreApplicationParams params;
    private static CoreApplication coreApplication;

    /**
     * Fails loudly instead of returning null, so any call made before initOnce shows up
     * immediately.
     */
    public static CoreApplication getCoreApplication() {
        if (coreApplication == null) {
            throw new RuntimeException("here CoreApplication must exists!");
        }
        return coreApplication;
    }

    /**
     * Holds the application context rather than an activity, so the static reference outlives any
     * single activity.
     */
    static Context applicationContext;
    /**
     * Returns the params stored by initialize on the singleton.
     */
    public static CoreApplicationParams getCoreApplicationParams() {
        return coreApplication.params;
    }

    /**
     * Only the first call has any effect; later calls ignore both arguments, even if they pass
     * different params.
     */
    public static void initOnce(Context context, CoreApplicationParams coreApplicationParams) {
        if (coreApplication == null) {
            applicationContext = context.getApplicationContext();
            coreApplication = new CoreApplication();
            coreApplication.initialize(coreApplicationParams);
        }
    }

    private void initialize(CoreApplicationParams coreApplicationParams) {
        params = coreApplicationParams;
        // Events are handed to the main looper through this handler; it is created before anything
        // else that might need it.
        mainThreadHandler = new Handler(applicationContext.getMainLooper());

        // Loads the library with the "_local" suffix when it exists, and falls back to the plain
        // name otherwise; a failure on the fallback is not caught.
        try {
            System.loadLibrary(coreApplicationParams.getNativeLibraryName() + "_local");
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary(coreApplicationParams.getNativeLibraryName());
        }

        // Must follow the library load, because restoreFsRoot can reach getAppNameFromNative
        // through getExternalStorageDirectory.
        restoreFsRoot();
        init();

        // A null authority in params switches the feature off; both flags keep their false default
        // until this point.
        isDeviceIdSupported = params.getAppDeviceIdAuthority() != null;
        isAuthSupported = params.getAppAuthAuthority() != null;

        if (isDeviceIdSupported) {
            DeviceIdProvider.setAppParams(coreApplicationParams);
        }

        if (isAuthSupported) {
            AuthProvider.appParams = coreApplicationParams;
            // The provider authority is a fixed prefix plus the app's auth authority, and the
            // matcher maps only the "accounts" path under it to code 0; every other URI gives
            // NO_MATCH.
            AuthProvider.authority = "ru.yandex.auth." + AuthProvider.appParams.getAppAuthAuthority();
            AuthProvider.contentPrefix = "content://" + AuthProvider.authority;
            Uri.parse(AuthProvider.contentPrefix + "/accounts");
            AuthProvider.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            AuthProvider.uriMatcher.addURI(AuthProvider.authority, "accounts", 0);
        }
    }

    /**
     * Returns the listener as an opaque handle that the caller must pass back to
     * removeAccelerometerListener; period is given to registerListener as the sampling delay.
     */
    public static Object addAccelerometerListener(long userParam, int period) {
        SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        AccelerometerListener listener = new AccelerometerListener(userParam);

        sensorManager.registerListener(listener, sensor, period);
        return listener;
    }

    public static void removeAccelerometerListener(Object object) {
        SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        // A handle that did not come from addAccelerometerListener fails here with a
        // ClassCastException.
        AccelerometerListener accListener = (AccelerometerListener) object;

        sensorManager.unregisterListener(accListener);
    }

    public static native String getAppNameFromNative();

    public static native String getAppFileSystemRootFromNative();

    public static native String getAppBuildIdFromNative();

    /**
     * The native build id is a ';'-separated list read by the ID_ constants, and its ID_BUILD
     * field is ':'-separated by the BUILD_ constants. For "1.0;trunk:42" the branch is "trunk" and
     * the version is "42". Fewer fields than that make the array indexing throw.
     */
    public static String[] getAppBuildIdSplited(){
        return getAppBuildIdFromNative().split(";");
    }

    public static String getAppBuildIdBranch(){
        return getAppBuildIdSplited()[CoreApplication.ID_BUILD].split(":")[BUILD_BRANCH];
    }

    public static String getAppBuildIdVer(){
        return getAppBuildIdSplited()[CoreApplication.ID_BUILD].split(":")[BUILD_VER];
    }

    private static native int init();
    private static native int shutdown();
    private static Handler mainThreadHandler;
    static Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public void addPauseResumeListener(PauseResumeListener listener) {
        // Listeners are weak keys with null values, so registering does not keep one alive; the
        // caller has to hold its own reference, or the listener can drop out unnoticed.
        pauseResumeListeners.put(listener, null);
    }

    public void removePauseResumeListener(PauseResumeListener listener) {
        if (listener != null) {
            pauseResumeListeners.remove(listener);
        }
    }

    private final WeakHashMap<PauseResumeListener, Object> pauseResumeListeners = new WeakHashMap<PauseResumeListener, Object>();

    /**
     * Starts as true, so the first resume with exactly one started activity signals an app-level
     * resume.
     */
    private static boolean isPaused = true;

    private void signalApplicationPaused() {
        // Iterates over a copy, so a listener can add or remove listeners from inside its
        // callback; an exception from one listener is swallowed so the rest are still notified
        // before the native event goes out.
        final Set<PauseResumeListener> entries = new WeakHashMap<PauseResumeListener, Object>(pauseResumeListeners).keySet();
        for (final PauseResumeListener listener : entries) {
            try {
                listener.onPaused();
            } catch (Exception ignored) {
            }
        }

        sendEvent(new int[] {
                KD.KD_EVENT_PAUSE
        });
    }

    private void signalApplicationResumed() {
        // Same pattern as the pause path: a copied key set and isolated listener failures, then
        // the native resume event.
        final Set<PauseResumeListener> entries = new WeakHashMap<PauseResumeListener, Object>(pauseResumeListeners).keySet();
        for (final PauseResumeListener listener : entries) {
            try {
                listener.onResumed();
            } catch (Exception ignored) {
            }
        }

        sendEvent(new int[] {
                KD.KD_EVENT_RESUME
        });
    }

    public static void onActivityPause(Activity activity) {
        // Pauses from any other activity, or repeated pauses, are ignored.
        if (activity != currentActivity) {
            return;
        }
        if (!isActive) {
            return;
        }
        setActive(false);
    }

    public static void onActivityResume(Activity activity) {
        // App-level resume fires for any activity once it is the only one started, and before the
        // current-activity check. It relies on onActivityStart having already raised the count to
        // 1, which matches the Android order of onStart before onResume.
        if (runningActivityCount == 1 && isPaused) {
            isPaused = false;
            mountSharedFileSystem();
            coreApplication.signalApplicationResumed();
        }
        if (activity != currentActivity) {
            return;
        }
        if (isActive) {
            return;
        }

        // Starts the activity's job on its first resume only, and before activation, so the job
        // exists when the resume event is posted.
        if (!currentActivity.isStarted) {
            currentActivity.startJob();
        }

        setActive(true);
    }

    /**
     * Counts activities that are started and not yet stopped; with A then B started and A stopped,
     * the count goes 1, 2, 1 and no app-level pause happens.
     */
    private static int runningActivityCount = 0;
    public static void onActivityStart(Activity activity) {
        runningActivityCount++;
    }
    public static void onActivityStop(Activity activity) {
        runningActivityCount--;
        // The app pauses only when the last started activity stops; the shared file system is
        // unmounted before listeners and native code hear about it.
        if (runningActivityCount == 0 && !isPaused) {
            isPaused = true;
            unmountSharedFileSystem();
            coreApplication.signalApplicationPaused();
        }
    }

    /**
     * Root kinds passed to getRootForFileSystem; only RES, DATA and SHARED have their own branch,
     * and every other value, including TMP, REMOVABLE, NATIVE and INVALID, resolves to
     * otherFsRoot.
     */
    private static final int     RFS_INVALID     = 0;     /* Invalid, please ignore */
    private static final int     RFS_RES         = 1;     /* Package resource dir (readonly) */
    private static final int     RFS_DATA        = 2;     /* Application data dir (protected) */

    private static final int     RFS_TMP         = 3;     /* Temporary file storage (SD card (in some implementations) or internal storage (other)) */

    private static final int     RFS_REMOVABLE   = 4;     /* SD card */

    private static final int     RFS_NATIVE      = 5;

    private static final int     RFS_SHARED      = 6;     /* Shared between applications (SD card) */

    /**
     * The root for every kind not handled separately; it is persisted so it stays the same across
     * launches.
     */
    private String otherFsRoot = null;

    private static final String coreApplicationPrefs         = "ru.yandex.core.CoreApplication";
    private static final String otherFsRootKey               = "ru.yandex.core.CoreApplication.otherFsRoot";

    /**
     * On the first launch the root is chosen from the storage state at that moment and stored;
     * later launches reuse the stored path even if that state has since changed. Because
     * otherFsRoot is still null at this point, getRootForFileSystem(RFS_TMP) picks between
     * external and internal storage.
     */
    private void restoreFsRoot() {
        SharedPreferences applicationSettings = applicationContext.getSharedPreferences(coreApplicationPrefs, Context.MODE_PRIVATE);

        //when preference value exists we simply reuse it
        if (applicationSettings.contains(otherFsRootKey)) {
            otherFsRoot = applicationSettings.getString(otherFsRootKey, "");
        } else {
            //otherwise we create value and store it to the application settings
            otherFsRoot = getRootForFileSystem(RFS_TMP);

            SharedPreferences.Editor applicationEditor = applicationSettings.edit();
            applicationEditor.putString(otherFsRootKey, otherFsRoot);
            applicationEditor.commit();
        }
        // Creates the directory chain if needed; the result of mkdirs is not checked.
        new File(otherFsRoot).mkdirs();
    }

    /**
     * @return Whether sdcard is mounted.
     */
    static boolean isSdcardAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null when the package manager does not find the package.
     */
    private ApplicationInfo getApplicationInfo() {
        final String packageName = applicationContext.getPackageName();
        try {
            return applicationContext.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
        }
        return null;
    }

    private String getExternalStorageDirectory() {
        // Builds a fixed path under /sdcard from the native app name; for the name "maps" the
        // result is "/sdcard/maps/data".
        return "/sdcard/" + getAppNameFromNative() + "/data";
    }

    private String getLocalStorageDirectory() {
        return applicationContext.getFilesDir().getAbsolutePath() + "/" + getAppNameFromNative() + "/data";
    }

    private static String getRootForFileSystem(int typeFS) {
        // A static entry point that delegates to the singleton, so it needs initOnce to have run.
        return getCoreApplication().getRootForFileSystemImpl(typeFS);
    }

    private static String getDataPath() {
        return getCoreApplication().getApplicationInfo().dataDir;
    }

    private static String getApkPath() {
        return getCoreApplication().getApplicationInfo().publicSourceDir;
    }

    private String getRootForFileSystemImpl(int typeFS) {
        switch (typeFS) {
            case RFS_RES:
                return getApkPath();

            case RFS_DATA:
                return getDataPath();

            case RFS_SHARED:
                return getRootForShared();

            default:
                // Chooses external storage when it is mounted and internal storage otherwise, then
                // caches the choice so later calls return the same path.
                if (otherFsRoot == null) {
                    if (isSdcardAvailable()) {
                        otherFsRoot = getExternalStorageDirectory();
                    } else {
                        otherFsRoot = getLocalStorageDirectory();
                    }
                }
                return otherFsRoot;
        }
    }

    /**
     * True only for an existing, writable directory; a missing path, a regular file or a read-only
     * directory all give false.
     */
    private static boolean isDirExists(String path) {
        final File directory = new File(path);

        if (!directory.exists()) {
            return false;
        }

        if (!directory.isDirectory()) {
            return false;
        }

        if (!directory.canWrite()) {
            return false;
        }

        return true;
    }

    /**
     * Reads the shared root from global system settings; when the key is missing, it computes a
     * default and writes it back so the next read finds it. Returns null when the resolved path is
     * not a writable directory.
     */
    private String getRootForShared() {
        String path;
        path = readRootForSharedFromGlobalSettings();
        if (path == null) {
            path = getDefaultRootForShared();
            writeRootForSharedToGlobalSettings(path);
        }

        if (path == null) {
            assert false;
            return null;
        }

        if (isDirExists(path)) {
            return path;
        } else {
            return null;
        }
    }

    private static final String SHARED_FS_MOUNT_POINT_KEY= "yandex_mapkit_shared_fs_mount_point";
    /**
     * Prefers one of two fixed mount points, but only when the expected subdirectory already
     * exists under it, checking the external_sd one first. Returns the mount point itself, and
     * otherwise the standard external storage directory.
     */
    private String getDefaultRootForShared() {
        if (isDirExists("/mnt/sdcard/external_sd/yandexmaps")) {
            return "/mnt/sdcard/external_sd";
        }
        if (isDirExists("/mnt/sdcard/yandexmaps")) {
            return "/mnt/sdcard";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();

    }

    public static String readRootForSharedFromGlobalSettings() {
        // Returns null when nothing has stored the key yet.
        return Settings.System.getString(applicationContext.getContentResolver(), SHARED_FS_MOUNT_POINT_KEY);
    }

    private static void writeRootForSharedToGlobalSettings(String path) {
        Settings.System.putString(applicationContext.getContentResolver(), SHARED_FS_MOUNT_POINT_KEY, path);
    }

    private Map<String, int[]> assetsCache = new HashMap<String, int[]>();
    /**
     * Returns {start offset, length} of the app's pack file inside the APK's assets, looked up
     * under its name with ".mp3" appended. Any other name gets {-1, -1} without touching the
     * cache.
     */
    private static int[] getAssetOffsetAndLength(String assetName) {

        if (!assetName.equals(getAppNameFromNative() + ".pak")) {
            //just a plug
            return new int[] { -1, -1 };
        }

        assetName += ".mp3";
        // Synchronized so concurrent callers share one lookup. Failed lookups stay {-1, -1} and
        // are cached too, so a missing asset is not opened again.
        synchronized (coreApplication.assetsCache) {
            if (coreApplication.assetsCache.containsKey(assetName)) {
                return coreApplication.assetsCache.get(assetName);
            }
            int[] result = new int[2];
            result[0] = -1;
            result[1] = -1;
            try {
                final AssetFileDescriptor afd = applicationContext.getAssets().openFd(assetName);
                if (afd == null) {
                    return result;
                }
                // Offsets and lengths are narrowed from long to int.
                result[0] = (int) afd.getStartOffset();
                result[1] = (int) afd.getLength();
                afd.close();
            } catch (IOException e) {
            }

            coreApplication.assetsCache.put(assetName, result);
            return result;
        }
    }

    public static void setCurrent(KDActivity activity, KDView view) {
        // Must be called before pause, resume or the kdGFX bridge methods can act on this activity
        // and view.
        currentActivity = activity;
        currentView = view;
    }
    public static KDActivity getActivity() {
        return currentActivity;
    }

    public static KDView getView() {
        return currentView;
    }

    
    public static void startGPS() {
        LocationManager locMgr = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

        if (locMgr != null) {
            try {
                // A minimum time and distance of zero deliver every fix. Any exception, such as a
                // missing permission or provider, is swallowed, so GPS just stays off.
                locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, coreApplication);
            } catch (Exception e) {
            }
        }
    }

    public static void stopGPS() {
        LocationManager locMgr = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

        if (locMgr != null) {
            locMgr.removeUpdates(coreApplication);
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Tags GPS fixes with source 2 so native code can tell them apart from other calls to
        // sendLocation.
        sendLocation(location, 2);
    }


    private static final int DEFAULT_ACCURACY_METERS = 25;

    void sendLocation(Location location, int source) {
        // Latitude and longitude go out in microdegrees, so 55.75 becomes 55750000; speed,
        // bearing, accuracy and altitude are multiplied by 10 and truncated, so 3.45 m/s becomes
        // 34. A missing value is -1, except accuracy, which defaults to 250 (25 m).
        postEvent(new int[] {
                        KD.KD_EVENT_LOCATION_UPDATED_YAN,
                        (int)(location.getLatitude() * 1e6),
                        (int)(location.getLongitude() * 1e6),
                        location.hasSpeed() ? (int)(location.getSpeed() * 10.0) : -1,
                        location.hasBearing() ? (int)(location.getBearing() * 10.0): -1,
                        location.hasAccuracy() ? (int)(location.getAccuracy() * 10.0) : DEFAULT_ACCURACY_METERS * 10,
                        location.hasAltitude() ? (int)(location.getAltitude() * 10.0) : -1,
                        source
                }
        );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Posts only when availability flips, but the event carries the raw status code. Going
        // from AVAILABLE to TEMPORARILY_UNAVAILABLE posts; going from OUT_OF_SERVICE to
        // TEMPORARILY_UNAVAILABLE does not. currStatus starts false, so the first AVAILABLE posts.
        final boolean newStatus = status == LocationProvider.AVAILABLE;
        
        if (newStatus != currStatus) {
            postEvent(new int[] {
                    KD.KD_EVENT_LOCATION_STATUS_YAN,
                    status
            }
            );
        }
        currStatus = newStatus;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
    /**
     * Zero means not yet computed; getDPI fills it on its first call and caches it.
     */
    private static int deviceDpi = 0;
    private static final String LOG_TAG = "CoreApplication";
    private boolean currStatus = false;

    
    public static int getDPI() {
        if (deviceDpi == 0) {
            /** Read the display metrics. */
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            try {
                // densityDpi is read by reflection because the field may not exist; if that fails,
                // the value is density × 160, so a density of 1.5 gives 240.
                Field field = DisplayMetrics.class.getField("densityDpi");
                deviceDpi = field.getInt(metrics);
            } catch (Throwable t) {
                deviceDpi = Math.round(metrics.density * 160.0f);
            }
        }
        return deviceDpi;
    }

    
    
    public static Handler createHandlerForCurrentThread() {
        // Prepares a looper only when the thread lacks one, so the new Handler binds to this
        // thread. runEventLoop must then run on the same thread, and it blocks until
        // quitEventLoop.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return new Handler();
    }

    
    public static void runEventLoop() {
        Looper.loop();
    }

    public static void quitEventLoop() {
        // Quits the looper of the calling thread, so it has to be called on the thread that runs
        // the loop.
        Looper.myLooper().quit();
    }

    
    public static void redraw() {
        doRedraw();
    }

    public static void signalThreadWithNativeEventLoop(Handler handler) {
        // Posts the shared runnable onto the handler's thread so native events are delivered
        // there.
        handler.post(deliver);
    }

    public static native void deliverEvents();

    private static void onStopJobRequired() {
        // Forwards to the current activity, so setCurrent must already have run.
        currentActivity.onStopRequired();
    }

    /**
     * Stays 3 unless the static block can read SDK_INT.
     */
    public static int SDK_INT = 3; // default is 3

    static {
        // Reads SDK_INT by reflection because the field may not exist when SDK reports "3"; any
        // failure leaves the default of 3.
        try {
            if (Build.VERSION.SDK.equals("3"))
                SDK_INT = 3;
            else {
                Field field = Build.VERSION.class.getField("SDK_INT");
                if (field != null) {
                    SDK_INT = field.getInt(null);
                }
            }
        } catch (Throwable t) {
            // nothing special
        }
    }

    /**
     * One runnable instance is reused for every post from signalThreadWithNativeEventLoop.
     */
    private static Runnable deliver = new DeliverEventsRunnable();

    
    public static void sendEvent(int[] event) {
        postEvent(event);
    }

    private static native void postEvent(int[] event);

    private static native void doRedraw();

    private static native void remountSharedFileSystem();

    private static native void doStartJob(int jobId);

    private static native void doStopJob(int jobId);

    // Since timers are scheduled relative to current time and thread in abstract EC API,
    // here we remember caller Thread and schedule timer relative to it.
    public static class KDTimer implements Runnable {
        /**
         * Scheduling state for a timer tied to the thread that created it: the Handler binds to
         * that thread's looper, and callerThread limits who may cancel it.
         */
        boolean isPeriodic;
        long eventuserptr;
        long delayTimeMs;
        long callerThreadId;
        Handler handler;
        Thread callerThread;
        boolean isCancelled;
        KDTimer(boolean periodic, long delayTime,
                long eventUserPtr, long threadId) {
            callerThreadId = threadId;
            callerThread = Thread.currentThread();
            isPeriodic = periodic;
            // Converts nanoseconds to milliseconds by integer division: 1,500,000 ns gives 1 ms,
            // and anything below 1 ms gives 0, which fires as soon as the looper gets to it.
            delayTimeMs = delayTime / 1000000L;
            // Created on the constructing thread, so a timer must be created on a thread that has
            // a looper.
            handler = new Handler();
            this.eventuserptr = eventUserPtr;
            isCancelled = false;
            // The constructor schedules the first firing, so creating a timer starts it.
            shoot();
        }

        void shoot() {
            handler.postDelayed(this, delayTimeMs);
        }

        void cancel() {
            isCancelled = true;
        }

        public void run() {
            // Cancellation only sets a flag: the pending post still runs, returns here and does
            // not reschedule, which ends a periodic chain.
            if (isCancelled) {
                return;
            }
            if (isPeriodic) {
                // A periodic timer reschedules before signalling, so the next interval is counted
                // from this firing and not from when the native callback returns.
                shoot();
            }
            signalTimerFired(eventuserptr);
        }
    }

    public static native int registerCurrentThread();
    public static native int unregisterCurrentThread();

    public static native void registerCurrentThreadAsMain();
    public static native void unregisterCurrentThreadAsMain();

    public static native void mountSharedFileSystem();

    public static native void unmountSharedFileSystem();



    static native void signalTimerFired(long userPtr);

    
    public static KDTimer kdSetTimer(long interval_ns, int type, long eventUserPtr, long eventCallerThreadId) {
        // Every type other than KD_TIMER_ONESHOT is treated as periodic.
        return new KDTimer(type != KD.KD_TIMER_ONESHOT, interval_ns, eventUserPtr, eventCallerThreadId);
    }

    
    public static int kdCancelTimer(KDTimer timer) {
        // Only the creating thread may cancel; any other thread gets -1 and the timer keeps
        // running, while the owner gets 0, even on a repeat cancel.
        if (!timer.callerThread.equals(Thread.currentThread())) {
            return -1;
        }
        timer.cancel();
        return 0;
    }

    public static Object createTelephonyNetworkInfoRequest(long id) {
        return new TelephonyNetworkInfoRequest(id);
    }

    private static TelephonyListener telephonyListener;
    public static void startListeningCurrentTelephonyNetwork() {
        // One listener is created and reused across start/stop cycles; it follows cell location
        // and service state changes.
        if (telephonyListener == null) {
            telephonyListener = new TelephonyListener();
        }

        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public static void stopListeningCurrentTelephonyNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE detaches the same listener instance that the start method registered.
        telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_NONE);
    }

    public static Object createSignalStrengthRequest(long id) {
        return new SignalStrengthRequest(id);
    }

    private static SignalStrengthListener signalStrengthListener;
    public static void startListeningTelephonySignalStrength() {
        // The same lazily created, reused pattern as the network listener, here for signal
        // strength.
        if (signalStrengthListener == null) {
            signalStrengthListener = new SignalStrengthListener();
        }

        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    }

    public static void stopListeningTelephonySignalStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
    }

    public static Object createWifiScanRequest(long id) {
        return new WifiScanRequest(id);
    }

    
    public static int getNetworkReachabilityStatus() {
        return NetworkReachabilityListener.getNetworkReachabilityStatus(applicationContext);
    }

    public static Object createNetworkReachabilityListener(long id) {
        return new NetworkReachabilityListener(id, applicationContext);
    }

    private static void onNativeCrashed() {
        // Unless the build id contains a fixed marker, opens CrashHandler; FLAG_ACTIVITY_NEW_TASK
        // is needed because the launch comes from the application context and not from an
        // activity.
        if (!getAppBuildIdFromNative().contains("master_market")) {
            new RuntimeException("crashed here (native trace should follow after the Java trace)");
            String appNameMessage = "App name is " + getAppNameFromNative();
            String buildIdMessage = "Build ID is " + getAppBuildIdFromNative();
            applicationContext.startActivity(new Intent(applicationContext, CrashHandler.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static void onNativeAssertionFailed(String assertionCode, String file, int line) {
        // Hands the failed condition, source file and line to AssertHandler as intent extras,
        // launched in a new task for the same reason as the crash handler.
        final Intent intent = new Intent(applicationContext, AssertHandler.class);

        intent.putExtra("condition", assertionCode);
        intent.putExtra("file", file);
        intent.putExtra("line", line);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }


    private static boolean isDeviceIdSupported = false;
    private static boolean isAuthSupported = false;

    
    public static boolean getIsDeviceIdSupported() {
        return isDeviceIdSupported;
    }

    

    public static String getDeviceId() {
        // The locally stored id comes first; the provider scan below runs only when no id is
        // stored yet.
        String deviceId = DeviceIdReader.readDeviceId(applicationContext);
        if (deviceId != null) {
            return deviceId;
        }
        ContentResolver cr = applicationContext.getContentResolver();
        PackageManager pm = applicationContext.getPackageManager();
        List<ProviderInfo> packs = pm.queryContentProviders(null, 0, 0);
        for (ProviderInfo pi : packs) {
            // Only exported providers with the device-id authority prefix and a matching signature
            // are queried; the first one that returns a non-null id wins.
            if (pi.exported && pi.authority.startsWith("ru.yandex.device.id.") && hasMatchingSignature(pm, pi)) {
                deviceId = DeviceIdReader.readDeviceIdFromProvider(cr, pi);
                if (deviceId != null) {
                    break;
                }
            }
        }
        // Saves a found id locally, so later calls skip the scan; returns null when nothing was
        // found.
        if (deviceId != null) {
            DeviceIdReader.saveDeviceId(applicationContext, deviceId);
        }
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        DeviceIdReader.saveDeviceId(applicationContext, deviceId);
    }

    private static boolean hasMatchingSignature(PackageManager pm, ProviderInfo pi) {
        // Requires the provider's package to be signed with the same certificate as this app.
        return pi.packageName != null
                && pm.checkSignatures(applicationContext.getPackageName(), pi.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    
    public static String[] getAuthPair() {
        // Returns null straight away when no auth authority was configured.
        if (!isAuthSupported)
            return null;

        final Context context = getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        PackageManager pm = context.getPackageManager();
        AuthInfo ai = null;
        // The first provider returned for the fixed query is tried first, and only when its
        // signature matches.
        List<ProviderInfo> packs = pm.queryContentProviders("content://mail/accounts", 0, 0);
        if (packs != null && packs.size() > 0) {
            ProviderInfo pi = packs.get(0);

            if (hasMatchingSignature(pm, pi)) {
                ai = AccountAuthReader.readAuthInfo(cr, pi);
            }
        }
        // fall back to any exported auth provider
        if (ai == null) {
            packs = pm.queryContentProviders(null, 0, 0);
            for (ProviderInfo pi : packs) {
                if (pi.exported && pi.authority.startsWith("ru.yandex.auth.") && hasMatchingSignature(pm, pi)) {
                    ai = AccountAuthReader.readAuthInfo(cr, pi);
                    if (ai != null) {
                        break;
                    }
                }
            }
        }
        // Both login and token must be present; a partial record counts as no record.
        if (ai == null || ai.login == null || ai.oauthToken == null) {
            return null;
        }
        String login = ai.login;
        int index = login.indexOf('@');
        if (index > 0) {
            login = login.substring(0, index);
        }
        return new String[] {login, ai.oauthToken};
    }

    /**
     * Maps each running job id to the activity that owns it, between startJob and stopJob.
     */
    private static final HashMap<Integer, KDActivity> runningJobs = new HashMap<Integer, KDActivity>();

    private static int kdGFXQueryMainContextYAN(int key) {
        // Every kdGFX method forwards to the current view's surface, so each one needs setCurrent
        // to have supplied a view.
        return currentView.getSurfaceView().kdGFXQueryMainContextYAN(key);
    }

    

    private static void kdGFXRequestRedraw() {
        currentView.getSurfaceView().kdGFXRequestRedraw();
    }

    private static void kdGFXInitLoaderYAN() {
        currentView.getSurfaceView().kdGFXInitLoaderYAN();
    }

    private static void kdGFXShutdownLoaderYAN() {
        currentView.getSurfaceView().kdGFXShutdownLoaderYAN();
    }

    private static void kdGFXChangeLoaderYAN(boolean active) {
        currentView.getSurfaceView().kdGFXChangeLoaderYAN(active);
    }

    private static void kdGFXEnterLoaderYAN() {
        currentView.getSurfaceView().kdGFXEnterLoaderYAN();
    }

    private static void kdGFXLeaveLoaderYAN() {
        currentView.getSurfaceView().kdGFXLeaveLoaderYAN();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    
    public static Object createCompass(long handle) {
        return new Compass(handle);
    }

    /**
     * Change shared location on storage and remount it again to account for the
     * change.
     * @param path Path to new storage location.
     * @return Success / failure.
     */
    public static boolean setRootForShared(String path) {
        // The path is checked before anything is written, so an invalid path leaves the stored
        // root and the mount unchanged; a valid one is stored and then remounted natively.
        if (path == null) {
            assert false;
            return false;
        }

        if (!isDirExists(path)) {
            return false;
        }

        writeRootForSharedToGlobalSettings(path);

        remountSharedFileSystem();

        return true;
    }

    /************************************************
     Code related to supporting multiple jobs.
     ************************************************/

    public static void startJob(int jobID, KDActivity activity) {
        // A duplicate id throws before native code is called, so native code never sees the same
        // job started twice.
        if (runningJobs.containsKey(jobID)) {
            throw new IllegalStateException("Here runningJobs can't contain this jobID! " + jobID);
        }

        runningJobs.put(jobID, activity);
        doStartJob(jobID);
    }

    public static void forceStopJob(int jobId) {
        // Unknown ids are ignored; a known job is only asked to stop through its activity, and its
        // entry stays in the map until stopJob.
        if (!runningJobs.containsKey(jobId)) {
            return;
        }

        KDActivity activity = runningJobs.get(jobId);
        activity.onStopRequired();
    }

    public static void stopJob(int jobID) {
        // An unknown id throws; the entry is removed before the native stop so the id can be
        // started again afterwards.
        if (!runningJobs.containsKey(jobID)) {
            throw new IllegalStateException("Here runningJobs MUST contain this jobID! " + jobID);
        }

        runningJobs.remove(jobID);
        doStopJob(jobID);
    }

    /**
     * Field indices into the ';'-separated build id used by getAppBuildIdSplited.
     */
    public static final int ID_VERSION = 0;
    public static final int ID_BUILD   = 1;
    public static final int ID_VCS     = 2;
    public static final int ID_DATE    = 3;

    /**
     * Indices into the ':'-separated ID_BUILD field, read by getAppBuildIdBranch and
     * getAppBuildIdVer.
     */
    public static final int BUILD_BRANCH  = 0;
    public static final int BUILD_VER     = 1;

}
