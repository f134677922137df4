/*
 * Runs download jobs one at a time on a background thread, using the jobs list both as the queue
 * and as the lock for currentJob and thread. enqueue adds a job and starts or wakes the thread.
 * run asks nextJob for a due job, adds lang, api_key and uuid query parameters, sends the HTTP
 * request, stores the status and body on the job, then reschedules or removes it. A job with
 * priority Integer.MIN_VALUE acts as a gate, and the thread exits when the queue is still empty
 * after a wait.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.conn.ConnectTimeoutException;

import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

public final class DownloadWorker implements Runnable {
    /**
     * Kept in insertion order except that priority 1 jobs go to the front; also the monitor for
     * currentJob, thread and every wait.
     */
    private final ArrayList jobs;
    private Downloader downloader;

    /**
     * Set by stop; run returns at its next check, and enqueue then rejects jobs that are not
     * forced.
     */
    private boolean stopped;
    /**
     * Job that run is working on; enqueue compares against it so that an in-flight entry is not
     * removed.
     */
    private DownloadJob currentJob;
    /**
     * Worker thread, or null once run has exited; startThread reuses it only while it is alive.
     */
    private Thread thread;
    /**
     * Read under the jobs lock but written outside it when the gate job finishes; volatile makes
     * that write visible.
     */
    private volatile boolean allJobsAllowed;

    public DownloadWorker(Downloader downloader) {
        this.downloader = downloader;
        this.jobs = new ArrayList();
        // allJobsAllowed starts true when Downloader.getConfig() is already non-null. Every ready job is then
        // eligible, not only the Integer.MIN_VALUE job.
        this.allJobsAllowed = Downloader.getConfig() != null;
    }

    /**
     * Clears stopped, then starts a worker or wakes the live one.
     */
    public void resume() {
        stopped = false;
        startThread();
    }

    /**
     * Empties the queue and wakes the worker, which returns after its wait. A job already in
     * progress still finishes its attempt.
     */
    public void stop() {
        stopped = true;

        synchronized (jobs) {
            jobs.clear();
            jobs.notifyAll();
        }
    }

    /**
     * Разрешить обработку всех заданий в очереди
     */
    public void allowAllJobs() {
        // Setting the flag under the lock and notifying makes a waiting worker re-check nextJob at
        // once instead of after its timeout.
        synchronized (jobs) {
            allJobsAllowed = true;
            jobs.notifyAll();
        }
    }

    public void run() {
        try {

            while (true) {
                if (stopped) {
                    return;
                }

                while (hasReadyJob()) {
                    // Taken under the lock, so enqueue never sees the picked job as not running.
                    synchronized (jobs) {
                        currentJob = nextJob();
                    }

                    if (currentJob != null) {
                        DownloadJob job = currentJob;
                        OutputStream output = null;
                        InputStream in = null;
                        HttpURLConnection connection = null;

                        try {
                            // A job that has used all its attempts skips the request; the finally
                            // block then removes it.
                            if (job.getAttempts() < DownloadJob.MAX_ATTEMPTS){

                                job.startAttempt();

                                // Separator rule: a URL without ? gets one, a URL with a ? before
                                // its end gets &, and a URL ending in ? gets nothing, so a becomes
                                // a?lang=… and a?x=1 becomes a?x=1&lang=…; nothing is appended
                                // when downloader is null.
                                StringBuilder urlBuilder = new StringBuilder(job.getUrl());
                                if (this.downloader != null) {
                                    if (urlBuilder.indexOf("?") > 0 && !urlBuilder.toString().endsWith("?")) {
                                        urlBuilder.append("&");
                                    } else if (urlBuilder.indexOf("?") == -1) {
                                        urlBuilder.append("?");
                                    }

                                    urlBuilder.append("lang=").append(LocaleHelper.getLocaleTag(this.downloader.getContext()));

                                    // The value of downloader.getUrl() is sent as api_key, and
                                    // only when ServerConfig.isMobileApi() is true.
                                    if (ServerConfig.isMobileApi() && this.downloader.getUrl() != null) {
                                        urlBuilder.append("&api_key=").append(this.downloader.getUrl());
                                    }

                                    if (Downloader.getUUID() != null) {
                                        urlBuilder.append("&uuid=").append(Downloader.getUUID());
                                    }
                                }

                                String message = "job id=" + job.getPriority() + " url=" + urlBuilder;
                                URL url = new URL(urlBuilder.toString());

                                connection = (HttpURLConnection) url.openConnection();
                                // Connect and read each time out after 30 seconds, which lands in
                                // the catch blocks below.
                                connection.setConnectTimeout(30000);
                                connection.setReadTimeout(30000);

                                // A body is written only for POST with non-empty postData, and the
                                // header declares the boundary edge_here, so postData has to use
                                // that boundary; otherwise the connection keeps its default GET.
                                if (job.getMethod() == DownloadJob.METHOD_POST && job.getPostData() != null && job.getPostData().length > 0) {
                                    connection.setDoOutput(true);
                                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                                    output = new BufferedOutputStream(connection.getOutputStream(), job.getPostData().length);
                                    output.write(job.getPostData());
                                    output.flush();
                                }

                                int responseCode = connection.getResponseCode();
                                job.setResponseCode(responseCode);

                                // The body is read for every status except 500. A 500 only records
                                // the code through job.setResponseCode(responseCode).
                                if (responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    in = new BufferedInputStream(connection.getInputStream(), 8000);
                                    job.setData(Utils.readAllBytes(in));
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            String message = "job id=" + job.getPriority();
                        } catch (ConnectTimeoutException e) {
                            String message = "job id=" + job.getPriority();
                        } catch (ConnectException e) {
                            String message = "job id=" + job.getPriority();
                        } catch (IOException e) {
                            String message = "job id=" + job.getPriority();
                        } finally {
                            // Streams are closed before disconnect, and close failures are ignored
                            // so they cannot skip the retry handling below.
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException io) {
                                }
                            }

                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException io) {
                                }
                            }

                            if (connection != null) {
                                connection.disconnect();
                            }

                            try {
                                // A job with getAttempts() under 4 and finish() false stays queued
                                // and is rescheduled for now + getRetryDelay(). Any other job is
                                // removed.
                                if (job.getAttempts() < DownloadJob.MAX_ATTEMPTS && !job.finish()) {
                                    // The new scheduled time makes nextJob skip the job until the
                                    // retry delay has passed; clearing currentJob lets a later
                                    // enqueue of an equal job replace it.
                                    job.setScheduledTime(System.currentTimeMillis() + job.getRetryDelay());
                                    synchronized (jobs) {
                                        currentJob = null;
                                    }

                                    try {
                                        Thread.sleep(10L);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // When the Integer.MIN_VALUE job finishes, allJobsAllowed is set
                                    // again, which lets all other jobs run.
                                    if (job.getPriority() == Integer.MIN_VALUE) {
                                        this.allJobsAllowed = true;
                                    }

                                    synchronized (jobs) {
                                        // ArrayList.remove drops the first equal entry; if stop
                                        // has already cleared the list, nothing is removed.
                                        jobs.remove(job);
                                        currentJob = null;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                }

                // The re-check and the wait happen under one lock, so a notify from enqueue cannot
                // fall between them and be missed.
                synchronized (jobs) {
                    if (!hasReadyJob() && !stopped) {
                        try {
                            // With an empty queue the worker waits up to 60 s for enqueue; with
                            // only future or gated jobs it polls every 500 ms, since a scheduled
                            // time passing sends no notify.
                            jobs.wait(jobs.isEmpty() ? 60000L : 500L);
                        } catch (Exception e) {
                        }
                    }

                    // Still empty after the wait, whether from inactivity or stop, so the thread
                    // exits and the next enqueue or resume starts a new one.
                    if (jobs.isEmpty()) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        } catch (Error e) {
            // ignored
        } finally {
            // Cleared under the lock so that startThread creates a new worker instead of notifying
            // one that has finished.
            synchronized (jobs) {
                thread = null;
            }
        }
    }

    /**
     * Returns the first due job in queue order, or null. Callers often hold the jobs lock already,
     * which Java monitors allow. A job is due when its scheduledTime is strictly before now, so
     * the 0 set by enqueue is always due.
     */
    private DownloadJob nextJob() {
        synchronized (jobs) {
            long currentTimeMillis = System.currentTimeMillis();

            if (!jobs.isEmpty()) {
                // Without allJobsAllowed and without Downloader.getConfig(), only the Integer.MIN_VALUE job may
                // run. Everything else waits behind it.
                if (allJobsAllowed || Downloader.getConfig() != null) {
                    int size = jobs.size();

                    for (int i = 0; i < size; i++) {
                        DownloadJob job = (DownloadJob) jobs.get(i);
                        // Jobs whose getScheduledTime() is still in the future are skipped. Among due jobs,
                        // queue order decides which runs first.
                        if (job.getScheduledTime() < currentTimeMillis) {
                            return job;
                        }
                    }

                    return null;
                }

                // Gate mode: only the first due job with priority Integer.MIN_VALUE can be
                // returned; every other job is skipped.
                for (Iterator iterator = jobs.iterator(); iterator.hasNext(); ) {
                    DownloadJob job = (DownloadJob) iterator.next();
                    if (job.getPriority() == Integer.MIN_VALUE && job.getScheduledTime() < currentTimeMillis) {
                        return job;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Uses the same selection as nextJob without taking the job; run selects again because the
     * queue may change in between.
     */
    private boolean hasReadyJob() {
        synchronized (jobs) {
            return nextJob() != null;
        }
    }

    public void enqueue(DownloadJob job) {
        // After stop(), only jobs whose isForced() is true are still accepted.
        if (stopped && !job.isForced()) {
            return;
        }
        synchronized (jobs) {
            // A new gate job closes the gate until that job finishes or allowAllJobs is called;
            // the gate has effect only while Downloader.getConfig() is null.
            if (job.getPriority() == Integer.MIN_VALUE) {
                allJobsAllowed = false;
            }

            // An earlier copy of the job is dropped unless isDuplicateAllowed() is true or it is the job currently
            // running, which avoids removing an in-flight entry.
            if (jobs.contains(job) && !job.isDuplicateAllowed() && !job.equals(currentJob)) {
                jobs.remove(job);
            }

            // Задание готово к запуску сразу
            job.setScheduledTime(0L);

            // Since due jobs run in queue order, putting priority 1 at the front makes it the
            // first to be picked.
            if (job.getPriority() == 1) {
                jobs.add(0, job);
            } else {
                jobs.add(job);
            }

            // Разбудим потоко и пусть что то сделает.
            startThread();
        }
    }

    private void startThread() {
        synchronized (jobs) {
            // A live worker is only notified; otherwise a new named thread is created and started.
            if (this.thread != null && this.thread.isAlive()) {
                jobs.notifyAll();
            } else {
                this.thread = new Thread(this);
                this.thread.setName("ymm-downloader-data");
                this.thread.start();
            }
        }
    }

    /**
     * Wakes the worker before returning the thread reference, which is null when no worker is
     * running.
     */
    public Thread getThread() {
        synchronized (jobs) {
            jobs.notifyAll();
        }

        return thread;
    }

}
