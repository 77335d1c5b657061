/*
 * Draws the user's position with three items, a GPS marker, a cell-based (LBS) marker and an
 * accuracy circle, and keeps the map following it. currentItem selects the active marker:
 * setGpsMode switches it and the items' visibility, while updateLocation moves the LBS marker and
 * circle, as MyLocationDownloader does after a cell lookup. followLocation pans and rotates the
 * map toward the active marker and notifies listeners; onMapActionEvent sets mapMoving,
 * centerPending and findMePending, which decide whether followLocation moves the map at all.
 * findMe, setFollowing, setEnabled, startUpdates and stopUpdates drive the tracker, heading
 * provider and location source.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.AccuracyItem;
import unnamed.CellInfoCollector;
import unnamed.GpsLocationItem;
import unnamed.GpsTracker;
import unnamed.HeadingProvider;
import unnamed.IdGenerator;
import unnamed.LbsLocationItem;
import unnamed.LocationResponse;
import unnamed.MapRotator;
import unnamed.MyLocationHandler;
import unnamed.MyLocationRenderer;
import unnamed.StartUpdatesRunnable;

public class MyLocationOverlay extends Overlay implements OnMapListener, OnBalloonListener {

    /**
     * Assigned once when the class is loaded, so every instance returns the same id from getId.
     */
    public static final int ID = IdGenerator.nextId();

    private CellInfoCollector locationSource;
    /**
     * Volatile, so a value written on one thread is visible to readers on any other.
     */
    private volatile LocationResponse cellInfo;
    /**
     * Starts true so the first followLocation centers the map on the marker; cleared there and by
     * any map event.
     */
    boolean centerPending = true;
    private boolean mapMoving = false;
    /**
     * Set by findMe, and by a map gesture that ends with the marker exactly at its expected
     * center; while set, each followLocation recenters the map.
     */
    private boolean findMePending = false;
    private boolean autoScroll = true;
    private boolean following = false;
    private boolean enabled = true;

    /**
     * Marks a lookup the user asked for through findMe; the downloader clears it and sends
     * messages only while it is set.
     */
    boolean findMeRequested = false;

    private GpsLocationItem gpsItem;
    private LbsLocationItem lbsItem;
    private AccuracyItem accuracyItem;

    private GpsTracker tracker;
    private MyLocationDownloader downloader;

    /**
     * Null until setGpsMode runs, and again after the downloader clears it; prepareDraw draws
     * nothing while it is null.
     */
    MyLocationItem currentItem;

    private Handler handler;
    private Context context;
    private MyLocationRenderer renderer;

    private HeadingProvider headingProvider;
    private List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();

    private MapRotator mapRotator;
    private OnBalloonListener balloonListener;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
        setPriority((byte) 10);

        this.context = mapController.getContext();
        mapRotator = mapController.getMapRotator();

        Resources res = context.getResources();

        // One balloon is shared by both markers and reports clicks back to this overlay.
        BalloonItem balloonItem = new BalloonItem(context, new GeoPoint(0, 0));
        balloonItem.setText(context.getString(R.string.ymk_my_place));

        gpsItem = new GpsLocationItem(new GeoPoint(0, 0), res.getDrawable(R.drawable.ymk_user_location_gps));
        gpsItem.setBalloonItem(balloonItem);

        lbsItem = new LbsLocationItem(new GeoPoint(0, 0), res.getDrawable(R.drawable.ymk_user_location_lbs));
        // The LBS marker is given the GPS drawable as its loaded image; updateLocation passes the
        // loaded flag.
        lbsItem.setLoadedDrawable(res.getDrawable(R.drawable.ymk_user_location_gps));
        lbsItem.setBalloonItem(balloonItem);

        balloonItem.setOnBalloonListener(this);

        accuracyItem = new AccuracyItem();

        // prepareDraw casts each of these to MyLocationItem, so every item added must be of that
        // type.
        addOverlayItem(gpsItem);
        addOverlayItem(lbsItem);
        addOverlayItem(accuracyItem);

        handler = new MyLocationHandler(this);
        renderer = new MyLocationRenderer(mapRotator);
        setIRender(renderer);

        // Registration makes onMapActionEvent receive the map's events.
        getMapController().addMapListener(this);

        this.tracker = new GpsTracker(this);
        this.downloader = new MyLocationDownloader(this);
        this.headingProvider = new HeadingProvider(this);
    }

    @Override
    public int getId() {
        return ID;
    }

    /**
     * Set autoscroll for my location item
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /**
     * Inherited from {@link Overlay#prepareDraw()}.
     *
     * @return List of visible markers on screen
     */
    @Override
    public List prepareDraw() {
        drawList.clear();
        if (!isVisible() || currentItem == null) {
            return drawList;
        }
        for (OverlayItem item : overlayItems) {
            MyLocationItem locationItem = (MyLocationItem) item;
            try {
                if (!locationItem.isVisible()) {
                    continue;
                }

                locationItem.setScreenPoint(mapController.getScreenPoint(locationItem.getPoint()));

                // Type 3 is the accuracy item, whose radius is scaled from zoom 23 to the current
                // zoom. Example: zoom 17 gives h = 2^(23 - 17) = 64, so a radius of 640 with a
                // size factor times density scale of 1 becomes 10 pixels.
                if (locationItem.getType() == 3) {
                    int rad = locationItem.getRadius();

                    float startZoom = 23f;
                    float h = (float) Math.pow(2.0, startZoom - getMapController().getTiledSurface().getZoomLevel());
                    int scaledRad = (int) (rad * (Tile.getSizeFactor() * Tile.getDensityScale()) / h);
                    ((AccuracyItem) item).setScreenRadius(scaledRad);
                }

                // Only items whose bounds meet the map view's rectangle are drawn; an exception
                // skips just that item.
                if (Utils.intersects(item.getRectBounds(), new Rect(0, 0, mapController.getMapView().getWidth(), mapController
                        .getMapView().getHeight()))) {
                    drawList.add(locationItem);
                }
            }
            catch (Throwable ignored) {
            }
        }

        // While following, rotation is unblocked once a location item is on screen and the map is
        // still, and blocked again when nothing is on screen.
        if (isFollowing() && !drawList.isEmpty() && !mapMoving && mapRotator.isBlocked()) {
            mapRotator.setBlocked(false);
        }
        else if (isFollowing() && drawList.isEmpty() && !mapRotator.isBlocked()) {
            mapRotator.setBlocked(true);
        }

        return getPrepareDrawList();
    }

    public CellInfoCollector getLocationSource() {
        return locationSource;
    }

    public LocationResponse getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(LocationResponse cellInfo) {
        this.cellInfo = cellInfo;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View view) {
        if (balloonListener != null) {
            balloonListener.onBalloonViewClick(balloonItem, view);
        }
    }

    @Override
    public void onBalloonShow(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonHide(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {

    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Reverse geocoding starts only when the base class handled the tap and the tapped item is
        // a marker; a tap on the accuracy circle returns false.
        boolean result = super.onSingleTapUp(x, y);
        if (result) {
            MyLocationItem item = (MyLocationItem) getItemAt(x, y);

            if (item.getType() == 3) {
                return false;
            }

            downloader.reverseGeocode(getMyLocationItem().getGeoPoint());
        }
        return result;
    }

    public MyLocationItem getMyLocationItem() {
        return currentItem;
    }

    public void updateLocation(GeoPoint geoPoint, int radius, boolean loaded) {

        // Only the accuracy circle and the LBS marker move; the GPS marker is untouched, and
        // message 5 is posted only while the tracker has no fix.
        accuracyItem.setGeoPoint(geoPoint);
        ((MyLocationItem) accuracyItem).setRadius(radius);

        lbsItem.setGeoPoint(geoPoint);
        lbsItem.setLoaded(loaded);

        if (!getTracker().hasFix()) {
            getHandler().sendEmptyMessage(5);
        }
    }

    public GpsLocationItem getGpsItem() {
        return gpsItem;
    }

    public void setGpsMode(boolean enabled) {
        // GPS mode shows only the GPS marker; otherwise the LBS marker and the accuracy circle are
        // shown, and currentItem follows the mode.
        getGpsItem().setVisible(enabled);
        accuracyItem.setVisible(!enabled);
        lbsItem.setVisible(!enabled);

        currentItem = enabled ? gpsItem : lbsItem;
    }

    /**
     * Moves the map after the location and notifies the listeners.
     */
    public synchronized void followLocation() {
        // Panning and rotation happen only with autoScroll on; listeners are notified in either
        // case.
        if (autoScroll) {
            // A pending center or find-me animates straight to the marker; only centerPending is
            // reset here, so findMePending keeps recentering until a map event clears it.
            if (centerPending || findMePending) {
                centerPending = false;
                getMapController().setPositionAnimationTo(getMyLocationItem().getGeoPoint());
            }
            else if (tracker.hasFix() && drawList.contains(gpsItem) &&
                    gpsItem.getPreviousPoint() != null && !mapMoving) {
                // Example: center (1000, 2000), previous point (500, 500) and current point (510,
                // 490) give a new center of (1010, 1990).
                Point point = new Point();
                Point centerPoint = mapController.getMapModel().getCenter();

                Point prev = gpsItem.getPreviousPoint();
                Point curr = gpsItem.getPoint();
                if (curr.x != prev.x || curr.y != prev.y) {
                    // shift the map center by the marker's movement
                    point.x = centerPoint.x + curr.x - prev.x;
                    point.y = centerPoint.y + curr.y - prev.y;
                    getMapController().setPositionAnimationTo(point);
                }
            }

            if (isFollowing()) {
                // Rotates by the negated bearing around the marker, so a bearing of 90 gives a
                // target angle of -90.
                mapRotator.setTargetAngle(-getMyLocationItem().getBearing());
                mapRotator.setPivot(getMyLocationItem().getPoint());
            }

            getMapController().notifyRepaint();
        }

        // Listeners are called while holding the list lock, from a copy, so a listener may remove
        // itself.
        synchronized (listeners) {
            List<OnMyLocationListener> called = new ArrayList<OnMyLocationListener>(listeners);
            for (int i = 0, listenersSize = called.size(); i < listenersSize; i++) {
                OnMyLocationListener listener = called.get(i);
                listener.onMyLocationChange(getMyLocationItem());
            }
        }
    }

    /**
     * Set following mode.
     */
    public void setFollowing(boolean enabled) {
        // Setting the current mode again does nothing, so neither the rotator nor the heading
        // provider is touched.
        if (enabled == following) {
            return;
        }

        ((MyLocationItem) gpsItem).setUseCompass(enabled);
        ((MyLocationItem) lbsItem).setUseCompass(enabled);

        this.following = enabled;
        // The rotator is switched with the mode before the centering or heading branch runs.
        mapRotator.setActive(enabled);

        // In GPS mode enabling recenters the map; otherwise, or with no location yet, the heading
        // provider is started or stopped.
        if (this.currentItem != null && this.currentItem.getType() == MyLocationItem.GPS) {
            if (enabled) {
                centerOnGps();
            }
        }
        else {
            if (enabled) {
                headingProvider.start();
            }
            else {
                headingProvider.stop();
            }
        }
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Is my location marker at center of screen
     *
     * @return true if at center
     */
    public boolean isAtCenter() {
        if (currentItem == null) {
            return false;
        }

        ScreenPoint scrP = currentItem.getScreenPoint();

        // The expected spot is the view center, or two thirds down when following in GPS mode.
        // Example: a 480 x 800 view gives (240, 400), or (240, 532) because (800 / 3) << 1 = 532.
        int x = mapController.getMapView().getWidth() >> 1;
        int y = mapController.getMapView().getHeight() >> 1;

        if (isFollowing() && currentItem.getType() == MyLocationItem.GPS) {
            y = (mapController.getMapView().getHeight() / 3) << 1;
        }

        // Both coordinates must match exactly after rounding; a marker without a screen point is
        // never at center.
        return (scrP != null) && (
                (Math.round(scrP.getX()) == x && Math.round(scrP.getY()) == y));
    }

    /**
     * Enable or disable my location overlay
     */
    public void setEnabled(boolean enable) {
        // Updates start or stop only when the flag actually changes.
        if (this.enabled != enable) {
            this.enabled = enable;
            if (isEnabled()) {
                startUpdates();
            }
            else {
                stopUpdates();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public HeadingProvider getHeadingProvider() {
        return headingProvider;
    }

    public GpsTracker getTracker() {
        return tracker;
    }

    public MyLocationDownloader getDownloader() {
        return downloader;
    }

    public Handler getHandler() {
        return handler;
    }

    public void startUpdates() {
        if (!isEnabled()) {
            return;
        }

        // The start is posted to the map view's queue rather than run during this call.
        getMapController().getMapView().post(new StartUpdatesRunnable(MyLocationOverlay.this));
    }

    public void stopUpdates() {
        // Stops the tracker and heading provider, stops and drops the location source so
        // getLocationSource returns null afterwards, and removes any queued message 1.
        tracker.stop();
        headingProvider.stop();

        if (locationSource != null) {
            locationSource.stop();
            locationSource = null;
        }

        handler.removeMessages(1);
    }

    /**
     * Inherited from {@link OnMapListener#onMapActionEvent(MapEvent)}.
     *
     * @param event Map event
     */
    public void onMapActionEvent(MapEvent event) {
        // Every map event cancels pending centering, so followLocation stops jumping to the marker
        // after any map event.
        centerPending = false;
        findMePending = false;

        switch (event.getMsg()) {
            // Events 1, 4 and 7 mark the map as moving and block rotation while following; 3, 6
            // and 9 end the movement and keep find-me pending only if the marker sits exactly at
            // its expected center.
            case 1:
            case 4:
            case 7:
                if (isFollowing()) {
                    mapRotator.setBlocked(true);
                }
                mapMoving = true;
                break;

            case 3:
            case 6:
            case 9:
                findMePending = isAtCenter();
                mapMoving = false;
                break;
        }
    }

    /**
     * Inherited from {@link Overlay#onLongPress(float, float)}.
     */
    @Override
    public boolean onLongPress(float x, float y) {
        // Long presses on the GPS or LBS marker are consumed; presses on the accuracy circle or on
        // empty map are not.
        MyLocationItem item = (MyLocationItem) getItemAt(x, y);
        if (item != null && (item.getType() == MyLocationItem.GPS
                || item.getType() == MyLocationItem.LBS)) {
            return true;
        }
        return false;
    }

    /**
     * Find my location.
     */
    public void findMe() {

        MyLocationItem item = getMyLocationItem();
        if (item != null) {
            // With a marker, the map animates to it, offset to two thirds down when following in
            // GPS mode; an LBS marker also triggers a fresh cell lookup by clearing the stored
            // response and posting message 1.
            findMePending = true;

            if (isFollowing() && item.getType() == MyLocationItem.GPS) {
                centerOnGps();
            }
            else {
                getMapController().setPositionAnimationTo(item.getPoint());
            }

            if (item.getType() == MyLocationItem.LBS) {
                findMeRequested = true;
                setCellInfo(null);
                handler.sendEmptyMessage(1);
            }
        }
        else {
            // Without a marker, following is turned off after the pivot is set to the screen
            // center, and a lookup is requested the same way.
            if (isFollowing()) {
                mapRotator.setPivot(mapController.get23Point(
                        new ScreenPoint(
                                mapController.getMapView().getWidth() >> 1,
                                mapController.getMapView().getHeight() >> 1)));
                setFollowing(false);
            }
            findMeRequested = true;
            setCellInfo(null);
            handler.sendEmptyMessage(1);
        }
    }

    private void centerOnGps() {
        MyLocationItem item = getMyLocationItem();
        if (item != null && item.getType() == MyLocationItem.GPS) {
            Point point = new Point();
            Point centerPoint = mapController.get23Point(
                    new ScreenPoint(
                            mapController.getMapView().getWidth() >> 1,
                            mapController.getMapView().getHeight() >> 1
                    )
            );

            // Point at two thirds of the screen height on the center line,
            // where the GPS marker is placed
            Point markerPoint = mapController.get23Point(
                    new ScreenPoint(
                            mapController.getMapView().getWidth() >> 1,
                            (mapController.getMapView().getHeight() / 3) << 1
                    )
            );
            // Subtracting the gap between the two-thirds point and the center puts the marker two
            // thirds down. Example: center (1000, 1000) and two-thirds point (1000, 1100) in
            // get23Point coordinates give a gap of (0, 100), so a marker at (5000, 5000) yields
            // the center (5000, 4900).
            point.x = item.getPoint().x - (markerPoint.x - centerPoint.x);
            point.y = item.getPoint().y - (markerPoint.y - centerPoint.y);
            getMapController().setPositionAnimationTo(point);
        }
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        gpsItem.setBalloonItem(balloonItem);
        lbsItem.setBalloonItem(balloonItem);
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        // The list is guarded by its own lock, the same one followLocation holds while notifying.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeMyLocationListener(OnMyLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    void sendMessage(String message) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // The text travels under the key msg in the message's data bundle.
        bundle.putString("msg", message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    void sendMessageResource(int id) {
        sendMessage(getContext().getString(id));
    }

    /**
     * These static accessors reach the private tracker, location source, context and handler
     * through the overlay passed in.
     */
    public static void startTracker(MyLocationOverlay myLocation) {
        myLocation.tracker.start(myLocation);
    }

    public static CellInfoCollector getLocationSource(MyLocationOverlay myLocation) {
        return myLocation.locationSource;
    }

    /**
     * Returns the given source so the call can be used as an expression.
     */
    public static CellInfoCollector setLocationSource(MyLocationOverlay overlay, CellInfoCollector source) {
        overlay.locationSource = source;
        return source;
    }

    public static Context getContext(MyLocationOverlay overlay) {
        return overlay.context;
    }

    public static Handler getHandler(MyLocationOverlay overlay) {
        return overlay.handler;
    }
}
