/*
 * Runs HTTP requests that native code asks for through OkHttp and streams each outcome back to
 * native code. _send and _abort hop onto the UI thread; queued requests move from pendingTasks
 * into runningTasks as they are submitted to a thread pool, and each Future is kept by request id.
 * Each RequestTask builds and executes its call on a worker thread and posts every native callback
 * to a main-looper handler. The posted callbacks are request start, response start, progress, and
 * then either content or failure; the content and failure posts also free the slot and start the
 * next queued request. A state listener creates the native side on progress (0, 1), and on
 * completion with max 0 it cancels running requests and destroys the native side.
 */
package com.syvonix.lib.game.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.HttpClientJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class GameHttpClient extends HttpClientJNI {


    /**
     * Integer codes handed to native failure callbacks: -1 for unknown errors, 1 for socket
     * timeouts, 2 for aborts; 0 is not passed anywhere here.
     */
    private enum HttpErrorCode {
        HTTP_ERROR_CODE_UNKNOWN(-1),
        HTTP_ERROR_CODE_NONE(0),
        HTTP_ERROR_CODE_TIMEOUT(1),
        HTTP_ERROR_CODE_ABORT(2);

        private final int code;

        HttpErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final OkHttpClient client;
    private final WeakReference<GameSystemJNI> jniRef;
    /**
     * One core thread growing to ten, a queue holding a single task, and extra idle threads
     * exiting after 1000 ms; a submit is rejected only when all ten threads are busy and the queue
     * slot is taken.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 10,
            1000,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new RejectedExecutionHandler() {
                // Rejected tasks are re-executed from the main thread, delayed when too many are outstanding.
                @Override
                public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
                    // Outstanding work is the task count minus completed tasks. For example, 12
                    // taken and 3 completed gives 9, so the retry is posted at once; at 10 or more
                    // it waits 10 ms.
                    if (executor.getTaskCount() - executor.getCompletedTaskCount() < 10) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                executor.execute(r);
                                // The retried task is handed to bindFuture so a running request
                                // without a future can be cancelled through it.
                                bindFuture((FutureTask) r);
                            }
                        });
                    } else {
                        Log.w("fin_http_client_java", "httpclient task delayed");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                executor.execute(r);
                                bindFuture((FutureTask) r);
                            }
                        }, 10);
                    }
                }
            });
    /**
     * Every native callback and every change to the queues from posted work goes through this
     * main-looper handler, so they run one after another.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of requests waiting for one of the ten running slots.
     */
    private final Queue<RequestTask> pendingTasks = new LinkedList<>();
    /**
     * Both maps are keyed by the native request id; an entry leaves them on success, failure,
     * abort or cancelTask.
     */
    private final Map<Long, Future<?>> futures = new HashMap<>();
    private final Map<Long, RequestTask> runningTasks = new HashMap<>();
    /**
     * Keyed by url.host(); a later save under the same key replaces the earlier list.
     */
    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    public GameHttpClient(GameSystemJNI jni) {
        super();
        this.jniRef = new WeakReference<>(jni);
        this.client = new OkHttpClient.Builder()
                .cache(jni.getHttpCache())
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // OkHttp calls the jar from worker threads, so both the save and the load
                        // lock the map.
                        synchronized (cookieStore) {
                            cookieStore.put(url.host(), cookies);
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies;
                        synchronized (cookieStore) {
                            cookies = cookieStore.get(url.host());
                        }
                        // A host with no saved cookies yields an empty list rather than null.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .build();
        jni.addStateListener(new GameEngine.ProgressListener() {

            @Override
            public void onProgressFailure(int current, int max, Throwable e) {

            }

            @Override
            public void onComplete(int current, int max) {
                GameSystemJNI jni = jniRef.get();
                if (jni == null) {
                    return;
                }
                // Max 0 is handled as shutdown. The key set is copied because cancelTask removes
                // entries from runningTasks while the loop runs.
                if (max == 0) {
                    for (Long requestId : new HashSet<>(runningTasks.keySet())) {
                        cancelTask(requestId);
                    }
                    nativeDestroy(jni.getNativePtr());
                }
            }

            @Override
            public void onProgress(int current, int max) {
                GameSystemJNI jni = jniRef.get();
                if (jni == null) {
                    return;
                }
                // Only the (0, 1) progress step creates the native side; other steps are ignored.
                if (current == 0 && max == 1) {
                    nativeCreate(jni.getNativePtr());
                }
            }
        });
    }

    @Override
    protected void _send(final long requestId, final String method, final String _url, final long timeout, final String[] headers, final byte[] body) {
        // Queueing happens on the UI thread, so pendingTasks is only changed there by this path.
        jniRef.get().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestTask requestTask = new RequestTask(requestId, method, _url, timeout, headers, body);
                pendingTasks.offer(requestTask);
                startPendingTasks();
            }
        });

    }

    @Override
    protected void _abort(final long requestId) {
        final HttpErrorCode errorCode = HttpErrorCode.HTTP_ERROR_CODE_ABORT;
        jniRef.get().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSystemJNI jni = jniRef.get();
                // The method returns right after removing, so the iteration never continues over
                // the changed queue; a pending request is reported as aborted with code 0.
                for (RequestTask task : pendingTasks) {
                    if (task.getRequestId() == requestId) {
                        pendingTasks.remove(task);
                        nativeOnResponseFailure(jni.getNativePtr(), requestId, 0, "abort", errorCode.getCode());
                        return;
                    }
                }

                Future<?> future = futures.get(requestId);
                if (future != null) {
                    // cancel(true) interrupts a running worker. If the task never started, nothing
                    // else will report it, so the slot is freed and the abort is sent here. A
                    // started task reports its own failure from run.
                    if (future.cancel(true)) {
                        RequestTask task = runningTasks.get(requestId);
                        if (task != null && !task.isStarted()) {
                            runningTasks.remove(requestId);
                            futures.remove(requestId);
                            startPendingTasks();
                            nativeOnResponseFailure(jni.getNativePtr(), requestId, 0, "abort", errorCode.getCode());
                        }
                    } else {
                        // cancel returned false, so the future is already done or cancelled; only
                        // the running entry and its future are dropped.
                        Log.e("fin_http_client_java", "listing cancellation exception");
                        cancelTask(requestId);
                    }
                }
            }
        });

    }

    private void startPendingTasks() {
        // At most one task starts per call. Every success or failure calls this again, so with 10
        // running and 3 pending, each finished request lets exactly one pending one start.
        if (runningTasks.size() < 10 && pendingTasks.size() > 0) {
            RequestTask task = pendingTasks.poll();
            long requestId = task.getRequestId();
            runningTasks.put(requestId, task);
            futures.put(requestId, executor.submit(task));
        }
    }

    // Attaches a re-executed task to the first running request that has no future yet.
    private void bindFuture(FutureTask<?> future) {
        for (long requestId : runningTasks.keySet()) {
            if (!futures.containsKey(requestId)) {
                futures.put(requestId, future);
                break;
            }
        }
    }

    /**
     * Besides cancelling with interrupt, the future is removed from the executor queue so a queued
     * task never runs. Nothing is reported to native code here.
     */
    private void cancelTask(long requestId) {
        RequestTask task = runningTasks.remove(requestId);
        Future<?> future = futures.remove(requestId);
        if (future != null) {
            future.cancel(true);
            ((ThreadPoolExecutor) executor).remove((Runnable) future);
        }
    }

    /**
     * One native request. It runs on a pool thread and reports back only through handler posts.
     */
    private class RequestTask implements Runnable {

        private final long requestId;
        private final String method;
        private final String url;
        private final String[] headers;
        private final long timeout;
        private final byte[] body;

        /**
         * Set when run begins; _abort uses it to tell a task that was cancelled before running
         * apart from one already in flight.
         */
        private boolean started = false;

        /**
         * Replaced by any Content-Type header. The body's contentType() reads this field when
         * OkHttp asks for it, so the header parsed after the body is built still applies.
         */
        private MediaType mediaType = MediaType.get("text/plain; charset=utf-8");

        RequestTask(final long requestId, final String method, final String url, final long timeout, final String[] headers, final byte[] body) {
            this.requestId = requestId;
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.timeout = timeout;
            this.body = body;
        }

        @Override
        public void run() {
            started = true;

            // Derived from the shared client, so cache and cookie jar carry over. The whole-call
            // limit is disabled (0), and connect, read and write each use the native timeout in
            // milliseconds, where 0 means no limit.
            OkHttpClient call = client.newBuilder()
                    .callTimeout(0, TimeUnit.MILLISECONDS)
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();

            Request.Builder requestBuilder = new Request.Builder()
                    .tag(requestId);

            // A supplied body is sent with its exact length. POST without a body gets an empty one
            // because OkHttp rejects a POST with no body; other methods send none.
            RequestBody requestBody = (body != null) ? new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() throws IOException {
                    return body.length;
                }

                @Override
                public void writeTo(okio.BufferedSink sink) throws IOException {
                    sink.write(body);
                }
            } : (method.equals("POST") ? RequestBody.create((MediaType) null, "") : null);

            // Reports code 0 and UNKNOWN when the URL, the method and body together, or a header
            // are rejected; the request is never sent.
            try {
                requestBuilder.url(url);
                requestBuilder.method(method, requestBody);

                if (headers != null) {
                    // Headers arrive flattened as name, value, name, value. For example
                    // ["Content-Type", "application/json", "X-A", "1"] sets the JSON media type
                    // and adds both headers; an odd length throws and lands in the catch below.
                    for (int i = 0; i < headers.length; i += 2) {
                        if ("Content-Type".equalsIgnoreCase(headers[i])) {
                            mediaType = MediaType.get(headers[i + 1]);
                        }
                    }

                    for (int i = 0; i < headers.length; i += 2) {
                        requestBuilder.addHeader(headers[i], headers[i + 1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                String class_name = e.getLocalizedMessage();
                if (class_name == null) {
                    reportFailure(0, "unknown error", HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                } else {
                    reportFailure(0, class_name, HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                }

                return;
            }

            // If the system is gone, the task stops silently and the request is never sent.
            final GameSystemJNI system = jniRef.get();
            if (system == null) {
                return;
            }

            // Start is posted before execute, and all posts share one handler, so native code sees
            // start, response start, progress and then content or failure in that order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeOnRequestStart(system.getNativePtr(), requestId);
                }
            });

            Request _request = requestBuilder.build();

            // try-with-resources closes both the body and the response on every path out of this
            // block.
            try (okhttp3.Response response = call.newCall(_request).execute();
                 okhttp3.ResponseBody responseBody = response.body()) {
                final int code = response.code();
                final String message = response.message();
                final String responseUrl = response.request().url().toString();
                // Headers are read on the worker thread so the posted callback only carries plain
                // strings.
                final String[] responseHeaders = parseHeaders(response);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnResponseStart(system.getNativePtr(), requestId, responseUrl, code, message, responseHeaders);
                    }
                });

                // A missing body is reported as a failure that still carries the HTTP code.
                if (responseBody == null) {
                    reportFailure(code, "content is empty", HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                    return;
                }

                byte[] data = new byte[2048];
                try (InputStream stream = responseBody.byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // A length of -1 means unknown and is passed to native code unchanged as max.
                    long length = responseBody.contentLength();
                    long readTotal = 0;

                    // Progress starts at 0; for a 5000-byte body it then rises by each read of at
                    // most 2048 bytes until it reaches 5000.
                    reportProgress(readTotal, length);

                    final Thread currentThread = Thread.currentThread();
                    // The loop ends at end of stream or after a chunk read while the thread is
                    // interrupted, as cancel(true) does.
                    do {
                        int readLen = stream.read(data);
                        if (readLen == -1) {
                            break;
                        }

                        output.write(data, 0, readLen);

                        readTotal += readLen;

                        reportProgress(readTotal, length);

                    } while (!currentThread.isInterrupted());

                    output.flush();

                    // An interrupted read becomes an ABORT failure. reportFailure only notifies
                    // native code if the request is still registered, so one already removed by
                    // cancelTask or _abort gets no second report.
                    if (currentThread.isInterrupted()) {
                        reportFailure(code, "interrupted", HttpErrorCode.HTTP_ERROR_CODE_ABORT);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                futures.remove(requestId);
                                runningTasks.remove(requestId);
                                startPendingTasks();
                                // ByteArrayOutputStream keeps its bytes after close, so reading it
                                // here, after the try block has closed it, still returns the full
                                // body.
                                nativeOnResponseContent(system.getNativePtr(), requestId, output.toByteArray());
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // Errors while reading the body keep the received HTTP code instead of 0.
                    String class_name = e.getLocalizedMessage();
                    if (class_name == null) {
                        reportFailure(code, "unknown error", HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                    } else {
                        reportFailure(code, class_name, HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

                String class_name = e.getLocalizedMessage();
                // The null-message check comes first, so a timeout without a message is reported
                // as UNKNOWN rather than TIMEOUT.
                if (class_name == null) {
                    reportFailure(0, "unknown error", HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                } else if (e instanceof SocketTimeoutException) {
                    reportFailure(0, class_name, HttpErrorCode.HTTP_ERROR_CODE_TIMEOUT);
                } else {
                    reportFailure(0, class_name, HttpErrorCode.HTTP_ERROR_CODE_UNKNOWN);
                }
            }
        }

        long getRequestId() {
            return requestId;
        }

        boolean isStarted() {
            return started;
        }

        // Flattens the response headers into name/value pairs, joining repeated values with ", ".
        private String[] parseHeaders(okhttp3.Response response) {
            Map<String, List<String>> map = response.headers().toMultimap();
            Set<String> keys = map.keySet();
            // Two slots per header name. For example, Set-Cookie values "a=1" and "b=2" become the
            // pair name, "a=1, b=2".
            String[] m = new String[keys.size() * 2];
            int i = 0;
            for (String key : keys) {
                if (key == null) {
                    m[i++] = "";
                } else {
                    m[i++] = key;
                }
                List<String> value = map.get(key);
                if (value == null) {
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (String it : value) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(it);
                }

                m[i++] = sb.toString();

            }

            return m;
        }

        private void reportProgress(final long current, final long max) {
            // Progress is dropped once the system has been collected.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GameSystemJNI jni = jniRef.get();
                    if (jni != null) {
                        nativeOnResponseProgress(jni.getNativePtr(), requestId, current, max);
                    }
                }
            });
        }

        private void reportFailure(final int responseCode, final String error, final HttpErrorCode errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The slot is freed and the next request started before native code is told,
                    // even when no notification follows.
                    futures.remove(requestId);
                    RequestTask task = runningTasks.remove(requestId);
                    startPendingTasks();

                    GameSystemJNI jni = jniRef.get();
                    if (jni != null && task != null) {
                        nativeOnResponseFailure(jni.getNativePtr(), requestId, responseCode, error, errorCode.getCode());
                    }
                }
            });
        }
    }
}
