package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Runs the my-location work on the UI thread. Message 1 asks a cell/Wi-Fi lookup and asks again
 * every LOOKUP_INTERVAL ms while my location is on (stopUpdates removes it); message 5 puts the
 * overlay in GPS mode while the tracker has a fix (cell mode otherwise) and follows the location;
 * a message with a "msg" text shows it to the user (the not-found text when the server gave none).
 */
public class MyLocationHandler extends Handler {

    private static final long LOOKUP_INTERVAL = 20000L;

    private final MyLocationOverlay overlay;

    public MyLocationHandler(MyLocationOverlay overlay) {
        super(Looper.getMainLooper());
        this.overlay = overlay;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.peekData() != null && msg.getData().containsKey("msg")) {
            String text = msg.getData().getString("msg");
            if (text == null || text.trim().length() == 0) {
                text = overlay.getContext().getString(R.string.ymk_findme_not_found);
            }
            Toast.makeText(overlay.getContext(), text, Toast.LENGTH_LONG).show();
            return;
        }
        switch (msg.what) {
            case 1:
                removeMessages(1);
                if (overlay.getLocationSource() != null) {
                    overlay.getDownloader().downloadCellLocation();
                    sendEmptyMessageDelayed(1, LOOKUP_INTERVAL);
                }
                break;
            case 5:
                overlay.setGpsMode(overlay.getTracker().hasFix());
                overlay.followLocation();
                break;
        }
    }
}
