package ru.yandex.yandexmapkit.net;

/**
 * The side of a download that Downloader serves: it builds the job for a request and takes the
 * answer. Downloader.downloadProccess(handler, priority) asks it for the job; the download thread
 * tells it when each attempt starts and ends.
 */
public interface DownloadHandler {

    /**
     * Builds the job for the request of the given priority (the value passed to
     * downloadProccess), or returns null to request nothing.
     */
    DownloadJob onCreateDownloadJob(int priority);

    /**
     * Called on the download thread before each attempt of a job of this priority.
     */
    void onStartDownload(int priority);

    /**
     * Called after each attempt with the job holding the response code and body. lastAttempt is
     * true when no further attempt will be made.
     *
     * @return true when the answer was taken; false has the job tried again while attempts remain
     */
    boolean onFinishDownload(DownloadJob job, boolean lastAttempt);
}
