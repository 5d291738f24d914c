/*
 * Passes native permission requests to an app-supplied RequestCallback and returns the outcome to
 * native code as JSON with granted and denied arrays and an optional error. Requests arrive
 * through _onJniAuthorize and move to the UI thread. Only the first name in the JSON array is
 * used, mapped to a scope name. A shared result listener turns the callback's boolean into a
 * one-element granted or denied array. Without a registered listener the whole request is reported
 * as denied. The native side is created on the 0→1 transition and destroyed on entering 0.
 */
package com.syvonix.lib.game.device;

import android.text.TextUtils;
import android.util.Log;

import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.GameEngine.RequestCallback;
import com.syvonix.lib.game.GameEngine.ResultCallback;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.PermissionJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionModule extends PermissionJNI {
    /**
     * The description is reported back as the permission name. For example, "scope.camera" with
     * result false sends granted [] and denied ["scope.camera"]. An empty description gives two
     * empty arrays.
     */
    private final ResultCallback permissionListener = new ResultCallback() {
        @Override
        public void onResult(final String desc, boolean result) {
            final String granted = toJsonArray(desc);
            if (result) {
                sendAuthorizeResult(granted, null, null);
            } else {
                sendAuthorizeResult(null, granted, null);
            }
        }
    };
    private final GameSystemJNI system;
    private RequestCallback listener;

    PermissionModule(GameSystemJNI system) {
        this.system = system;
        system.addStateListener(new ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0 && newState == 1) {
                    nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    nativeDestroy(system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int state, Throwable throwable) {
                Log.e("fin_permission_java", "Permission onFailure：" + throwable);
            }

            @Override
            public void onComplete(int oldState, int state) {

            }
        });
    }

    /**
     * Maps five short names to scope names; note that "location" becomes "scope.userLocation". Any
     * other value passes through unchanged, so "scope.camera" stays as it is.
     */
    private String toScopeName(String description) {
        switch (description) {
            case "camera":
                return "scope.camera";
            case "record":
                return "scope.record";
            case "userInfo":
                return "scope.userInfo";
            case "location":
                return "scope.userLocation";
            case "writePhotosAlbum":
                return "scope.writePhotosAlbum";
        }
        return description;
    }

    void setListener(final RequestCallback listener) {
        this.listener = listener;
    }

    /**
     * Wraps one name in a JSON array string. A null or empty name gives "[]".
     */
    private String toJsonArray(String permission) {
        final JSONArray result = new JSONArray();
        if (!TextUtils.isEmpty(permission)) {
            result.put(permission);
        }
        return result.toString();
    }

    /**
     * The input must be JSON array text with at least one element. Bad text or an empty array
     * makes getString(0) throw, and native code gets the error "invalid permission string". Extra
     * entries are ignored: ["camera","record"] asks only for "scope.camera".
     */
    private void requestPermission(String permission, final String functional) {
        final String oldLicense;
        try {
            final JSONArray jsonArray = new JSONArray(permission);
            oldLicense = jsonArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            sendAuthorizeResult(null, null, "invalid permission string");
            return;
        }
        final String license = toScopeName(oldLicense);
        listener.onRequest(permissionListener, "", license, functional);
    }

    /**
     * Null or empty lists become "[]". Each list must be valid JSON array text, otherwise nothing
     * at all is sent to native code. A null error is dropped from the object, because org.json's
     * put removes a key set to null.
     */
    private void sendAuthorizeResult(String granted, String denied, String error) {
        final JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(granted)) {
                granted = "[]";
            }
            result.put("granted", new JSONArray(granted));
            if (TextUtils.isEmpty(denied)) {
                denied = "[]";
            }
            result.put("denied", new JSONArray(denied));
            result.put("error", error);
        } catch (JSONException e) {
            Log.e("fin_permission_java", "json parse error");
            e.printStackTrace();
            return;
        }
        String resultString = result.toString();
        nativeOnAuthorize(system.getNativePtr(), resultString);
    }

    @Override
    protected void _onJniAuthorize(final String permissions, final String functions) {
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    requestPermission(permissions, functions);
                } else {
                    // The raw request string is reused as the denied list, so it must itself be
                    // valid JSON array text for the reply to be sent.
                    sendAuthorizeResult(null, permissions, null);
                    Log.e("fin_permission_java", "not register GameQueryPermissionListener");
                }
            }
        });
    }
}
