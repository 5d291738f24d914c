/*
 * Runs downloads requested by native code and reports their headers, progress, failure or success
 * back to it. Each request gets its own NativeDownloadListener, built on the calling thread, while
 * the DownloadClient call is posted to the UI thread. Every callback takes the lock on this object
 * and drops itself once _cancelAllRequest has zeroed the pointer.
 */
package com.syvonix.lib.game.jni;

import android.util.Log;

import com.syvonix.lib.game.device.DownloadClient;

/**
 * Java side of a native download client. DownloadClient is created and driven only on the UI
 * thread. Results return through NativeDownloadListener while nativePtr is nonzero.
 */
@InvokeByNative
public final class DownloadClientJNI {

    static {
        NativeInit();
    }
    private final GameSystemJNI system;
    /**
     * Guarded by the lock on this. Zero means native code takes no more callbacks, and nothing
     * sets it back.
     */
    private long nativePtr;
    /**
     * Assigned and used only inside runOnUiThread tasks. When the constructor runs off the UI
     * thread, later tasks queue behind the one that assigns it.
     */
    private DownloadClient downloader;

    private static native void NativeInit();

    private static native void nativeOnDownloadSuccess(long nativePtr, String label, String tempFile, String targetFile, int statusCode, String[] headers);

    private static native void nativeOnDownloadFailure(long nativePtr, String label, int errorCode, String errorMessage);

    private static native void nativeOnDownloadProgress(long nativePtr, String label, long written, long total);

    private static native void nativeOnDownloadHeaders(long nativePtr, String label, String[] headers);

    @InvokeByNative
    DownloadClientJNI(final GameSystemJNI system, long nativePtr, final String storageRoot, final int maxFileSize) {

        this.nativePtr = nativePtr;
        this.system = system;
        // maxFileSize and the system's HTTP cache are fixed for this client at construction.
        system.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    downloader = new DownloadClient(
                        storageRoot,
                        maxFileSize,
                        system.getHttpCache()
                    );
                }
            });
    }

    @InvokeByNative
    private void _download(final String label, final String url, final String[] aHeaders, final long timeout, final String target) {

        Log.v("fin_download_jni", "Enter void DownloadClientJNI._download()");
        // The listener is created before posting so it captures this request's label and target
        // path.
        final NativeDownloadListener listener = new NativeDownloadListener(this,url, label, target);
        this.system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloader.startDownload(label,url,aHeaders, timeout, listener);
            }
        });
        Log.v("fin_download_jni", "Leave void DownloadClientJNI._download()");

    }

    @InvokeByNative
    private void _abort(final String label) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancellation is by label, the same key _download passed to startDownload.
                downloader.cancelDownload(label);
            }
        });
    }

    @InvokeByNative
    private void _cancelAllRequest() {
         // Zeroed before cancelAll is posted, so any callback arriving during or after the
         // cancellation is dropped by the listener's check.
         synchronized (this) {
             nativePtr = 0;
        }

        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloader.cancelAll();
            }
        });
    }

    private static class NativeDownloadListener implements DownloadClient.DownloadListener {

        private final String label;
        private final String requestId;
        private final String savePath;

        private final DownloadClientJNI client;

        /**
         * Called as (client, url, label, target), so the label field holds the URL, which is used
         * only in log lines. requestId holds the caller's label, which every native callback
         * receives.
         */
        NativeDownloadListener(DownloadClientJNI client,String label, String requestId, String targetPath) {
            this.label = label;
            this.requestId = requestId;
            this.savePath = targetPath;
            this.client = client;
        }

        @Override
        public void onHeaders(String[] headers) {
            // Holding the client's lock across both the check and the native call keeps
            // _cancelAllRequest from zeroing the pointer between them.
            synchronized (client) {
                if (client.nativePtr == 0) return;
                Log.d("fin_download_jni", label + " download headers");
                nativeOnDownloadHeaders(client.nativePtr, requestId, headers);
            }
        }

        @Override
        public void onProgress(long written, long total) {
           synchronized (client) {
               if (client.nativePtr == 0) return;
               // Progress is forwarded without logging; written and total pass through unchanged.
               nativeOnDownloadProgress(client.nativePtr, requestId, written, total);
           }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            synchronized (client) {
                if (client.nativePtr == 0) return;
                Log.e("fin_download_jni", label + " download failure:" + errorMsg);
                nativeOnDownloadFailure(client.nativePtr, requestId, errorCode, errorMsg);
            }
        }

        @Override
        public void onComplete(String tempPath, int code, String[] headers) {
            synchronized (client) {
                if (client.nativePtr == 0) return;
                Log.d("fin_download_jni", label + " download success");
                // Passes the temp path from DownloadClient together with the target path given to
                // _download.
                nativeOnDownloadSuccess(client.nativePtr, requestId, tempPath, savePath, code, headers);
            }
        }
    }
}
