/*
 * Connects Android connectivity state to the native engine through the NetworkJNI hooks. A native
 * request for the network type goes to the UI thread and is queued. It is then handed to an
 * external authorizer along with a READ_PHONE_STATE result listener. That listener answers native
 * code with the current type or "authorization failure". The module is also a broadcast receiver:
 * while registered for connectivity broadcasts it forwards a JSON object with isConnected and
 * networkType to native code. A state listener creates the native side on the 0→1 transition,
 * clears queued requests and destroys it on entering 0, and unregisters the receiver once that
 * transition completes.
 */
package com.syvonix.lib.game.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.GameEngine.ResponseCallback;
import com.syvonix.lib.game.GameEngine.ResultCallback;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.NetworkJNI;
import com.syvonix.lib.game.util.CompatUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkModule extends NetworkJNI {

    private final GameSystemJNI system;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, because Android throws when a receiver
     * that is not registered is unregistered.
     */
    private boolean receiverRegistered = false;
    /**
     * Set through setAuthorizer. While it is null, every type request is answered at once with
     * "authorization failure" and nothing is queued.
     */
    private ResponseCallback authorizer;
    @SuppressWarnings("FieldCanBeLocal")
    private final ResultCallback permissionListener = new ResultCallback() {
        @Override
        public void onResult(String tips, boolean result) {
            if (tips.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                // Consumes the oldest queued request. Every entry is the Integer 0, so the unboxed
                // comparison holds whenever something was queued. For example, two requests and
                // three callbacks produce two answers, and the third callback finds an empty list
                // and does nothing.
                if (pendingRequests.size() > 0 && pendingRequests.remove(0) == 0) {
                    // Starts as denied and is raised only if the fresh check below reports the
                    // permission as granted.
                    int permissionCheck = PackageManager.PERMISSION_DENIED;
                    if (CompatUtil.checkPermission(system.getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        permissionCheck = PackageManager.PERMISSION_GRANTED;
                    }
                    if (permissionCheck != PackageManager.PERMISSION_DENIED) {
                        nativeNetworkOnGetType(system.getNativePtr(), currentNetworkType());
                    } else {
                        nativeNetworkOnGetType(system.getNativePtr(), "authorization failure");
                    }
                }
            }
        }
    };
    /**
     * One entry per type request still waiting for the authorizer's answer. Entries are added on
     * the UI thread.
     */
    private final List<Integer> pendingRequests;

    NetworkModule(final GameSystemJNI system) {
        this.system = system;
        this.pendingRequests = new ArrayList<>();
        Log.v("fin_network_java", "Enter ModuleRuntimeNetwork()");
        // Both system services are looked up once, so the activity must already be available when
        // the module is built.
        this.connectivityManager = (ConnectivityManager) system.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) system.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        system.addStateListener(new ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                // leaving state 0 creates the native side, returning to state 0 destroys it
                if (oldState == 0 && newState == 1) {
                    nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    // Dropping queued requests means a permission result that arrives after
                    // teardown finds nothing to answer.
                    pendingRequests.clear();
                    nativeDestroy(system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int state, Throwable throwable) {
                // A throwable may carry no message, so a fixed text is logged instead of null.
                String msg = throwable.getMessage();
                Log.e("fin_network_java", msg == null ? "unknown error" : msg);
            }

            @Override
            public void onComplete(int oldState, int state) {
                // The receiver is removed only after the move to state 0 has completed, not while
                // it is still in progress.
                if (state == 0) {
                    unregisterNetworkReceiver();
                }
            }
        });
        Log.v("fin_network_java", "Leave ModuleRuntimeNetwork()");
    }

    @Override
    protected void _getNetworkType() {
        Log.v("fin_network_java", "Enter _getNetworkType()");
        // The work is posted to the UI thread, so this method returns, and logs "Leave", before
        // the request is queued or answered.
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == authorizer) {
                    Log.e("fin_network_java", "no authorized listening,refer to setGameQuerySystemPermissionListener");
                    nativeNetworkOnGetType(system.getNativePtr(), "authorization failure");
                    return;
                } else {
                    // The request is queued before onResponse is called, so the listener finds it
                    // even if the authorizer answers synchronously inside that call.
                    pendingRequests.add(0);
                }
                final boolean isGranted = CompatUtil.checkPermission(system.getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                // 1 when the permission is already granted, 2 otherwise
                authorizer.onResponse(
                        permissionListener,
                        "getNetWorkType",
                        Manifest.permission.READ_PHONE_STATE,
                        system.getAppId(),
                        isGranted ? 1 : 2,
                        true
                );
            }
        });
        Log.v("fin_network_java", "Leave _getNetworkType()");
    }

    @Override
    protected void _registerNetworkStatusReceiver() {
        Log.v("fin_network_java", "Enter _registerNetworkStatusReceiver()");
        // Registration runs on the UI thread, the same thread that unregisters, so checks of
        // receiverRegistered are not interleaved.
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registerNetworkReceiver();
            }
        });
        Log.v("fin_network_java", "Leave _registerNetworkStatusReceiver()");
    }

    @Override
    protected void _unregisterNetworkStatusReceiver() {
        Log.v("fin_network_java", "Enter _unregisterNetworkStatusReceiver()");
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unregisterNetworkReceiver();
            }
        });
        Log.v("fin_network_java", "Leave _unregisterNetworkStatusReceiver()");
    }

    /**
     * Runs for each connectivity broadcast while registered. The state is recomputed from the
     * system services rather than read from the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject result = new JSONObject();
            fillNetworkState(result);
            String stateJson = result.toString();
            nativeNetworkStatusChange(system.getNativePtr(), stateJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unregisterNetworkReceiver() {
        if (receiverRegistered) {
            // The flag is cleared before the call, so a second unregister request does nothing.
            receiverRegistered = false;
            system.getActivity().unregisterReceiver(this);
        }
    }

    private void registerNetworkReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            system.getActivity().registerReceiver(this, filter);
        }
    }

    void setAuthorizer(ResponseCallback authorizer) {
        this.authorizer = authorizer;
    }

    /**
     * Builds the same JSON object as the broadcast path and reads back only networkType. It falls
     * back to "none" if JSON handling fails.
     */
    private String currentNetworkType() {
        String networkType = "none";
        Log.v("fin_network_java", "Enter _getType()");
        try {
            JSONObject result = new JSONObject();
            fillNetworkState(result);
            networkType = result.getString("networkType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("fin_network_java", "Leave _getType()");
        return networkType;
    }

    @SuppressLint("MissingPermission")
    private void fillNetworkState(JSONObject result) throws JSONException {
        boolean isConnected = false;
        String networkType = "none";
        result.put("isConnected", isConnected);
        result.put("networkType", networkType);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            isConnected = ni != null && ni.isConnected();
            if (isConnected) {
                networkType = resolveNetworkType(ni.getType(), ni.getSubtype());
                // A null type means a connected network that is neither Wi-Fi nor mobile, so the
                // disconnected defaults stay.
                if (networkType == null) {
                    return;
                }
            } else {
                return;
            }
        } else {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                isConnected = true;
                networkType = "wifi";
            } else if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                isConnected = true;
                networkType = CompatUtil.checkPermission(
                        system.getActivity(),
                        Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED ? toGenerationName(telephonyManager.getDataNetworkType()) : "none";
            }
        }
        result.put("isConnected", isConnected);
        result.put("networkType", networkType);
    }

    /**
     * Returns "wifi" for Wi-Fi, a generation name for mobile, and null for every other legacy
     * type.
     */
    private String resolveNetworkType(int type, int subtype) {
        if (ConnectivityManager.TYPE_WIFI == type) {
            return "wifi";
        }
        return ConnectivityManager.TYPE_MOBILE == type ? toGenerationName(subtype) : null;
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    private String toGenerationName(int subtype) {
        if (telephonyManager.isNetworkRoaming()) {
            return "unknown";
        }
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            default:
                return "unknown";
        }
    }
}
