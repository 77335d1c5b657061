/*
 * Runs the downloader against a fresh map server for each test. The tests cover a reverse geocode,
 * the retry and start gate of the download queue, and the startup answer. The startup test feeds
 * refused, DOCTYPE and gzipped answers to the controller. It also checks what is stored, such as
 * the UUID and the server address, and when listeners are told.
 */
package ru.yandex.yandexmapkit.net;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import server.StubMapServer;
import unnamed.Config;
import unnamed.StartupResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Geocoding, startup and the download queue, against the stub map server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * A new server for each test, stopped in tearDown.
     */
    private StubMapServer stub;

    @Before
    public void setUp() throws Exception {
        stub = new StubMapServer().start();
        // The downloader reads the server address from this property.
        System.setProperty(Config.SERVER_URL_KEY, stub.url());
        // Clears any startup stored by an earlier test; the startup test expects no UUID at first.
        Downloader.storeStartup(null);
    }

    @After
    public void tearDown() {
        stub.stop();
        // The startup test clears it too; clearing it twice does no harm.
        System.clearProperty(Config.SERVER_URL_KEY);
    }

    @Test
    public void reverseGeocodeGivesThePointItsNearestPlace() throws Exception {
        Downloader downloader = new Downloader();
        // Queued work runs only after startDownloads, as the retry test shows.
        downloader.startDownloads();
        // Holds the single callback. If none comes within 10 s, poll returns null and the next
        // line throws.
        final BlockingQueue<GeoCode> results = new ArrayBlockingQueue<GeoCode>(1);
        downloader.getGeoCode(new GeoCodeListener() {
            public boolean onFinishGeoCode(GeoCode code) {
                results.add(code);
                return true;
            }
        }, new GeoPoint(59.9380, 30.3170));
        GeoCode code = results.poll(10, TimeUnit.SECONDS);
        assertEquals("Saint Petersburg, Palace Square", code.getDisplayName());
        // The answer is the stored place nearest the query, not the queried point, so its
        // coordinates differ from 59.9380, 30.3170.
        assertEquals(59.939095, code.getGeoPoint().getLat(), 1e-6);
        assertEquals(30.315868, code.getGeoPoint().getLon(), 1e-6);
        assertEquals(GeoCode.OBJECT_KIND_STREET, code.getKind());
    }

    @Test
    public void failingJobWaitsForStartupThenIsRetriedUntilItsLastAttempt() throws Exception {
        final List<String> attempts = new ArrayList<String>();
        final BlockingQueue<Boolean> done = new ArrayBlockingQueue<Boolean>(1);
        Downloader downloader = new Downloader();
        // Job id 7 asks for a path the server answers with 404. Returning false from
        // onFinishDownload leaves the job to be retried.
        downloader.downloadProccess(new DownloadHandler() {
            public void onStartDownload(int id) {
            }

            public DownloadJob onCreateDownloadJob(int id) {
                return new DownloadJob(id, Downloader.getServer(15) + "/missing", this);
            }

            public boolean onFinishDownload(DownloadJob job, boolean lastAttempt) {
                // Callbacks run on the downloader's threads while the test thread reads the list,
                // so both sides lock it.
                synchronized (attempts) {
                    attempts.add(job.getResponseCode() + ":" + lastAttempt);
                }
                if (lastAttempt) {
                    done.add(true);
                }
                return false;
            }
        }, 7);
        // Gives a started queue time to run the job. The list must still be empty, since
        // startDownloads has not been called.
        Thread.sleep(500);
        synchronized (attempts) {
            assertTrue("ran before startDownloads: " + attempts, attempts.isEmpty());
        }
        downloader.startDownloads();
        assertNotNull(done.poll(10, TimeUnit.SECONDS));
        // Waits two retry delays after the last attempt, so that a fourth attempt would have shown
        // up.
        Thread.sleep(Downloader.RETRY_DELAY * 2);
        synchronized (attempts) {
            // Three 404 attempts, only the third marked last.
            assertEquals("[404:false, 404:false, 404:true]", attempts.toString());
        }
    }

    @Test
    public void startupIsFetchedStoredAndAnnounced() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity, "test-key");
        final BlockingQueue<StartupResponse> responses = new ArrayBlockingQueue<StartupResponse>(4);
        StartupController controller = mapView.getMapController().getStartupController();
        controller.addStartupListener(new StartupController.StartupListener() {
            public void onStartup(StartupResponse response) {
                responses.add(response);
            }
        });
        byte[] refused = "<startup><error>no</error><uuid>u1</uuid></startup>".getBytes("UTF-8");
        // Uses a 4-byte big-endian length, ByteBuffer's default, before the XML. flip sets the
        // buffer for reading from its start.
        controller.onStartupReady((ByteBuffer) ByteBuffer.allocate(4 + refused.length).putInt(refused.length).put(refused).flip());
        // An answer with an error element is not announced and stores no UUID.
        assertTrue(responses.isEmpty());
        assertNull(Downloader.getUUID());
        // Resuming with no parameters fetches the startup from the server, which then announces
        // it.
        controller.resume(new HashMap<String, String>());
        StartupResponse response = responses.poll(10, TimeUnit.SECONDS);
        assertNotNull(response);
        assertEquals(32, Downloader.getUUID().length());
        // With the property gone, getServer(14) still gives the server's address, so it no longer
        // comes from the property.
        System.clearProperty(Config.SERVER_URL_KEY);
        assertEquals(stub.url(), Downloader.getServer(14));

        // A DOCTYPE before the root is accepted, and the UUID is replaced.
        byte[] doctype = "<!DOCTYPE startup><startup><uuid>u2</uuid></startup>".getBytes("UTF-8");
        controller.onStartupReady((ByteBuffer) ByteBuffer.allocate(4 + doctype.length).putInt(doctype.length).put(doctype).flip());
        assertEquals("u2", Downloader.getUUID());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("<startup><uuid>u3</uuid></startup>".getBytes("UTF-8"));
        gzip.close();
        // a gzipped answer, as the startup handler hands it on
        controller.onStartupReady(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray())));
        assertEquals("u3", Downloader.getUUID());
    }
}
