/*
 * Callback side of a queued download. All three methods run on the Downloader's background thread,
 * in the order start, create, then finish once per attempt.
 */
package ru.yandex.yandexmapkit.net;

/**
 * The party of a download queued with Downloader.downloadProccess(handler, id). When its turn
 * comes the handler is told the download starts and is asked for its job; after each attempt it
 * gets the job with its response and returns true when the job is done.
 */
public interface DownloadHandler {

    /**
     * Called once per queued request, just before onCreateDownloadJob, and not again for retries.
     */
    void onStartDownload(int downloadId);

    /**
     * @return the job to fetch, or null to drop the download
     */
    DownloadJob onCreateDownloadJob(int downloadId);

    /**
     * @param lastAttempt true on the last attempt, after which the job is dropped whatever the
     *                    answer
     * @return true when the job is finished, false to try it again
     */
    boolean onFinishDownload(DownloadJob job, boolean lastAttempt);
}
