package unnamed;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * <p>Принятие настроек со старта</p>
 *
 */
public class StartupDownloadHandler implements DownloadHandler {
    /**
     * Контроллер параметров старта
     */
    private StartupController controller;    

    /**
     * Конструктор
     * @param controller ссылка на контроллер параметров старта
     */
    public StartupDownloadHandler(StartupController controller) {
        this.controller = controller;
    }
    
    /**
     * {@inheritDoc}
     */
    public void onStartDownload(int downloadId) {
    }

    /**
     * {@inheritDoc}
     */
    public DownloadJob onCreateDownloadJob(int downloadId) {
        // Screen size and library version are fixed strings, not read from the device.
        StringBuilder url = new StringBuilder();
        url.append(Config.getServerUrl());
        url.append("/startup/?");
        // версия библиотеки
        url.append("ymk_version=");
        url.append("200");
        // платформа
        url.append("&app_platform=android");
        // размеры экрана
        url.append("&screen_w=");
        url.append("400");
        url.append("&screen_h=");
        url.append("800");
        // информация об устройстве
        url.append("&manufacturer=");
        url.append(Utils.urlEncode(Utils.getManufacturer()));
        url.append("&model=");
        url.append(Utils.urlEncode(Build.MODEL));
        url.append("&os_version=");
        url.append(Utils.urlEncode(Build.VERSION.RELEASE));
        url.append("&utf");
        return new DownloadJob(Integer.MIN_VALUE, url.toString(), this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean onFinishDownload(DownloadJob job, boolean canceled) {
        // A canceled job counts as finished even when the response failed. Only an uncanceled
        // failure returns false.
        boolean ok = handleResponse(job);
        if (ok == true) {
            return true;        
        }
        if (canceled) {
            return true;
        }
        return false;
    }
    
    /**
     * Обработка ответа службы старта
     * @param job объект сообщения с сервера
     * @return true, если все полученные настройки корректны
     */
    public boolean handleResponse(DownloadJob job) {
        // Returns true only after onStartupReady returns normally. A bad status, an empty body or
        // any Throwable gives false.
        if (job.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }

        if (job.getData() == null) {
            return false;
        }

        InputStream in = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(job.getData());
        // The body is gunzipped only when Utils.isGzip accepts it, and the stream is closed whatever
        // happens.
        try {
            if (job.getData() != null) {
                in = (!Utils.isGzip(job.getData())) ? bais : new GZIPInputStream(bais);
                controller.onStartupReady(in);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            if (in != null) {
			    try {
				    in.close();
			    } catch (IOException e) {
			    }
		    }
        }
        return true;
    }   
}
