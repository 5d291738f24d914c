/*
 * Handles "shareAppMessage" by packing app details and the caller's params into JSON and sending
 * them, with an optional bitmap, to the host process through an AIDL server call. A network
 * imageUrl is passed along inside params with no bitmap. Any other value is first turned into a
 * bitmap by loadShareImage, which falls back to a screenshot of the current page. The caller's
 * callback succeeds as soon as the IPC call returns. The share outcome arrives later in
 * ShareCallback, which records a share event only on success and brings the host task to the front
 * in every case.
 */
package com.syvonix.lib.applet.api.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.AppletIpcCallback;
import com.syvonix.lib.applet.ipc.IFinAppAidlServer;
import com.syvonix.lib.applet.loader.stream.AppIdChecker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.StringUtils;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.BasePageView;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.utils.PackageFileUtils;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppMessageApi extends BaseApi {
    /**
     * Package-private so the nested ShareCallback can reach moveTaskToFront.
     */
    final Host host;

    public ShareAppMessageApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    @Override
    public void invoke(final String event, final JSONObject param, final ICallback callback) {
        // Only this event is handled; any other event name gets no callback at all.
        if ("shareAppMessage".equals(event)) {
            handleShare(event, param, callback);
        }
    }

    private void handleShare(String event, final JSONObject param, final ICallback callback) {
        FLog.d("ShareAppMessageModule", String.format("invoke event:%s", event));
        // A null or empty param object fails without an error message.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }

        // A check request is answered through cancelAsFail, and nothing is shared.
        if (param.optBoolean("isCheck")) {
            CallbackHandlerKt.cancelAsFail(callback);
            return;
        }

        final FinAppInfo appInfo = host.getFinAppInfo();

        String imageUrl = param.optString("imageUrl");
        // For a network URL no bitmap is loaded here; the receiver gets the URL inside params.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            doShare(appInfo, param, null, callback);
        } else {
            loadShareImage(imageUrl, new FinSimpleCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    doShare(appInfo, param, bitmap, callback);
                }

                @Override
                public void onError(int errCode, String message) {
                    // Only the error path is moved to the UI thread. onSuccess calls doShare on
                    // whatever thread loadShareImage delivers it, which is the calling thread for
                    // local files.
                    host.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail();
                        }
                    });
                }
            });
        }
    }

    private void doShare(FinAppInfo appInfo, JSONObject param, Bitmap shareImg, ICallback callback) {
        // The ShareRequest runs with the connected AIDL server as its argument.
        host.invokeAidlServerApi("shareAppMessage", new ShareRequest(this, appInfo, param, callback, shareImg));
    }

    /**
     * Null strings become "" before recording, and the event is stamped with the API server and
     * the current wall-clock time.
     */
    private void recordShareEvent(FinAppInfo appInfo) {
        FinAppInfo.StartParams startParams = appInfo.getStartParams();
        String scene;
        if (startParams != null) {
            scene = StringUtils.nullToEmpty(startParams.scene);
        } else {
            scene = "";
        }
        CommonKt.getEventRecorder().recordShareAppMessage(
                StringUtils.nullToEmpty(appInfo.getAppId()),
                StringUtils.nullToEmpty(appInfo.getAppVersion()),
                appInfo.getSequence(),
                appInfo.isGrayVersion(),
                StringUtils.nullToEmpty(appInfo.getFrameworkVersion()),
                StringUtils.nullToEmpty(appInfo.getGroupId()),
                host.getFinStoreConfig().getApiServer(), System.currentTimeMillis()
        );
    }

    class ShareRequest implements Function1<IFinAppAidlServer, Object> {

        final ShareAppMessageApi api;
        final FinAppInfo appInfo;
        final JSONObject params;
        final ICallback callback;
        final Bitmap bitmap;

        ShareRequest(ShareAppMessageApi api, FinAppInfo appInfo, JSONObject params, ICallback callback, Bitmap bitmap) {
            this.api = api;
            this.appInfo = appInfo;
            this.params = params;
            this.callback = callback;
            this.bitmap = bitmap;
        }

        @Override
        public Object invoke(IFinAppAidlServer iFinAppAidlServer) {
            try {
                // If assembling the JSON fails, the callback fails and the server is never called.
                JSONObject object = new JSONObject();
                try {
                    object.put("appTitle", appInfo.getAppTitle());
                    object.put("appAvatar", appInfo.getAppAvatar());
                    object.put("appId", appInfo.getAppId());
                    object.put("appType", appInfo.getAppType());
                    object.put("userId", appInfo.getUserId());
                    object.put("cryptInfo", appInfo.getCryptInfo());
                    object.put("params", params);
                    // The login-info object is always sent, and stays empty when the app has none.
                    JSONObject wechatLoginInfoObj = new JSONObject();
                    WechatLoginInfo wechatLoginInfo = appInfo.getWechatLoginInfo();
                    if (wechatLoginInfo != null) {
                        wechatLoginInfoObj.put("phoneUrl", wechatLoginInfo.getPhoneUrl());
                        wechatLoginInfoObj.put("profileUrl", wechatLoginInfo.getProfileUrl());
                        wechatLoginInfoObj.put("wechatOriginId", wechatLoginInfo.getWechatOriginId());
                    }
                    object.put("wechatLoginInfo", wechatLoginInfoObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                    return null;
                }

                // Success is reported right after the IPC dispatch, whatever ShareCallback later
                // receives. A RemoteException from the call fails the callback instead.
                iFinAppAidlServer.shareAppMessage(object.toString(), bitmap, new ShareCallback(this));
                callback.onSuccess(null);
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.onFail();
            }
            return null;
        }

        /**
         * Every outcome (success, failure or cancel) brings the host task back to the front, and
         * only success records the share event.
         */
        class ShareCallback extends AppletIpcCallback.ResultCallback {

            final ShareRequest request;

            ShareCallback(ShareRequest request) {
                this.request = request;
            }

            @Override
            public void onSuccess(String result) {
                request.api.recordShareEvent(request.appInfo);
                bringHostToFront();
            }

            private void bringHostToFront() {
                request.api.host.moveTaskToFront();
            }

            @Override
            public void onFailure(int errCode, String msg) {
                bringHostToFront();
            }

            @Override
            public void onCancel() {
                bringHostToFront();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void loadShareImage(String imgUrl, final FinCallback<Bitmap> callback) {
        // The page screenshot is the fallback when the given image cannot be loaded
        Bitmap bitmap = capturePageBitmap(host.getCurrentPage());
        // An empty URL uses the screenshot directly, or fails with code -1 when there is no page
        // to capture.
        if (TextUtils.isEmpty(imgUrl)) {
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
            return;
        }


        final Context context = getContext();
        if (URLUtil.isNetworkUrl(imgUrl)) {
            final Bitmap defaultBitmap = bitmap;
            // Loads asynchronously through the image loader, and on failure falls back to the
            // screenshot captured earlier.
            ImageLoader.Companion.get(context).load(imgUrl, new BitmapCallback() {
                @Override
                public void onLoadFailure() {
                    if (defaultBitmap == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(defaultBitmap);
                    }
                }

                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }
            });
        } else if (imgUrl.startsWith("finfile://")) {
            // Decodes the full bitmap, unlike the bounds-only decode in image info. A failed
            // decode keeps the screenshot as the result.
            String filePath = AbsAppletDirProvider.convertFinFilePath(context, host.getAppConfig(), imgUrl);
            Bitmap decoded = BitmapFactory.decodeFile(filePath);
            if (decoded != null) {
                bitmap = decoded;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        } else {
            // Drops one leading slash before the path is appended to the source path, so
            // "/img/a.png" is appended as "img/a.png".
            if (imgUrl.startsWith("/")) {
                imgUrl = imgUrl.substring(1);
            }
            if (AppIdChecker.isStreamLoad(host.getAppId())) {
                PackageFileUtils.resolvePackageFile(host, imgUrl);
            }
            String sourcePath = host.getAppConfig().getMiniAppSourcePath(context);
            String filePath = sourcePath + imgUrl;
            // A path that resolves outside the source directory, for example through "..", is not
            // decoded, and the screenshot remains the result.
            Bitmap decoded = isInsideDir(new File(filePath), sourcePath) ? BitmapFactory.decodeFile(filePath) : null;
            if (decoded != null) {
                bitmap = decoded;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        }
    }

    /**
     * Canonical-path containment test: ".." and symlinks are resolved first, and a separator is
     * appended to the base so "/src2/a.png" is not inside "/src". An IOException counts as
     * outside.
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
     * Returns null when there is no current page, which later leads to onError(-1, "") unless
     * another image decodes.
     */
    private Bitmap capturePageBitmap(BasePageView pageView) {
        if (pageView == null) {
            return null;
        }
        return pageView.captureScreenshot(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
