/*
 * Keeps the map's overlays keyed by id and fans drawing and input out to them. After every add,
 * the overlays are re-sorted by their natural order. Construction registers a hidden balloon
 * overlay and a my-location overlay. It also adds a logo overlay unless the app's manifest
 * meta-data opts out. Each event method walks a fresh copy of the overlays in sorted order and
 * stops at the first one that consumes the event. prepareDraw pairs every overlay's items with
 * that overlay's renderer, for the map views to sort and draw.
 */
package ru.yandex.yandexmapkit;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.LogoOverlay;

public class OverlayManager {
    /**
     * Raw map from overlay id to Overlay. Its iteration order is the sorted order, because
     * addOverlay rebuilds it through sortByValue.
     */
    private Map mMapOfOverlay;
    private MapController mMapController;
    private final BalloonOverlay mBalloon;

    public OverlayManager(MapController mapController) {
        mMapController = mapController;
        mMapOfOverlay = new LinkedHashMap();

        // The balloon starts hidden, with an empty-text placeholder item. It is added before
        // my-location, but the final order comes from sorting.
        mBalloon = new BalloonOverlay(this.mMapController);
        mBalloon.setVisible(false);

        final BalloonItem balloonItem = new BalloonItem(mMapController.getContext(),
                new GeoPoint(15.64, 17.5));

        balloonItem.setText("");
        mBalloon.setBalloonItem(balloonItem);
        addOverlay(mBalloon);
        addOverlay(new MyLocationOverlay(this.mMapController));
        initLogo();
    }

    /**
     * Sorts the overlays by their Comparable order and rebuilds a LinkedHashMap in that order.
     * Keys are re-read from each overlay's id, so they stay the same as before.
     */
    public Map sortByValue(Map map) {
      List list = new ArrayList(map.values());
      Collections.sort(list);

      Map result = new LinkedHashMap();
      for (Iterator it = list.iterator(); it.hasNext();) {
          Overlay entry = (Overlay) it.next();
          result.put(entry.getId(), entry);
      }
      return result;
    }

    /**
     * Метод добавления Overlay в текущий список
     * 
     * @param overlay
     *            {@link Overlay} добавляемый объект
     */
    public void addOverlay(Overlay overlay) {
        // An overlay whose id is already present replaces the old one.
        mMapOfOverlay.put(overlay.getId(), overlay);
        mMapOfOverlay = sortByValue(mMapOfOverlay);
    }

    public void removeOverlay(Overlay overlay) {
        // No re-sort is needed, because removing from a LinkedHashMap keeps the order of the rest.
        mMapOfOverlay.remove(overlay.getId());
    }
    
    public List getOverlays() {
        // Returns a copy, so overlays can be added or removed while an event loop walks the list.
        return new LinkedList(mMapOfOverlay.values());
    }

    public Overlay getOverlay(int id) {
        return (Overlay) this.mMapOfOverlay.get(id);
    }

    /**
     * Методы для обработки событий Overlay
     */
    public boolean onTouchEvent(final MotionEvent event) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            // The first overlay that returns true consumes the event; later overlays never see it.
            // Each method below follows the same rule.
            if (entry.onTouchEvent(event)) {

                return true;
            }
        }

        return false;
    }

    public boolean onSingleTapUp(float x, float y) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onSingleTapUp(x, y)) {
                return true;
            }
        }

        return false;
    }

    public boolean onScroll(float x1, float y1, float x2, float y2) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onScroll(x1, y1, x2, y2)) {
                return true;
            }
        }

        return false;
    }

    public boolean onLongPress(float x, float y) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onLongPress(x, y)) {
                return true;
            }
        }

        return false;
    }

    public boolean onDown(float x, float y) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onDown(x, y)) {
                return true;
            }
        }

        return false;
    }

    public boolean onUp(float x, float y) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onUp(x, y)) {
                return true;
            }
        }

        return false;
    }

    public boolean onDoubleTap(float x, float y) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onDoubleTap(x, y)) {
                return true;
            }
        }

        return false;
    }

    public boolean onTrackballEvent(final MotionEvent event) {

        Overlay entry;
        for (final Iterator i = getOverlays().iterator(); i.hasNext();) {
            entry = (Overlay) i.next();
            if (entry.onTrackballEvent(event)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Метод подготовки отрисовки всех overlay
     * @return объекты OverlayItem и IRender для отрисовки каждого из них
     */
    public Map prepareDraw() {
        // HashMap keyed by item, so its order is undefined; this is why callers sort the keys. An
        // item returned by two overlays keeps only the renderer of the later overlay.
        Map iRenderMap = new HashMap();

        Overlay overlay;
        List<OverlayItem> overlayItems;
        for(final Iterator it = getOverlays().iterator(); it.hasNext();){
            overlayItems =  (overlay = (Overlay)it.next()).prepareDraw();
            for(OverlayItem item : overlayItems){
                iRenderMap.put(item,overlay.getIRender());
            }
            
        }
        return iRenderMap;
    }

    public BalloonOverlay getBalloon() {
        return mBalloon;
    }

    public MyLocationOverlay getMyLocation() {
        return (MyLocationOverlay)this.getOverlay(MyLocationOverlay.ID);
    }

    /**
     * Requires the my-location overlay to still be registered, as the constructor leaves it.
     */
    public void resume() {
        ((MyLocationOverlay)this.getOverlay(MyLocationOverlay.ID)).startUpdates();
    }

    public void destroyed() {
        // Unlike resume, this tolerates the my-location overlay having been removed.
        Overlay overlay = getOverlay(MyLocationOverlay.ID);
        if (overlay != null){
            ((MyLocationOverlay)overlay).stopUpdates();
        }
    }

	/**
	 * The finally runs even after the early return, so showLogo alone decides. If the lookup throws
	 * before showLogo is reassigned, the logo is still added. For example, with no meta-data at all,
	 * metaData is null and the lookup throws.
	 */
	private void initLogo() {
        // the logo is shown unless the application declares itself as a Yandex one
        boolean showLogo = true;
        try {

            final PackageManager pm =mMapController.getContext().getPackageManager(); 
            final String name =mMapController.getContext().getPackageName(); 
            final ApplicationInfo info = pm.getApplicationInfo(name, PackageManager.GET_META_DATA); 
            final Bundle metaData = info.metaData; 
            // A missing key reads as false, so the logo stays on unless yandex.application is set
            // to true.
            showLogo = !metaData.getBoolean("yandex.application");
        } catch (final Exception e) {
            return;
        } finally {
            if (showLogo) {
                addOverlay(new LogoOverlay(this.mMapController));
            }
        }
    }
}
