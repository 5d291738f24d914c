/*
 * Downloads URLs to files under storageRoot, with callbacks posted to the main looper.
 * startDownload queues a task, and startNextDownload moves queued tasks into activeTasks and
 * runningFutures while fewer than 10 are active. Each finished task removes its own entries and
 * starts the next one. A task's run and the cancel paths both call claim, so only one of them
 * handles a given task. The shared OkHttpClient keeps cookies in memory per host and uses the
 * given HTTP cache, and each task derives its own client with its own timeouts.
 */
package com.syvonix.lib.game.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.Cache;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.syvonix.lib.game.util.UrlHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadClient {

    public DownloadClient(String storageRoot, int maxFileSize, Cache cache) {
        this.maxFileSize = maxFileSize;
        this.storageRoot = storageRoot;
        // Lists handed to the client are stored under url.host(). A lookup for an unknown key returns
        // a new empty list.
        this.httpClient = new OkHttpClient.Builder().cache(cache)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                        // Merging happens under the lock on the per-host map. An old cookie
                        // survives only if no new cookie has the same name, domain and path. For
                        // example, old [a, b] and new [a'] becomes [b, a'].
                        synchronized (listeners) {
                            List<Cookie> merged = new ArrayList<>();
                            List<Cookie> old = listeners.get(url.host());
                            if (old != null) {
                                for (Cookie oldCookie : old) {
                                    boolean replaced = false;
                                    for (Cookie newCookie : list) {
                                        if (newCookie.name().equals(oldCookie.name())
                                                && newCookie.domain().equals(oldCookie.domain())
                                                && newCookie.path().equals(oldCookie.path())) {
                                            replaced = true;
                                        }
                                    }
                                    if (!replaced) {
                                        merged.add(oldCookie);
                                    }
                                }
                            }
                            merged.addAll(list);
                            listeners.put(url.host(), merged);
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> list;
                        synchronized (listeners) {
                            list = listeners.get(url.host());
                        }
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        return list;
                    }
        }).build();
    }

    /**
     * Starts at most one task per call. Every finish or failure calls it again, which keeps up to
     * 10 downloads running. The task is put into activeTasks before it is submitted, so its entry
     * exists by the time run or attachFuture looks for it.
     */
    private void startNextDownload() {
        if (activeTasks.size() < 10 && pendingTasks.size() > 0) {
            DownloadTask task = pendingTasks.poll();
            String identifier = task.getIdentifier();
            activeTasks.put(identifier, task);
            Future<?> future = executor.submit(task);
            runningFutures.put(identifier, future);
        }
    }

    public void startDownload(final String identifier, final String url, final String[] headerFields, final long timeout, final DownloadListener callback) {
        Log.v("fin_download_java", "Enter void DownloadClient.downloadStart()");
        Bundle updateObject = new Bundle();
        updateObject.putString("identifier", identifier);
        updateObject.putString("url", url);
        updateObject.putStringArray("header", headerFields);
        updateObject.putLong("timeout", timeout);
        DownloadTask task = new DownloadTask(updateObject, callback);
        // The task is queued first and then started only if fewer than 10 downloads are active;
        // otherwise it waits in pendingTasks.
        pendingTasks.offer(task);
        startNextDownload();
        Log.v("fin_download_java", "Leave void DownloadClient.downloadStart()");
    }

    public void cancelDownload(final String identifier) {
        // A task that is still queued is removed and reported as "abort" with code 0. The method
        // returns straight after the removal, so the iteration never continues over the changed
        // queue.
        for (DownloadTask task : pendingTasks) {
            if (task.getIdentifier().equals(identifier)) {
                pendingTasks.remove(task);
                task.callback.onError(0, "abort");
                return;
            }
        }

        Future<?> future = runningFutures.get(identifier);
        if (future == null) {
            return;
        }

        // cancel(true) interrupts a running task. It returns false once the future has already
        // completed, and then nothing else happens here.
        boolean canceled = future.cancel(true);
        if (!canceled) {
            Log.e("fin_download_java", "listing cancellation exception");
            return;
        }

        DownloadTask task = activeTasks.get(identifier);
        // If claim succeeds, run never started, so this method cleans up and reports "abort". If
        // run had already claimed the task, the interrupted run reports its own failure through
        // reportFailure.
        if (task != null && task.claim()) {
            activeTasks.remove(identifier);
            runningFutures.remove(identifier);
            startNextDownload();
            task.callback.onError(0, "abort");
        }
    }

    public void cancelAll() {
        // The pending queue is copied before it is cleared, so every queued listener gets
        // "cancelled" even though the queue is now empty.
        List<DownloadTask> cancelledTasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (DownloadTask task : cancelledTasks) {
            task.callback.onError(0, "cancelled");
        }

        // The entry set is copied so the maps can change while the loop runs. Only tasks that are
        // cancelled before run claims them are reported here; tasks that had already started
        // report "interrupted" from their own run.
        for (Map.Entry<String, Future<?>> entry : new ArrayList<>(runningFutures.entrySet())) {
            boolean canceled = entry.getValue().cancel(true);
            if (canceled) {
                String identifier = entry.getKey();
                DownloadTask task = activeTasks.get(identifier);
                if (task != null && task.claim()) {
                    task.callback.onError(0, "cancelled");
                }
            }
        }
        runningFutures.clear();
        activeTasks.clear();
    }

    public interface DownloadListener {
        void onProgress(long receivedBytes, long totalBytes);

        void onError(int statusCode, String msg);

        void onComplete(String path, int statusCode, String[] headers);

        void onHeaders(String[] headers);
    }

    /**
     * The pool keeps one core thread and grows to 10, with a queue of capacity 1 and idle threads
     * living 1000 ms. Work that overflows goes to the handler, which tries again on the main
     * looper. It retries at once while fewer than 10 tasks are unfinished, and otherwise after 10
     * ms.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            1,
            10,
            1000,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(1),
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
                    if (executor.getTaskCount() - executor.getCompletedTaskCount() < 10) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                executor.execute(r);
                                // The cast holds because submit wraps each runnable in a
                                // FutureTask. After re-execution, attachFuture gives this future
                                // to an active task that has none.
                                attachFuture((FutureTask<?>) r);
                            }
                        });
                    } else {
                        Log.w("fin_download_java", "download task delayed");
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                executor.execute(r);
                                attachFuture((FutureTask<?>) r);
                            }
                        }, 10);
                    }
                }
            });
    /**
     * Every callback and every bookkeeping update made by a task is posted here, so listeners run
     * on the main thread. The rejection handler reads this field only when it runs, after
     * construction has initialized it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Queue<DownloadTask> pendingTasks = new LinkedList<>();
    private final Map<String, Future<?>> runningFutures = new HashMap<>();
    private final Map<String, DownloadTask> activeTasks = new HashMap<>();
    /**
     * Cookie store keyed by URL host, used by the cookie jar above and guarded by synchronizing on
     * this map.
     */
    private final HashMap<String, List<Cookie>> listeners = new HashMap<>();
    private final OkHttpClient httpClient;
    private final String storageRoot;
    /**
     * Limit in bytes. Both the declared content length and the running byte count must stay
     * strictly below it.
     */
    private final long maxFileSize;

    private class DownloadTask implements Runnable {
        private final String identifier;
        private final String url;
        private final String[] headers;
        private final long timeoutMs;
        final DownloadListener callback;
        /**
         * Set by claim, which is synchronized, so run and the cancel paths see a consistent value.
         */
        private boolean started = false;

        DownloadTask(Bundle meta, DownloadListener callback) {
               identifier = meta.getString("identifier");
               url = meta.getString("url");
               headers = meta.getStringArray("header");
               timeoutMs = meta.getLong("timeout");
               this.callback = callback;
        }

        @Override
        public void run() {
            // A task cancelled before it starts has already been claimed and does nothing here.
            if (!claim()) {
                return;
            }
            // callTimeout 0 removes the limit on the whole call. Connect, read and write each get
            // timeoutMs, so a slow download continues as long as each read makes progress within
            // the timeout.
            OkHttpClient client = httpClient.newBuilder()
                    .callTimeout(0, TimeUnit.MILLISECONDS)
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            Request request;
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(this.url);
                requestBuilder.tag(identifier);
                for (int i = 0; i < headers.length; i += 2) {
                    requestBuilder.addHeader(headers[i], headers[i + 1]);
                }
                Log.d("fin_download_task_java", "url: " + this.url + "\ntimeout: " + timeoutMs + "\nstorageRoot: " + storageRoot);

                request = requestBuilder.build();
            } catch (RuntimeException e) {
                reportFailure(0, e.toString());
                return;
            }

            int statusCode;
            String[] responseHeaders;
            Thread currentThread = Thread.currentThread();
            try (okhttp3.Response response = client.newCall(request).execute();
                 okhttp3.ResponseBody body = response.body()) {
                responseHeaders = extractHeaders(response);
                // Response headers are sent before the status is checked, so the listener gets
                // them even for a 404.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onHeaders(responseHeaders);
                    }
                });
                statusCode = response.code();
                // Only 404 is treated as an error. Any other status, such as 500, goes on to
                // download its body.
                if (statusCode == 404) {
                    reportFailure(statusCode, "Not Found");
                    return;
                }
                if (body != null) {

                    byte[] buffer = new byte[2048];
                    int len;
                    long totalBytesRead = 0;
                    // The file name depends on the task's identifier and URL, so two tasks for the
                    // same URL write separate files.
                    String tmpFileName = UrlHasher.hash(identifier + " " + url) + ".tmp";
                    File saveFile = new File(storageRoot, tmpFileName);
                    try (InputStream is = body.byteStream();
                         FileOutputStream fos = new FileOutputStream(saveFile)) {
                        // contentLength is -1 when the length is unknown, which passes this check,
                        // so the limit is then enforced while reading.
                        long totalBytes = body.contentLength();

                        if (totalBytes < maxFileSize) {
                            reportProgress(0L, totalBytes);  // 首次下载，让这个回调必定调用一次，表示进入下载流程
                            boolean exceeded = false;
                            while ((len = is.read(buffer)) != -1) {
                                // The chunk that would reach the limit is not written. With
                                // maxFileSize 1000 and 900 bytes read, a 100-byte chunk gives 1000
                                // >= 1000, so the download stops as exceeded.
                                if (totalBytesRead + len >= maxFileSize) {
                                    exceeded = true;
                                    break;
                                }
                                fos.write(buffer, 0, len);
                                totalBytesRead += len;

                                reportProgress(totalBytesRead, totalBytes);

                                // The interrupt from cancel(true) is checked after each chunk,
                                // which stops the loop within one buffer.
                                if (currentThread.isInterrupted()) {
                                    break;
                                }
                            }

                            fos.flush();
                            if (exceeded) {
                                reportFailure(statusCode, "exceed max file size");
                            } else if (currentThread.isInterrupted()) {
                                reportFailure(statusCode, "interrupted");
                            } else {
                                // Bookkeeping is removed and the next download is started before
                                // onComplete, so the listener sees the slot already freed.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                            runningFutures.remove(identifier);
                                            activeTasks.remove(identifier);
                                            startNextDownload();
                                            callback.onComplete(saveFile.getAbsolutePath(), statusCode, responseHeaders);
                                    }
                                });
                            }
                        } else {
                            reportFailure(statusCode, "exceed max file size");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportFailure(statusCode, e.toString());
                    }
                } else {
                    reportFailure(statusCode, "content is empty");
                }
            } catch (IOException e) {
                if (currentThread.isInterrupted()) {
                    reportFailure(0, "interrupted");
                } else if ("timeout".equalsIgnoreCase(e.getMessage())) {
                    // A timeout is told apart only by the exception message "timeout" and is
                    // reported with code -1001.
                    reportFailure(-1001, e.getMessage());
                } else {
                    e.printStackTrace();
                    reportFailure(0, e.getMessage());
                }
            }
        }

        String getIdentifier() {
            return identifier;
        }

        /**
         * Returns a flat name and value array. Multiple values for one name are joined with ", ",
         * so a header Vary with values Accept and Origin becomes the value "Accept, Origin".
         */
        private String[] extractHeaders(okhttp3.Response response) {
            Map<String, List<String>> mHeadersRetMap = response.headers().toMultimap();
            Set<String> keySet = mHeadersRetMap.keySet();
            String[] result = new String[keySet.size() * 2];
            int i = 0;
            for (String key : keySet) {
                if(key == null) {
                    result[i++] = "";
                } else {
                    result[i++] = key;
                }
                List<String> values = mHeadersRetMap.get(key);
                if (values == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                boolean hasValue = false;
                for(String value : values) {
                    if(hasValue) {
                        sb.append(", ");
                    }
                    sb.append(value);
                    hasValue = true;
                }
                result[i++] = sb.toString();
            }
            return result;
        }

        private void reportProgress(final long received, final long total) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(received, total);
                }
            });
        }

        /**
         * The order matters: the entries are removed and the next task is started before onError,
         * so the listener sees the download as finished and a queued task can take its slot.
         */
        private void reportFailure(final int statusCode, final String errorString) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runningFutures.remove(identifier);
                    activeTasks.remove(identifier);
                    startNextDownload();
                    callback.onError(statusCode, errorString);
                }
            });
        }

        boolean isStarted() {
            return started;
        }

        /**
         * Returns true only for the first caller, so only one of run and the cancel paths takes
         * ownership of the task.
         */
        private synchronized boolean claim() {
            boolean wasStarted = started;
            started = true;
            return !wasStarted;
        }
    }

    /**
     * Gives the future to the first active identifier that has no entry in runningFutures, which
     * makes it reachable by cancelDownload and cancelAll.
     */
    private void attachFuture(FutureTask<?> futureTask) {
        for (String key : activeTasks.keySet()) {
            if (!runningFutures.containsKey(key)) {
                runningFutures.put(key, futureTask);
                break;
            }
        }
    }
}
