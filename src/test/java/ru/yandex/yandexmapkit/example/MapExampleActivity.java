/*
 * Shows a map from an XML layout in an Activity and turns on the map's built-in screen buttons.
 */
package ru.yandex.yandexmapkit.example;

import android.app.Activity;
import android.os.Bundle;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.R;

/**
 * Map example: an app's Activity with a MapView from its XML layout (static mode, with an API
 * key), showing the built-in screen buttons.
 */
public class MapExampleActivity extends Activity {

    /**
     * Public so the run can reach the view after the activity has started.
     */
    public MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ymk_example_map);
        mapView = (MapView) findViewById(R.id.ymk_example_map);
        mapView.showBuiltInScreenButtons(true);
    }
}
