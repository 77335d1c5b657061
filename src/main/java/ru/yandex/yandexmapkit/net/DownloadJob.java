/*
 * Carries a request's URL, handler, timeout and priority into the Downloader's fetch, which writes
 * the status and body back into package-private fields after each attempt.
 */
package ru.yandex.yandexmapkit.net;

/**
 * One HTTP GET of the Downloader: what to fetch, for whom, and what came back.
 */
public class DownloadJob {

    /**
     * Ten seconds, used for both connect and read unless setTimeout changes it.
     */
    public static final long DEFAULT_TIMEOUT = 10000L;

    private final int id;
    private final String url;
    private final DownloadHandler handler;
    /**
     * The downloader never reads this; it is kept for the handler.
     */
    private Object userData;
    private long timeout = DEFAULT_TIMEOUT;
    private int priority;
    /**
     * Written only by the downloader and reset to -1 and null before each attempt, so they
     * describe the latest try.
     */
    int responseCode;
    byte[] data;

    public DownloadJob(int id, String url, DownloadHandler handler) {
        this.id = id;
        this.url = url;
        this.handler = handler;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public DownloadHandler getHandler() {
        return handler;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * fetch passes this as int milliseconds to both the connect and read timeouts.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * A job of higher priority goes before jobs of lower priority waiting in the queue.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * The Downloader reads the priority only once the job exists, so it orders retries, not a
     * request's first turn.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The HTTP status of the last attempt, or -1 when no answer came.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body of the last attempt as it came, gzip included, or null when it was empty.
     */
    public byte[] getData() {
        return data;
    }
}
