package unnamed;

import android.content.Context;
import android.widget.Button;

/**
 * The traffic jams button; it is drawn selected while the jams layer is shown.
 */
public class SemaphoreButton extends Button {

    public SemaphoreButton(Context context) {
        super(context);
    }

    /**
     * Takes the jams state from the listener; must run on the UI thread.
     */
    public void updateSelected(SemaphoreListener listener) {
        setSelected(listener.isJamsVisible());
    }
}
