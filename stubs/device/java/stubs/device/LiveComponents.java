// Stand-in for a host app's live-streaming SDK (this app has none): the live-player component plays its stream url with the device's media player, the live-pusher component takes the device camera's preview pictures (NV21) and posts each to its url while it pushes; a test's call (install) names them in the host's settings as the host app would.
package stubs.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ILivePlayer;
import com.syvonix.lib.applet.interfaces.ILivePusher;
import com.syvonix.lib.applet.media.video.live.LiveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LiveComponents {
    private LiveComponents() {}

    /** The host's settings name the two components, as a host app with a live SDK does. */
    public static void install(FinAppConfig config) {
        Map<String, String> names = new HashMap<>();
        names.put("live-player", Player.class.getName());
        names.put("live-pusher", Pusher.class.getName());
        config.setComponentClassNames(names);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static void send(ILivePlayer.EventSender events, String name, String key, Object value) {
        try {
            JSONObject detail = new JSONObject().put(key, value);
            MAIN.post(() -> events.send(name, detail));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<String, Object> NONE = Collections.emptyMap();

    /** Plays the stream at its src on the device's media player; tells the page its state and errors. */
    public static final class Player implements ILivePlayer, ILivePlayer.EventHandler {
        private ShowNativeViewParams showParams = new ShowNativeViewParams("");
        private LivePlayerParams params;
        private EventSender events;
        /** The device's media player that plays the stream. */
        public final MediaPlayer player = new MediaPlayer();
        private boolean prepared, preparing, playWhenPrepared;

        public Player() {}

        @Override public ShowNativeViewParams getShowNativeViewParams() { return showParams; }
        @Override public LivePlayerParams getLivePlayerParams() { return params; }

        @Override
        public View onCreateLivePlayer(Context context, String nativeViewId, JSONObject data, EventSender events) {
            this.showParams = new ShowNativeViewParams(nativeViewId);
            this.params = new LivePlayerParams(data.optString("src"), data.optBoolean("autoplay"));
            this.events = events;
            SurfaceView view = new SurfaceView(context);
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) { player.setDisplay(holder); }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                @Override public void surfaceDestroyed(SurfaceHolder holder) { player.setDisplay(null); }
            });
            player.setOnPreparedListener(p -> {
                prepared = true;
                preparing = false;
                if (playWhenPrepared) start();
            });
            player.setOnErrorListener((p, what, extra) -> {
                preparing = false;
                send(events, "error", "errMsg", "media error " + what + "/" + extra);
                return true;
            });
            player.setOnCompletionListener(p -> send(events, "statechange", "state", "ended"));
            try {
                player.setDataSource(context, Uri.parse(params.getSrc()));
            } catch (IOException e) {
                send(events, "error", "errMsg", String.valueOf(e.getMessage()));
            }
            return view;
        }

        private void start() {
            player.start();
            send(events, "statechange", "state", "playing");
        }

        @Override
        public void livePlayerPlay(Map<String, ?> p, LiveCallback callback) {
            if (prepared) {
                start();
            } else {
                playWhenPrepared = true;
                if (!preparing) {
                    preparing = true;
                    player.prepareAsync();
                    send(events, "statechange", "state", "loading");
                }
            }
            callback.onSuccess(NONE);
        }

        @Override
        public void livePlayerPause(Map<String, ?> p, LiveCallback callback) {
            playWhenPrepared = false;
            if (prepared && player.isPlaying()) player.pause();
            send(events, "statechange", "state", "paused");
            callback.onSuccess(NONE);
        }

        @Override
        public void liveplayerStop(Map<String, ?> p, LiveCallback callback) {
            playWhenPrepared = false;
            if (prepared) {
                player.stop();
                prepared = false;
                send(events, "statechange", "state", "stopped");
            }
            callback.onSuccess(NONE);
        }

        @Override
        public EventHandler onCreateEventHandler(Activity activity, String nativeViewId, View view) { return this; }

        @Override
        public void onDestroyLivePlayer(Context context, String nativeViewId, View view) { player.release(); }
    }

    /** Posts each camera preview picture (NV21) to its url while it pushes; tells the page each push and its failures. */
    public static final class Pusher implements ILivePusher, ILivePusher.EventHandler {
        private ILivePlayer.ShowNativeViewParams showParams = new ILivePlayer.ShowNativeViewParams("");
        private LivePusherParams params;
        private ILivePlayer.EventSender events;
        private final ExecutorService uploads = Executors.newSingleThreadExecutor();
        private volatile boolean pushing;
        private int pushed;
        /** The device camera the pusher takes its pictures from. */
        public Camera camera;

        public Pusher() {}

        @Override public ILivePlayer.ShowNativeViewParams getShowNativeViewParams() { return showParams; }
        @Override public LivePusherParams getLivePusherParams() { return params; }

        @Override
        public View onCreateLivePusher(Context context, String nativeViewId, JSONObject data, ILivePlayer.EventSender events) {
            this.showParams = new ILivePlayer.ShowNativeViewParams(nativeViewId);
            this.params = new LivePusherParams(data.optString("url"), data.optBoolean("autopush"));
            this.events = events;
            camera = Camera.open();
            camera.setPreviewCallback((frame, c) -> {
                if (!pushing) return;
                byte[] picture = frame.clone();
                uploads.execute(() -> post(picture));
            });
            SurfaceView view = new SurfaceView(context);
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        camera.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        send(events, "error", "errMsg", String.valueOf(e.getMessage()));
                    }
                }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                @Override public void surfaceDestroyed(SurfaceHolder holder) {}
            });
            return view;
        }

        private void post(byte[] picture) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params.getUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(picture);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 == 2) send(events, "netstatus", "pushed", ++pushed);
                else send(events, "error", "errMsg", "push refused: " + code);
            } catch (IOException e) {
                send(events, "error", "errMsg", String.valueOf(e.getMessage()));
            }
        }

        @Override
        public void livePusherStart(Map<String, ?> p, LiveCallback callback) {
            camera.startPreview();
            pushing = true;
            send(events, "statechange", "state", "pushing");
            callback.onSuccess(NONE);
        }

        @Override
        public void livePusherPause(Map<String, ?> p, LiveCallback callback) {
            pushing = false;
            send(events, "statechange", "state", "paused");
            callback.onSuccess(NONE);
        }

        @Override
        public void livePusherStop(Map<String, ?> p, LiveCallback callback) {
            pushing = false;
            camera.stopPreview();
            send(events, "statechange", "state", "stopped");
            callback.onSuccess(NONE);
        }

        @Override
        public EventHandler onCreateEventHandler(Activity activity, String nativeViewId, View view) { return this; }

        @Override
        public void onDestroyLivePusher(Context context, String nativeViewId, View view) {
            pushing = false;
            camera.release();
            uploads.shutdown();
        }
    }
}
