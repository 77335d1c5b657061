/*
 * Layout container that creates and hosts the real map view. Its tag chooses between a
 * MapStaticView and a MapSurfaceView. A process-wide shared-memory flag is fixed by the first
 * MapView built. The API key comes from the constructor or from the android apiKey attribute. Map
 * control goes through the hosted view's MapController. Each show method first has the controller
 * build the screen buttons once, then toggles them.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MapView extends RelativeLayout
{

    private final static String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private final static String API_KEY = "apiKey";
    private final static String STATIC_MAP = "static";
    private final static String SHARE_MEMORY = "share_memory";
    /**
     * -1 means undecided; the first constructor sets 1 or 0, and later MapView instances never
     * change it, even with a different tag.
     */
    private static int isShareMemory = -1;
    private final View mapView;
    private MapViewInterface mapViewInterface;
    private final String apiKey;
    private View screenButtons;

    public MapView(Context context, String apiKey)
    {
	super(context);
	this.apiKey = apiKey;

   	 // With only a Context, nothing has set a tag yet, so this is null and this constructor builds
   	 // a MapSurfaceView with sharing off.
   	 String map_type = (String)getTag();

	    if (isShareMemory == -1) {
	      if ((map_type != null) && (map_type.contains(SHARE_MEMORY))) {
		isShareMemory = 1;
	      } else
	    	  isShareMemory = 0;
	    }

	    // Substring match: a tag such as "static share_memory" selects both the static view and
	    // shared memory.
	    if ((map_type != null) && (map_type.contains(STATIC_MAP)))
	      this.mapView = new MapStaticView(context, this);
	    else {
	      this.mapView = new MapSurfaceView(context, this);
	    }

	    addView(this.mapView);

	    this.mapViewInterface = ((MapViewInterface)this.mapView);
    }

    public MapView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	// Null when the layout has no android:apiKey attribute.
	this.apiKey = attrs.getAttributeValue(ANDROID_NAMESPACE, API_KEY);

	// Here the tag comes from the layout's android:tag attribute, which the View constructor
	// reads.
	String map_type = (String)getTag();

	if (isShareMemory == -1) {
	  if ((map_type != null) && (map_type.contains(SHARE_MEMORY))) {
	    isShareMemory = 1;
	  } else
	    isShareMemory = 0;
	}

	if ((map_type != null) && (map_type.contains(STATIC_MAP)))
	  this.mapView = new MapStaticView(context, attrs, this);
	else {
	  this.mapView = new MapSurfaceView(context, attrs, this);
	}

	addView(this.mapView);

	this.mapViewInterface = ((MapViewInterface)this.mapView);
    }

    public static boolean isShareMemory() {
	if (isShareMemory == 1)
	  return true;
	else {
	  return false;
	}
    }

    public void showBuiltInScreenButtons(boolean visible)
    {
	if (visible) {
	  if (this.screenButtons == null) {
	    // Built once and cached; later calls reuse the same view.
	    this.screenButtons = this.mapViewInterface.getMapController().initializeScreenButtons();
	  }
	  // Clears the will-not-draw flag so the buttons' own drawing runs.
	  this.screenButtons.setWillNotDraw(false);
	  // Hidden with INVISIBLE, not GONE, so hidden buttons keep their layout space.
	  this.screenButtons.setVisibility(View.VISIBLE);
	}
	else if (this.screenButtons != null)
	{
	  this.screenButtons.setVisibility(View.INVISIBLE);
	}
    }

    public void showJamsButton(boolean visible) {
	// Ensures the buttons exist before the controller toggles one; the same guard opens each show
	// method below.
	if (this.screenButtons == null) {
	  this.screenButtons = this.mapViewInterface.getMapController().initializeScreenButtons();
	}
	this.mapViewInterface.getMapController().showJamsButton(visible);
    }

    public void showFindMeButton(boolean visible) {
	if (this.screenButtons == null) {
	  this.screenButtons = this.mapViewInterface.getMapController().initializeScreenButtons();
	}
	this.mapViewInterface.getMapController().showFindMeButton(visible);
    }

    public void showZoomButtons(boolean visible) {
	if (this.screenButtons == null) {
	  this.screenButtons = this.mapViewInterface.getMapController().initializeScreenButtons();
	}
	this.mapViewInterface.getMapController().showZoomButtons(visible);
    }

    public void showScaleView(boolean visible) {
	if (this.screenButtons == null) {
	  this.screenButtons = this.mapViewInterface.getMapController().initializeScreenButtons();
	}
	this.mapViewInterface.getMapController().showScaleView(visible);
    }

    public MapController getMapController() {
	return this.mapViewInterface.getMapController();
    }

    public String getApiKey() {
	return this.apiKey;
    }

    public View getSurfaceView() {
	return this.mapView;
    }
}
