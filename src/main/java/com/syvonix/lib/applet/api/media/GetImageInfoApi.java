package com.syvonix.lib.applet.api.media;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.ApiResultsKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.loader.stream.AppIdChecker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.IoUtils;
import com.syvonix.lib.applet.utils.ImageSuffixUtils;
import com.syvonix.lib.applet.utils.MD5Utils;
import com.syvonix.lib.applet.utils.PackageFileUtils;
import com.syvonix.lib.applet.utils.RefererUtils;
import com.syvonix.lib.applet.net.HostInterceptor;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageInfoApi extends BaseApi {

    private final Host host;

    /**
     * Absolute path of the writable applet temp directory. Downloads are saved here, and raw local
     * paths inside it are accepted by invoke.
     */
    final String tempDir;

    /**
     * Bound to the main looper: OkHttp delivers responses on a background thread, so download
     * results are posted through this before the caller's callback runs.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built once per instance, so every download passes through HostInterceptor and the same
     * connection pool.
     */
    private final OkHttpClient client;

    public GetImageInfoApi(Host host) {
        super(host.getActivity());
        this.host = host;
        this.tempDir = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.getAppConfig()).getDirForWrite().getAbsolutePath();
        this.client = new OkHttpClient.Builder().addInterceptor(new HostInterceptor(host)).build();
    }

    @Override
    public String[] apis() {
        return new String[]{"getImageInfo"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // optString yields "" for a missing key, so an absent or empty src fails without an error
        // message.
        String src = param.optString("src");
        if (TextUtils.isEmpty(src)) {
            callback.onFail();
            return;
        }
        // URLUtil.isNetworkUrl accepts http and https URLs; these are the only ones downloaded,
        // and the result is delivered later through ImageDownloadCallback.
        if (URLUtil.isNetworkUrl(src)) {
            fetchRemoteImageInfo(src, callback, event);
        } else {
            AppConfig appConfig = host.getAppConfig();
            if (src.startsWith("finfile://")) {
                String filePath = AbsAppletDirProvider.convertFinFilePath(getContext(), appConfig, src);
                File file = new File(filePath);
                if (!file.exists()) {
                    try {
                        callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                BitmapFactory.Options option = new BitmapFactory.Options();
                // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth,
                // outHeight and outMimeType. For an unreadable file width and height stay -1 and
                // the MIME type stays null, so type becomes "".
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, option);

                try {
                    JSONObject result = new JSONObject();
                    result.put("width", option.outWidth);
                    result.put("height", option.outHeight);
                    result.put("path", src);
                    result.put("orientation", getExifOrientation(filePath));
                    result.put("type", getMimeSubtype(option.outMimeType));

                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
            } else {
                // First tries src as a path relative to the mini-app resource directory.
                File imageFile = appConfig.getMiniAppResourcePath(getContext(), src);
                if (!imageFile.exists()) {
                    // Falls back to src as a raw filesystem path. An existing file outside both
                    // the source directory and the temp directory is refused with the same "file
                    // not found" message a missing file gets. A raw path that does not exist falls
                    // through to the later checks.
                    imageFile = new File(src);
                    if (imageFile.exists()
                            && !isInsideDir(imageFile, appConfig.getMiniAppSourcePath(getContext()))
                            && !isInsideDir(imageFile, tempDir)) {
                        try {
                            callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
                // Last resort for stream-loaded apps: the file is resolved from the package, which
                // may supply a file the earlier lookups could not find.
                if(!imageFile.exists() && AppIdChecker.isStreamLoad(host.getAppId())){
                    imageFile=PackageFileUtils.resolvePackageFile(host,src);
                }
                if (!imageFile.exists()) {
                    try {
                        callback.onFail(new JSONObject().put("errMsg", "getImageInfo:fail file not found"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                // Reads bounds from imageFile, whichever of the three lookups produced it, while
                // path below still reports the original src.
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), option);

                try {
                    JSONObject result = new JSONObject();
                    result.put("width", option.outWidth);
                    result.put("height", option.outHeight);
                    result.put("path", src);
                    result.put("orientation", getExifOrientation(imageFile.getAbsolutePath()));
                    result.put("type", getMimeSubtype(option.outMimeType));

                    callback.onSuccess(result);
                } catch (JSONException e) {
                    FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    callback.onFail();
                }
            }
        }
    }

    private void fetchRemoteImageInfo(String url, ICallback callback, String event) {
        // The Referer header is optional: a blank value or any exception while computing it sends
        // the request without the header.
        Request.Builder builder = new Request.Builder().url(url);
        try {
            String referer = RefererUtils.getReferer(host.getFinAppInfo());
            if (!TextUtils.isEmpty(referer)) {
                builder.header("Referer", referer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request request = builder.build();
        // enqueue returns at once; invoke has finished before the response or failure arrives on
        // an OkHttp thread.
        client.newCall(request).enqueue(new ImageDownloadCallback(this, callback, event, url));
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * A separator is appended to the base so that "/data/tmp2/a.png" is not treated as inside
     * "/data/tmp". The directory itself counts as inside. An IOException counts as outside.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the part after the first slash: "image/jpeg" gives "jpeg". Null, empty or slash-less
     * input gives "".
     */
    final String getMimeSubtype(String mimeType) {
        String result = "";
        if (mimeType != null && !mimeType.isEmpty()) {
            int p = mimeType.indexOf("/");
            if (p != -1) {
                result = mimeType.substring(p + 1);
            }
        }
        return result;
    }

    /**
     * A missing tag or an IOException leaves the value 0, which maps to "up" like any unlisted
     * value. For example EXIF value 6 (ORIENTATION_ROTATE_90) gives "right" and 3 gives "down".
     */
    final String getExifOrientation(String filepath) {
        int oritation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filepath);
            oritation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String result;
        switch (oritation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                result = "up-mirrored";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                result = "down";
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                result = "down-mirrored";
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                result = "left-mirrored";
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                result = "right";
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                result = "right-mirrored";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                result = "left";
                break;
            default:
                result = "up";
                break;
        }
        return result;
    }

    /**
     * Static nested class that keeps the outer api explicitly, for tempDir, the main-thread
     * handler and the two metadata helpers.
     */
    static class ImageDownloadCallback implements Callback {
        final GetImageInfoApi api;
        final ICallback callback;
        final String apiName;
        final String url;

        ImageDownloadCallback(GetImageInfoApi api, ICallback callback, String apiName, String url) {
            this.api = api;
            this.callback = callback;
            this.apiName = apiName;
            this.url = url;
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A non-2xx status closes the response and fails right away on the OkHttp thread,
            // without posting to the handler.
            if (!response.isSuccessful()) {
                response.close();
                callback.onFail(ApiResultsKt.apiFail(apiName, "image error!"));
                return;
            }
            File file = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                // Named from the MD5 of the URL plus a suffix derived from the response, so
                // fetching the same URL again overwrites the same temp file.
                file = new File(api.tempDir, "tmp_" + MD5Utils.md5(url) + ImageSuffixUtils.getSuffix(response));
                // Creates the temp directory if needed, because FileOutputStream does not create
                // missing parent directories.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                inputStream = response.body().byteStream();
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((read = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            } catch (IOException e) {
                // A partial file is deleted on an I/O error. The success runnable is still posted,
                // finds no file and reports failure.
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                IoUtils.closeQuietly(inputStream, outputStream);
            }
            String absolutePath = file.getAbsolutePath();
            // Metadata is read and the callback invoked on the main thread, not on the OkHttp
            // thread.
            api.handler.post(new NotifySuccessRunnable(this, file, absolutePath));
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network-level failures such as DNS errors or timeouts are also reported on the main
            // thread.
            this.api.handler.post(new NotifyFailRunnable(this));
        }

        class NotifySuccessRunnable implements Runnable {
            final ImageDownloadCallback download;
            final File file;
            final String absolutePath;

            NotifySuccessRunnable(ImageDownloadCallback download, File file, String absolutePath) {
                this.download = download;
                this.file = file;
                this.absolutePath = absolutePath;
            }

            @Override
            public void run() {
                if (file.exists()) {
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(absolutePath, option);

                    JSONObject result = new JSONObject();
                    try {
                        result.put("width", option.outWidth);
                        result.put("height", option.outHeight);
                        result.put("path", "finfile://" + file.getName());
                        result.put("orientation", api.getExifOrientation(absolutePath));
                        result.put("type", api.getMimeSubtype(option.outMimeType));

                        download.callback.onSuccess(result);
                        return;
                    } catch (JSONException e) {
                        FLog.e("ImageInfoModule", "getImageInfo assemble result exception!");
                    }
                }

                // Reached when the downloaded file is gone or the JSON could not be assembled.
                download.callback.onFail(ApiResultsKt.apiFail(download.apiName, "image error!"));
            }
        }

        class NotifyFailRunnable implements Runnable {
            final ImageDownloadCallback download;

            NotifyFailRunnable(ImageDownloadCallback download) {
                this.download = download;
            }

            @Override
            public void run() {
                download.callback.onFail(ApiResultsKt.apiFail(download.apiName, "image error!"));
            }
        }
    }
}
