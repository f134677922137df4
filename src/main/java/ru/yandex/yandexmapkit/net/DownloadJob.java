package ru.yandex.yandexmapkit.net;

/**
 * One HTTP request queued on a DownloadWorker: the URL (and body, for a POST), the handler that
 * built it and takes the answer, and what the last attempt brought back. The worker makes up to
 * MAX_ATTEMPTS attempts, retrying a job whose handler did not take the answer after
 * getRetryDelay() milliseconds.
 */
public class DownloadJob {

    /** Attempts made before the job is dropped. */
    public static final int MAX_ATTEMPTS = 4;

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    /**
     * The same wait follows every attempt that is not taken, so four attempts are spread over at
     * least three seconds.
     */
    private static final long RETRY_DELAY = 1000L;

    private final int priority;
    private final String url;
    private final DownloadHandler handler;
    private final int method = METHOD_GET;
    private final byte[] postData = null;
    private int responseCode;
    private byte[] data;
    private int attempts;
    /**
     * 0 until set, so a new job may run at once.
     */
    private long scheduledTime;
    private Object userData;
    private final boolean forced = false;
    private final boolean duplicateAllowed = false;

    /**
     * A job with no URL; Downloader finishes such a job at once when it holds a request back.
     */
    public DownloadJob(int priority, DownloadHandler handler) {
        this(priority, null, handler);
    }

    public DownloadJob(int priority, String url, DownloadHandler handler) {
        this.priority = priority;
        this.url = url;
        this.handler = handler;
    }

    /**
     * The value the job was requested with. Integer.MIN_VALUE is the startup request, which runs
     * before any other; 1 puts the job at the front of the queue. Handlers also tell their kinds
     * of request apart by it.
     */
    public int getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }

    public DownloadHandler getHandler() {
        return handler;
    }

    /**
     * METHOD_GET: the jobs the library makes carry no body.
     */
    public int getMethod() {
        return method;
    }

    public byte[] getPostData() {
        return postData;
    }

    /**
     * HTTP status of the last attempt, 0 when it brought none.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Body of the last answer, null when it brought none.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Attempts finished so far.
     */
    public int getAttempts() {
        return attempts;
    }

    /**
     * Starts an attempt: clears what the previous one brought and tells the handler.
     */
    public void startAttempt() {
        // Cleared so the handler never sees the code or body of an earlier attempt when this one
        // brings none.
        responseCode = 0;
        data = null;
        if (handler != null) {
            handler.onStartDownload(priority);
        }
    }

    /**
     * Ends an attempt: counts it and hands the job to its handler, the last attempt being the
     * MAX_ATTEMPTS-th.
     *
     * @return true when the handler took the answer
     */
    public boolean finish() {
        // Counted before the handler is called, so the fourth call is the one that gets
        // lastAttempt true. A job without a handler is counted too and is never taken.
        attempts++;
        return handler != null && handler.onFinishDownload(this, attempts >= MAX_ATTEMPTS);
    }

    /**
     * Milliseconds to wait before the next attempt after one that was not taken.
     */
    public long getRetryDelay() {
        return RETRY_DELAY;
    }

    /**
     * Time (System.currentTimeMillis) from which the job may run.
     */
    public long getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    /**
     * Whatever the handler keeps with the job to read the answer.
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * A forced job would be queued even while Downloader holds requests back before startup, and
     * even after the worker was stopped; the jobs the library makes are not forced.
     */
    public boolean isForced() {
        return forced;
    }

    /**
     * False: queueing the job again drops the equal job still waiting.
     */
    public boolean isDuplicateAllowed() {
        return duplicateAllowed;
    }

    /**
     * Jobs are equal when the same handler asked for the same URL with the same priority.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadJob)) {
            return false;
        }
        DownloadJob other = (DownloadJob) o;
        // The handler is compared by identity, matching identityHashCode below; change both
        // together. userData, attempts and scheduledTime are left out, so a retried job equals a
        // fresh one for the same request.
        return priority == other.priority && handler == other.handler
                && (url == null ? other.url == null : url.equals(other.url));
    }

    @Override
    public int hashCode() {
        // Overflow in this sum wraps around harmlessly, including for the Integer.MIN_VALUE
        // priority.
        int result = priority;
        result = 31 * result + System.identityHashCode(handler);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
