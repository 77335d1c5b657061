package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import ru.yandex.core.CoreApplication;
import ru.yandex.core.CrashHandler;

/**
 * Saves the crash report off the main thread while CrashHandler shows its dialog, then closes the
 * dialog and the crash screen.
 */
public class SaveCrashTask extends AsyncTask<Void, Void, Void> {

    final Activity activity;
    final ProgressDialog dialog;

    public SaveCrashTask(Activity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    protected Void doInBackground(Void... params) {
        CrashHandler.saveBug("App name is " + CoreApplication.getAppNameFromNative());
        return null;
    }

    protected void onPostExecute(Void result) {
        dialog.dismiss();
        activity.finish();
    }
}
