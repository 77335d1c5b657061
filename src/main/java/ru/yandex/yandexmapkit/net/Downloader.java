/*
 * Serialises network fetches. Callers queue a handler and an id, and a single daemon thread picks
 * the highest-priority ready request, asks its handler for a DownloadJob, fetches it over
 * HttpURLConnection and lets the handler judge the result. Until startDownloads is called, only
 * the startup request may run. A rejected result is requeued with a short delay until the third
 * attempt. The startup answer is stored statically, shared by every instance, and supplies the
 * UUID and the server hosts.
 */
package ru.yandex.yandexmapkit.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import unnamed.Config;
import unnamed.GeoCodeDownloadHandler;
import unnamed.StartupResponse;

/**
 * Runs queued downloads one at a time on a background thread. The startup download (id
 * STARTUP_ID) runs first; the others wait until startDownloads(). A failed job is tried again,
 * up to MAX_ATTEMPTS times, until its handler accepts it.
 */
public class Downloader implements Runnable {

    /**
     * MIN_VALUE keeps the startup id apart from ordinary ids; Request.priority maps it to
     * MAX_VALUE.
     */
    public static final int STARTUP_ID = Integer.MIN_VALUE;
    public static final int MAX_ATTEMPTS = 3;
    public static final long RETRY_DELAY = 300L;

    /**
     * Static and read under the class lock, so every Downloader sees the same startup answer.
     */
    private static StartupResponse startup;

    /**
     * Guarded by its own monitor, which also carries the wake-ups between callers and the worker.
     */
    private final List<Request> queue = new ArrayList<Request>();
    private boolean downloadsStarted;
    private int startupState;
    /**
     * Created on the first queued download and kept afterwards.
     */
    private Thread thread;

    private static final class Request {
        final DownloadHandler handler;
        final int id;
        DownloadJob job;
        int attempts;
        /**
         * Earliest time in ms for a retry; 0 for a fresh request, which is ready at once.
         */
        long notBefore;

        Request(DownloadHandler handler, int id) {
            this.handler = handler;
            this.id = id;
        }

        int priority() {
            // Before its job exists, a request ranks 0; startup outranks everything.
            return id == STARTUP_ID ? Integer.MAX_VALUE : (job != null ? job.getPriority() : 0);
        }
    }

    public Downloader() {
    }

    /**
     * Queues a download: when its turn comes the handler is asked for the job of this id.
     */
    public void downloadProccess(DownloadHandler handler, int id) {
        synchronized (queue) {
            queue.add(new Request(handler, id));
            if (thread == null) {
                thread = new Thread(this, "Downloader");
                // A daemon thread, so a waiting worker does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
            }
            // Wakes the worker if it is waiting for work or for a delayed retry.
            queue.notifyAll();
        }
    }

    /**
     * Reverse geocodes point; the listener gets the result, or null when it failed.
     */
    public void getGeoCode(GeoCodeListener listener, GeoPoint point) {
        // Geocoding always uses id 1, so its handler receives that id.
        downloadProccess(new GeoCodeDownloadHandler(listener, point), 1);
    }

    /**
     * Lets the downloads other than startup run.
     */
    public void startDownloads() {
        synchronized (queue) {
            downloadsStarted = true;
            // Lets a waiting worker pick up the requests it has skipped so far.
            queue.notifyAll();
        }
    }

    /**
     * 1 while startup gave no UUID, 2 once it did.
     */
    public void setStartupState(int state) {
        startupState = state;
    }

    public static synchronized void storeStartup(StartupResponse response) {
        startup = response;
    }

    public static synchronized String getUUID() {
        return startup != null ? startup.uuid : null;
    }

    /**
     * The host startup gave for this server id, else the configured server.
     */
    public static synchronized String getServer(int id) {
        // No startup answer yet, or no host for this id, falls back to the configured server.
        String host = startup != null ? startup.hosts.get(id) : null;
        return host != null ? host : Config.getServerUrl();
    }

    public void run() {
        Request request;
        // Loops until next returns null, which happens only on an interrupt.
        while ((request = next()) != null) {
            try {
                // The job is made on the first turn only; retries reuse it and skip
                // onStartDownload.
                if (request.job == null) {
                    request.handler.onStartDownload(request.id);
                    request.job = request.handler.onCreateDownloadJob(request.id);
                    if (request.job == null) {
                        // A null job drops the request without fetching.
                        continue;
                    }
                }
                request.attempts++;
                fetch(request.job);
                boolean lastAttempt = request.attempts >= MAX_ATTEMPTS;
                // The job's own handler judges the result when it has one; otherwise the handler
                // that queued the request does.
                DownloadHandler handler = request.job.getHandler() != null ? request.job.getHandler() : request.handler;
                // A rejected result is requeued 300 ms later unless this was the third attempt.
                // The worker adds it itself, so no wake-up is needed before it waits again.
                if (!handler.onFinishDownload(request.job, lastAttempt) && !lastAttempt) {
                    request.notBefore = System.currentTimeMillis() + RETRY_DELAY;
                    synchronized (queue) {
                        queue.add(request);
                    }
                }
            } catch (Throwable e) {
                // a failing handler drops its download only
            }
        }
    }

    /**
     * Waits for the runnable request of highest priority, the earliest queued among equals;
     * null when interrupted.
     */
    private Request next() {
        synchronized (queue) {
            while (true) {
                long now = System.currentTimeMillis();
                long wait = 0;
                Request best = null;
                for (Request r : queue) {
                    // Until startDownloads, only the startup request is eligible.
                    if (r.id != STARTUP_ID && !downloadsStarted) {
                        continue;
                    }
                    if (r.notBefore > now) {
                        // wait becomes the shortest remaining delay; for example, retries due in
                        // 120 and 300 ms give a 120 ms wait.
                        wait = wait == 0 ? r.notBefore - now : Math.min(wait, r.notBefore - now);
                    } else if (best == null || r.priority() > best.priority()) {
                        best = r;
                    }
                }
                if (best != null) {
                    queue.remove(best);
                    return best;
                }
                try {
                    // A wait of 0 waits until notified; that happens when nothing is delayed.
                    queue.wait(wait);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    private static void fetch(DownloadJob job) {
        // Reset first so a failed attempt does not leave the previous attempt's answer.
        job.responseCode = -1;
        job.data = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(job.getUrl()).openConnection();
            connection.setConnectTimeout((int) job.getTimeout());
            connection.setReadTimeout((int) job.getTimeout());
            int code = connection.getResponseCode();
            // Statuses from 400 up are read from the error stream, which may be null; a null
            // stream counts as an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in != null ? Utils.readAll(in) : new byte[0];
            // The code is stored only after the body was read, so an error while reading leaves -1
            // and a null body.
            job.responseCode = code;
            job.data = body.length > 0 ? body : null;
        } catch (IOException e) {
            // no answer: response code -1
        } finally {
            if (connection != null) {
                // disconnect runs on success and failure alike.
                connection.disconnect();
            }
        }
    }
}
