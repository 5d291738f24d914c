/*
 * Bridges a native audio object to an AudioPlayer that lives on the UI thread. Native code
 * constructs it with its pointer and then calls the setters and commands, each of which is posted
 * to the UI thread. It also calls the getters, which read the player directly on the calling
 * thread. Player events come back through AudioEventListener, which forwards each one to native
 * code under this object's lock unless destroy has zeroed the pointer.
 */
package com.syvonix.lib.game.jni;

import android.util.Log;

import com.syvonix.lib.game.device.AudioPlayer;

@InvokeByNative
public final class AudioContextJNI {

    static {
        NativeInit();
    }

    /**
     * Volatile because it is assigned on the UI thread but read by the getters on whatever thread
     * native code calls from.
     */
    private volatile AudioPlayer player;
    /**
     * Guarded by the lock on this: destroy writes it and every listener callback reads it inside
     * synchronized blocks.
     */
    private long nativePtr;
    private final GameSystemJNI system;

    private static native void NativeInit();

    private static native void nativeOnPlay(long nativePtr);

    private static native void nativeOnTimeUpdate(long nativePtr);

    private static native void nativeOnEnded(long nativePtr);

    private static native void nativeOnSeeking(long nativePtr);

    private static native void nativeOnCanPlay(long nativePtr);

    private static native void nativeOnSeeked(long nativePtr);

    private static native void nativeOnWaiting(long nativePtr);

    private static native void nativeOnStop(long nativePtr);

    /**
     * The only callback that carries data besides the pointer.
     */
    private static native void nativeOnError(long nativePtr, String aMsg, int aCode);

    @InvokeByNative
    AudioContextJNI(GameSystemJNI system, long nativePtr) {
        this.nativePtr = nativePtr;
        this.system = system;

        // The listener holds this object rather than the pointer, so each event reads nativePtr as
        // it is at that moment.
        AudioEventListener listener = new AudioEventListener(this);
        // When called off the UI thread this is queued, so player stays null until it runs.
        // Commands posted afterwards queue behind it and find player assigned.
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player = new AudioPlayer(system);
                player.setListener(listener);
            }
        });
    }

    /**
     * nativePtr is cleared under the lock before the player is torn down, so events raised during
     * or after teardown are dropped by the listener's check.
     */
    @InvokeByNative
    void destroy() {
        synchronized (this) {
            nativePtr = 0;
        }
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When destroy is called off the UI thread, this is queued behind commands posted
                // earlier, so they reach the player before it is destroyed.
                player.destroy();
            }
        });
    }

    @InvokeByNative
    void play() {
        // Commands run on the UI thread, where the player is created and used, and they return
        // before the player has acted.
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.play();
            }
        });
    }

    @InvokeByNative
    void setSrc(final String aSrc) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setDataSource(aSrc);
            }
        });
    }

    /**
     * Runs on the calling thread without posting, so this and the other getters answer the
     * player's initial values until the constructor's task has assigned player.
     */
    @InvokeByNative
    double getCurrentTime() {
        return player == null ? 0 : player.getCurrentTime();
    }

    @InvokeByNative
    double getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @InvokeByNative
    boolean getPaused() {
        // With no player yet, the context reports itself paused.
        return player == null || player.isNotPlaying();
    }

    @InvokeByNative
    void stop() {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.stop();
            }
        });
    }

    @InvokeByNative
    void seek(final double aPosition) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.seek(aPosition);
            }
        });
    }

    @InvokeByNative
    double getVolume() {
        // Defaults before the player exists: volume 1.0, time and duration 0, loop and autoplay
        // false, source empty.
        return player == null ? 1.0 : player.getVolume();
    }

    @InvokeByNative
    void setVolume(final double aVolume) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setVolume(aVolume);
            }
        });
    }

    @InvokeByNative
    double getBuffered() {
        return player == null ? 0 : player.getBufferedDuration();
    }

    @InvokeByNative
    void pause() {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.pause();
            }
        });
    }

    @InvokeByNative
    boolean getLoop() {
        return player != null && player.getLooping();
    }

    @InvokeByNative
    void setLoop(final boolean loop) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setLooping(loop);
            }
        });
    }

    @InvokeByNative
    String getSrc() {
        // Returns an empty string, not null, before the player exists.
        return player == null ? "" : player.getDataSource();
    }

    @InvokeByNative
    double getStartTime() {
        return player == null ? 0 : player.getStartTime();
    }

    @InvokeByNative
    void setStartTime(final double aTime) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setStartTime(aTime);
            }
        });
    }

    @InvokeByNative
    boolean getAutoplay() {
        return player != null && player.getAutoPlay();
    }

    @InvokeByNative
    void setAutoplay(final boolean aAutoplay) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setAutoPlay(aAutoplay);
            }
        });
    }

    @InvokeByNative
    double getPlaybackRate() {
        // Like getVolume, this answers 1.0 rather than 0 before the player exists.
        return player == null ? 1.0 : player.getPlaybackRate();
    }

    @InvokeByNative
    void setPlaybackRate(final double aRate) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setPlaybackRate(aRate);
            }
        });
    }


    /**
     * Receives AudioPlayer events and relays each to the matching static native method, keyed by
     * the context's current pointer.
     */
    private static class AudioEventListener implements AudioPlayer.AudioListener {
        private final AudioContextJNI audioContext;
        AudioEventListener(AudioContextJNI audio) {
            audioContext = audio;
        }

        @Override
        public void onPlay() {
            // Holding the context's lock across both the check and the native call means destroy
            // cannot zero the pointer between them. Once the pointer is 0, this event and every
            // later one is dropped.
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onPlay");
                notifyPlay(audioContext.nativePtr);
            }
        }

        @Override
        public void onTimeUpdate() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                // The one event forwarded without a log line.
                nativeOnTimeUpdate(audioContext.nativePtr);
            }
        }

        @Override
        public void onEnded() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onEnded");
                nativeOnEnded(audioContext.nativePtr);
            }
        }

        @Override
        public void onSeek() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onSeeking");
                nativeOnSeeking(audioContext.nativePtr);
            }
        }

        @Override
        public void onCanPlay() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onCanPlay");
                nativeOnCanPlay(audioContext.nativePtr);
            }
        }

        /**
         * The player's seek-complete event is reported to native code as seeked.
         */
        @Override
        public void onSeekComplete2() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onSeeked");
                nativeOnSeeked(audioContext.nativePtr);
            }
        }

        @Override
        public void onWaiting() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onWaiting");
                nativeOnWaiting(audioContext.nativePtr);
            }
        }

        @Override
        public void onStop() {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onStop");
                nativeOnStop(audioContext.nativePtr);
            }
        }

        @Override
        public void onError2(String aMsg, int aCode) {
            synchronized (audioContext) {
                if (audioContext.nativePtr == 0) return;
                Log.d("fin_audio_jni", "onError " + aMsg + " " + aCode);
                // Message and code are passed through unchanged.
                nativeOnError(audioContext.nativePtr, aMsg, aCode);
            }
        }
    }

    /**
     * Static wrapper that onPlay uses instead of calling nativeOnPlay directly.
     */
    static void notifyPlay(long nativePtr) {
        nativeOnPlay(nativePtr);
    }
}
