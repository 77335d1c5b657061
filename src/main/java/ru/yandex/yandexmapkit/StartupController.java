/*
 * Runs the map startup handshake. resume registers a StartupDownloadHandler with the downloader
 * and, while no native handle is held, gets one and sends a request built from host, UUID, device
 * id and key/value pairs about the app, screen and device. The reply comes back through one of the
 * two onStartupReady overloads, which parse the XML with the replaceable StartupParser. On success
 * they store the result in Downloader, set its startup state, start downloads and notify the
 * registered listeners. pause releases the native handle, so a later resume builds and sends the
 * request again.
 */
package ru.yandex.yandexmapkit;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.AppInfo;
import unnamed.ByteWriter;
import unnamed.DeviceInfo;
import unnamed.StartupDownloadHandler;
import unnamed.StartupResponse;
import unnamed.XmlParser;

public class StartupController {

    public StartupController(MapController mapController){
        this.mapController = mapController;
        downloader = mapController.getDownloader();
        startupParser = new StartupParser();
    }

    /**
     * The handler is registered on every call, but the request is built and sent only while
     * nativeHandle is 0. extraInitParams must not be null, because fetchStartup reads its size.
     */
    public void resume(HashMap<String, String> extraInitParams) {
        mapController.getDownloader().downloadProccess(new StartupDownloadHandler(this),
            Downloader.STARTUP_ID);
    	if (nativeHandle == 0) {
    		nativeHandle = nativeInit(this);
    		fetchStartup(extraInitParams);
    	}
    }

    /**
     * Resetting nativeHandle to 0 after shutdown is what lets the next resume get a fresh handle
     * and send the request again.
     */
    public void pause() {
    	if (nativeHandle != 0) {
    		nativeShutdown(nativeHandle);
    		nativeHandle = 0;
    	}
    }

	private void fetchStartup(HashMap<String, String> extraInitParams) {
		// The request is written in a fixed order: host, UUID, device id, then a pair count, then
		// that many key/value strings, with the built-in pairs first and extraInitParams after
		// them.
		ByteWriter out = new ByteWriter();
		out.write(AppInfo.getHost());
		out.write(Downloader.getUUID());
		CoreApplication.getApplicationContext();
		out.write(DeviceInfo.getDeviceId());
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// Apps that are not the map kit app report their version as app_version. Otherwise the
		// version goes under ymk_version, along with the package name as app_id and the API key
		// when one is set.
		if (!AppInfo.isYmkApp()) {
			keys.add("app_version");
			values.add(AppInfo.getVersion());
		} else {
            keys.add("ymk_version");
            values.add(AppInfo.getVersion());

            if (mapController.getApiKey() != null){
                keys.add("api_key");
                values.add(mapController.getApiKey());
            }
			
			keys.add("app_id");
			values.add(mapController.getContext().getPackageName());
		}

		keys.add("app_platform");
		values.add("android");
		keys.add("screen_w");
		// The controller's width and height are sent as decimal strings, so a width of 720 becomes
		// "720".
		values.add(""+mapController.getWidth());
		keys.add("screen_h");
		values.add(""+mapController.getHeight());
		keys.add("manufacturer");
		values.add(Utils.getManufacturer());
		keys.add("model");
		values.add(Build.MODEL);
		keys.add("os_version");
		values.add(Build.VERSION.RELEASE);
		// The count must cover both lists, because the reader expects exactly that many pairs. A
		// non-ymk app has 7 built-in pairs, so with 2 extras it writes 9.
		out.write(keys.size() + extraInitParams.size());
		for (int j = 0; j < keys.size(); j++) {
			out.write(keys.get(j));
			out.write(values.get(j));
		}
		for (Map.Entry<String, String> entry : extraInitParams.entrySet()) {
            out.write(entry.getKey());
            out.write(entry.getValue());
        }
		fetchStartup(nativeHandle, out.buffer);
	}

	/**
	 * The payload is length-prefixed: a 4-byte int gives the XML size, then that many bytes are
	 * copied out. If parsing fails, the reply is dropped without touching Downloader or the
	 * listeners.
	 */
	public void onStartupReady(ByteBuffer buffer) {
		ByteWriter in = new ByteWriter(buffer);
		byte[] xml = new byte[in.buffer.getInt()];
		in.buffer.get(xml);
		StartupResponse response;
		try {
			response = startupParser.parseStartup(xml);
		} catch (IOException ex) {
			return;
		}

		// Only a response without its error flag is stored. The startup state becomes 1 when
		// Downloader has no UUID and 2 otherwise, and it is set before startDownloads runs.
		if (!response.error) {
			Downloader.storeStartup(response);
			downloader.setStartupState(Downloader.getUUID() == null ? 1 : 2);
			downloader.startDownloads();
			// Listeners are iterated over a copy, so one can add or remove listeners inside
			// onStartup without a ConcurrentModificationException.
			for (StartupListener l : new ArrayList<StartupListener>(listeners)) {
                l.onStartup(response);
            }
		}
	}

    /**
     * Handles a reply the same way as the ByteBuffer overload, but the XML is the whole stream as
     * read by Utils.readAll. A read failure is also dropped without notice.
     */
    public void onStartupReady(InputStream is) {
        try {
            byte[] xml = Utils.readAll(is);
            StartupResponse response;
            try {
                response = startupParser.parseStartup(xml);
            } catch (IOException ex) {
                return;
            }
            
            if (!response.error) {
                Downloader.storeStartup(response);
                downloader.setStartupState(Downloader.getUUID() == null ? 1 : 2);
                downloader.startDownloads();
                for (StartupListener l : new ArrayList<StartupListener>(listeners)) {
                    l.onStartup(response);
                }
            }
        } catch (IOException ex) {
            return;
        }
    }


	private static long nativeInit(Object obj) {
		return 0;
	}

	private static void nativeShutdown(long handle) {
	}

	private static void fetchStartup(long handle, ByteBuffer buffer) {
	}

    public void setStartupParser(StartupParser parser) {
        startupParser = parser;
    }

    public void addStartupListener(StartupListener listener) {
        listeners.add(listener);
    }
    public void removeStartupListener(StartupListener listener) {
        listeners.remove(listener);
    }

	private long nativeHandle = 0;
	private Downloader downloader;
	private MapController mapController;
    /**
     * This is a plain ArrayList, so duplicates are allowed: a listener added twice is notified
     * twice, and remove takes out only one entry.
     */
    private List<StartupListener> listeners = new ArrayList<StartupListener>();
    private StartupParser startupParser;

    public interface StartupListener {
        public void onStartup(StartupResponse response);
    }

    /**
     * The default parser decodes the bytes as UTF-8 and fills a new StartupResponse through
     * XmlParser. Replacing it with setStartupParser affects both onStartupReady overloads.
     */
    public static class StartupParser {
        public StartupResponse parseStartup(byte[] data) throws UnsupportedEncodingException {
            StartupResponse response = new StartupResponse();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            InputStreamReader reader = new InputStreamReader(bais, "UTF-8");
            XmlParser.parse(response, reader);
            return response;
        }
    }
}
