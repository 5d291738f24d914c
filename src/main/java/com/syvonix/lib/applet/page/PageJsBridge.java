/*
 * Connects a page web view to its JavaScript. Events and custom events from the page go to an
 * optional Listener. Callbacks are answered by running FinChatJSBridge.invokeCallbackHandler in
 * the web view. handleSyncApi answers three APIs directly: loadJsFiles returns script texts read
 * from the mini-app source root, and getSystemInfo/getSystemInfoSync wrap SystemInfoApi output.
 * Events that arrive before setListener is called are dropped.
 */
package com.syvonix.lib.applet.page;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.api.device.SystemInfoApi;
import com.syvonix.lib.applet.jsbridge.BaseJSBridge;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.loader.stream.AppIdChecker;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.utils.FileUtils2;
import com.syvonix.lib.applet.utils.PackageFileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageJsBridge extends BaseJSBridge {

    /**
     * Null until setListener is called; while null, handleEvent does nothing and handleCustomEvent
     * only updates the web view flags.
     */
    private Listener listener;
    private PageWebView webView;
    private Host host;

    public interface Listener {

        void onEvent(@NonNull PageWebView webView, String event, String params, String callbackId);

        void onCustomEvent(@NonNull PageWebView webView, String event, String data, String extStr);

    }

    public PageJsBridge(@NonNull PageWebView webView) {
        this.webView = webView;
        // The host is read once from the web view; it supplies the app config, the app id and the
        // system info used by the sync APIs.
        this.host = webView.host;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void handleEvent(String eventName, String params, @NonNull String callbackId) {
        if (listener != null) {
            listener.onEvent(webView, eventName, params, callbackId);
        }
    }

    @Override
    public void invokeCallback(String callbackId, String results) {
        // callbackId and results are inserted without quoting, so each must already be a valid
        // JavaScript expression, for example a quoted id and a JSON text.
        webView.executeJavaScript(
                String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, results)
                , null);
    }

    @Override
    public void handleCustomEvent(String eventName, String data, String extStr) {
        // The two lifecycle events set flags on the web view before the listener runs, so the
        // listener already sees the updated state.
        if ("custom_event_DOMContentLoaded".equals(eventName)) {
            webView.setDomContentLoaded(true);
        } else if ("custom_event_viewReady".equals(eventName)) {
            webView.setViewReady(true);
        }
        if (listener != null) {
            listener.onCustomEvent(webView, eventName, data, extStr);
        }
    }

    @Override
    public @Nullable
    String handleSyncApi(String apiName, String params) {
        // A null result comes both for any name not listed here and when the chosen helper fails.
        switch (apiName) {
            case "loadJsFiles":
                return loadJsFiles(apiName, params);
            case "getSystemInfo":
            case "getSystemInfoSync":
                return buildSystemInfo(apiName);
            default:
                break;
        }
        return null;
    }

    /**
     * Builds {"errMsg":"<apiName>:ok"}, for example {"errMsg":"loadJsFiles:ok"}; a put failure is
     * only logged, and the object is returned anyway.
     */
    public JSONObject createResult(String apiName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errMsg", apiName + ":ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private String buildSystemInfo(String apiName) {
        String invokeResult = null;
        try {
            JSONObject jsonObject = new SystemInfoApi(host).getSystemInfo();
            // getSystemInfoSync nests the info under "data" next to errMsg, giving
            // {"errMsg":"getSystemInfoSync:ok","data":{...}}. getSystemInfo adds errMsg into the
            // info object itself, giving {...,"errMsg":"getSystemInfo:ok"}.
            switch (apiName) {
                case "getSystemInfoSync":
                    JSONObject jsonObjectSync = createResult(apiName);
                    jsonObjectSync.put("data", jsonObject);
                    invokeResult = jsonObjectSync.toString();
                    break;
                case "getSystemInfo":
                    jsonObject.put("errMsg", apiName + ":ok");
                    invokeResult = jsonObject.toString();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return invokeResult;
    }

    /**
     * Used for stream-loaded apps: reads one file through PackageFileUtils and appends its text,
     * decoded with the platform default charset. A missing file is logged and skipped.
     */
    private void loadJsFile(String filePath, String fileName, JSONArray jsonArray) {
        byte[] app = PackageFileUtils.readFile(host, fileName, filePath);
        if (app != null) {
            jsonArray.put(new String(app));
        } else {
            FLog.e("PageJSBridge", "loadJsFile failed for file: " + fileName);
        }
    }

    private String loadJsFiles(String apiName, String params) {
        String result = null;
        try {
            // params must be JSON object text. Malformed text throws JSONException, which makes
            // the whole call return null; a missing or non-array "paths" also returns null.
            JSONObject jsonObject = new JSONObject(params);
            JSONArray pathArr = jsonObject.optJSONArray("paths");
            if (pathArr == null) {
                return null;
            }
            String rootPath = host.getAppConfig().getMiniAppSourcePathWithoutSeparator(webView.getContext());
            JSONArray contentArr = new JSONArray();
            // Paths are handled in request order, and failed files are skipped, so paths [a.js,
            // missing.js, b.js] yield scripts [textA, textB]. The stream-load check is repeated
            // for each path.
            for (int i = 0; i < pathArr.length(); i++) {
                if (AppIdChecker.isStreamLoad(host.getAppId())) {
                    loadJsFile(rootPath, pathArr.optString(i), contentArr);
                } else {
                    // For apps that are not stream-loaded, a file is read from disk only when
                    // resolveInRoot finds it inside the source root.
                    File file = resolveInRoot(rootPath, pathArr.optString(i));
                    if (file != null) {
                        contentArr.put(
                                FileUtils2.readText(file)
                        );
                    } else {
                        FLog.e("PageJSBridge", "loadJsFile failed for file: " + pathArr.optString(i));
                    }
                }
            }
            // The result has the shape {"errMsg":"loadJsFiles:ok","scripts":[...]}.
            result = createResult(apiName)
                    .put("scripts", contentArr)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Nullable
    private static File resolveInRoot(String rootPath, String relativePath) {
        try {
            File root = new File(rootPath).getCanonicalFile();
            File file = new File(rootPath, relativePath).getCanonicalFile();
            String rootCanonical = root.getPath();
            // Matching against the root plus a separator keeps a sibling such as /data/app2 from
            // passing for root /data/app. The equality check accepts the root itself, and a root
            // that already ends in the separator, such as "/", gets no second separator.
            String prefix = rootCanonical.endsWith(File.separator) ? rootCanonical : rootCanonical + File.separator;
            if (file.getPath().equals(rootCanonical) || file.getPath().startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getBridgeTag() {
        // The view id in the tag tells the bridges of different pages apart.
        return "PageJSBridge@" + webView.getViewId();
    }
}
