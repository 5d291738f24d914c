/*
 * Wraps one Android MediaPlayer in a small state machine and forwards its events to an
 * AudioListener. Settings such as looping, volume, rate and start time are kept in fields and
 * applied when play() starts from PREPARED. play() or setDataSource() in UNLOAD or STOPPED resets
 * the player, sets the source and prepares it asynchronously. onPrepared then moves to PREPARED
 * and starts playback if autoPlay or a pending play request is set. A Handler ticker reports
 * onTimeUpdate once a second while PLAYING, until destroy() removes it. setListener() must be
 * called before any event arrives, because every callback calls the listener directly.
 */
package com.syvonix.lib.game.device;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.syvonix.lib.game.jni.GameSystemJNI;

public class AudioPlayer {

    /**
     * Transitions: UNLOAD/STOPPED go to LOADING on re-prepare, LOADING goes to PREPARED in
     * onPrepared, PREPARED/PAUSED go to PLAYING in play(), and PLAYING goes to PAUSED in pause().
     * Completion and errors return to UNLOAD, stop() sets STOPPED, and destroy() sets DESTROY.
     */
    private enum State {
        UNLOAD, // 无音频
        LOADING, // 音频加载中
        PREPARED, // 音频准备好了
        PLAYING, // 播放中
        STOPPED, // 停止
        PAUSED, // 暂停
        DESTROY, // 已销毁
    }

    private GameSystemJNI gameSystem;

    // events
    public AudioListener listener;

    // state
    private MediaPlayer player;
    private Runnable progressTicker;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the object must
     * be created on a thread that has a Looper, and the ticks run on that thread.
     */
    private Handler handler = new Handler();
    private String dataSource = "";
    private Boolean autoPlay = false;
    private Boolean looping = false;
    /**
     * Set by play() while LOADING and cleared in onPrepared, so a play request made during
     * preparation starts playback as soon as preparation finishes.
     */
    private Boolean pendingPlay = false;
    private double volume = 1.0;
    private double playbackRate = 1.0;
    /**
     * In seconds; play() converts it to milliseconds for seekTo, so 2.5 becomes 2500 ms.
     */
    private double startTime = 0.0;

    // player state
    private int bufferPercent = 0;
    private State state = State.UNLOAD;

    public AudioPlayer(GameSystemJNI gameSystem) {
        Log.d("fin_audio_java", "Create audio context");
        this.gameSystem = gameSystem;
        player = new MediaPlayer();

        // The runnable reposts itself every 1000 ms whatever the state, so it keeps running across
        // pause and stop and only reports time while PLAYING.
        progressTicker = new Runnable() {
            @Override
            public void run() {
                if (state == State.PLAYING) {
                    listener.onTimeUpdate();
                }
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(progressTicker, 1000);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                Log.d("fin_audio_java", "audio prepared");

                // A prepare that completes after playback has already started or paused must not
                // reset the state to PREPARED or fire onCanPlay again.
                if (state == State.PLAYING || state == State.PAUSED) {
                    return;
                }

                // 修改状态
                state = State.PREPARED;

                // onCanplay()
                listener.onCanPlay();

                // autoPlay 或者 pending play
                if (autoPlay || pendingPlay) {
                    // 复位
                    pendingPlay = false;
                    // The state is PREPARED at this point, so play() takes its branch that applies
                    // the stored settings and starts the player.
                    play();
                }
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("fin_audio_java", "audio complete");
                // 标记为已停止
                state = State.UNLOAD;
                listener.onEnded();
            }
        });

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                Log.d("fin_audio_java", "audio seek complete");
                listener.onSeekComplete2();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e("fin_audio_java", "audio error: " + what + " " + extra);
                state = State.UNLOAD;
                listener.onError2("audio error: " + what, -1);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onEnded is not fired after onError2.
                return true;
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d("fin_audio_java", "audio info: " + what + " " + extra);
                // The end of buffering is not reported.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onWaiting(); // 网络卡慢提示
                }
                return true;
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                Log.d("fin_audio_java", "audio buffering: " + percent);
                bufferPercent = percent;
            }
        });
    }

    public void setListener(AudioListener audioListener) {
        listener = audioListener;
    }

    public void destroy() {
        Log.i("fin_audio_java", "destroy");
        player.release();
        state = State.DESTROY;
        handler.removeCallbacks(progressTicker);
    }

    // get property
    public String getDataSource() {
        return dataSource;
    }

    public Boolean getAutoPlay() {
        return autoPlay;
    }

    public Boolean getLooping() {
        return looping;
    }

    public double getVolume() {
        return volume;
    }

    public double getPlaybackRate() {
        return playbackRate;
    }

    public double getStartTime() {
        return startTime;
    }

    // 获取音频长度
    public double getDuration() {
        try {
            if (state == State.PLAYING || state == State.PAUSED) {
                // Converts milliseconds to seconds, for example 185000 ms becomes 185.0. Outside
                // PLAYING/PAUSED, including PREPARED, the result is 0.
                return (double)player.getDuration() / 1000f;
            }
            return 0;
        } catch (Exception e) {
            Log.e("fin_audio_java", "Error getting duration", e);
            return 0;
        }
    }

    // 获取缓冲的时长
    public double getBufferedDuration() {
        double duration = getDuration();
        // Example: a 200 s track with bufferPercent 45 gives 200 × 0.45 = 90 s. The result is 0
        // whenever getDuration() is 0.
        return duration * ((double)bufferPercent / 100f);
    }

    // 获取播放的时间点
    public double getCurrentTime()
    {
        if (state == State.PLAYING || state == State.PAUSED) {
            // Position in seconds; 0 when not PLAYING or PAUSED.
            return (double)player.getCurrentPosition() / 1000f;
        }
        return 0;
    }

    public boolean isNotPlaying() {
        return state != State.PLAYING;
    }

    /**
     * Sets the source on the already reset player. Callers catch the wrapping RuntimeException and
     * report it through onError2.
     */
    private void applyDataSource() {
        try {
            if (dataSource.isEmpty()) {
                Log.e("fin_audio_java", "audio src is empty");
                return;
            }

            // URL or preload local path

            if (dataSource.startsWith("http://") || dataSource.startsWith("https://")) {
                player.setDataSource(dataSource);
            } else {
                // local file from full path
                String fullPath = gameSystem.getOption("rt_package_content_path");
                Log.d("fin_audio_java", "audio set local data source: " + fullPath + dataSource);
                player.setDataSource(fullPath + dataSource);

            }

        } catch (Exception e) {
            // Handle potential exceptions like IOException or IllegalArgumentException
            throw new RuntimeException("Error setting data source", e);
        }
    }

    // 播放音频
    public void play() {
        Log.d("fin_audio_java", "audio play: " + dataSource);
        if (dataSource.isEmpty()) {
            Log.e("fin_audio_java", "audio play src is empty");
            return;
        }

        try {
            if (state == State.PLAYING) {
                return;
            }

            // 停止状态，重新准备
            if (state == State.UNLOAD || state == State.STOPPED) {
                player.reset();
                applyDataSource();
                player.prepareAsync();
                state = State.LOADING;
            }

            Log.d("fin_audio_java", "audio play start: " + state);
            // start play
            if (state == State.LOADING) {
                // 正在准备，标记为准备后马上播放
                pendingPlay = true;
            } else if (state == State.PREPARED) {
                // 准备好了，直接播放，先应用属性
                player.setLooping(looping);
                player.setVolume((float)volume, (float)volume);

                PlaybackParams params = player.getPlaybackParams();
                params.setSpeed((float)playbackRate);
                player.setPlaybackParams(params);

                // seekTo
                player.seekTo((int)(startTime * 1000));
                player.start();
                listener.onPlay();
                state = State.PLAYING;
            } else if (state == State.PAUSED) {
                player.start();
                listener.onPlay();
                state = State.PLAYING;
            }
        } catch (Exception e) {
            Log.e("fin_audio_java", "Error playing audio", e);
            // Any failure while preparing or starting drops back to UNLOAD, so the next play()
            // tries a full re-prepare, and reports errNo -1.
            state = State.UNLOAD;
            listener.onError2("Error playing audio", -1);
        }
    }

    // 暂停音频
    public void pause() {
        Log.d("fin_audio_java", "pause");
        // Only PLAYING can pause; in every other state the call does nothing. If pause fails the
        // state stays PLAYING.
        if (state == State.PLAYING) {
            try {
                player.pause();
                state = State.PAUSED;
            } catch (Exception e) {
                Log.e("fin_audio_java", "Error pause audio", e);
                listener.onError2("Error pause audio", -1);
            }
        }
    }

    // 停止音频
    public void stop() {
        Log.i("fin_audio_java", "stop");
        try {
            // onStop fires only when something was playing or paused, but the state becomes
            // STOPPED and the player is reset in every case, so the next play() re-prepares from
            // dataSource.
            if (state == State.PLAYING ||
                    state == State.PAUSED) {
                player.stop();
                listener.onStop();
            }
            state = State.STOPPED;
            player.reset();
        } catch (Exception e) {
            Log.e("fin_audio_java", "Error stopping audio", e);
            listener.onError2("Error stopping audio", -1);
        }
    }

    // 跳转播放
    public void seek(double value) {
        Log.d("fin_audio_java", "audio seek: " + value);
        // Seeking is allowed from PREPARED too, where it moves the position before start. Note
        // that play() from PREPARED seeks to startTime again afterwards.
        if (state == State.PLAYING || state == State.PAUSED || state == State.PREPARED) {
            // API 26+ uses SEEK_CLOSEST for an exact position in milliseconds; older versions take
            // an int, for example 3.75 s becomes 3750.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                player.seekTo((long)(value * 1000), MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo((int)(value * 1000));
            }
            listener.onSeek();

            // 如果是播放状态则将播放继续播放
            if(state == State.PLAYING) {
                // Calls start() again after the seek so that playback continues while PLAYING.
                player.start();
            }
        }
    }


    // 设置参数
    public void setVolume(double value) {
        Log.d("fin_audio_java", "audio set volume: " + value);
        // Values outside 0..1 are logged and ignored, leaving the previous volume. Valid values
        // are stored for play() and applied to the player at once.
        if (value < 0.0 || value > 1.0) {
            Log.e("fin_audio_java", "audio volume should be between 0 and 1");
            return;
        }

        volume = value;
        player.setVolume((float)value, (float)value);
    }

    public void setDataSource(String src)
    {
        Log.d("fin_audio_java", "audio set src:" + src);

        // An empty source is ignored and the previous dataSource stays in place.
        if (src.isEmpty()) {
            Log.e("fin_audio_java", "audio src is empty");
            return;
        }

        dataSource = src;

        try {
            // Loading starts right away only from UNLOAD or STOPPED. In any other state the new
            // source is only stored and is used at the next re-prepare, after stop, completion or
            // error.
            if (state == State.UNLOAD || state == State.STOPPED) {
                player.reset();
                applyDataSource();
                player.prepareAsync();
                state = State.LOADING;
            }
        } catch (Exception e) {
            Log.e("fin_audio_java", "Error setting data source", e);
            state = State.UNLOAD;
            listener.onError2("Error setting data source", -1);
        }
    }

    public void setPlaybackRate(double value)
    {
        Log.d("fin_audio_java", "audio set playbackRate:" + value);
        playbackRate = value;

        // Before a source is prepared the rate is only stored; play() applies it from PREPARED.
        if (state != State.PREPARED && state != State.PLAYING && state != State.PAUSED) {
            return;
        }

        PlaybackParams params = player.getPlaybackParams();
        params.setSpeed((float)playbackRate);
        player.setPlaybackParams(params);
    }

    public void setLooping(Boolean loop)
    {
        Log.d("fin_audio_java", "audio set loop:" + loop);
        looping = loop;
        // Stored as well as applied, because play() sets it on the player again after each reset.
        player.setLooping(looping);
    }

    // 设置autoplay
    public void setAutoPlay(Boolean value)
    {
        Log.d("fin_audio_java", "audio set autoplay:" + value);
        autoPlay = value;
        // If the source is already PREPARED, turning autoPlay on starts playback now; otherwise
        // onPrepared checks the flag when preparation finishes.
        if (value && state == State.PREPARED) {
            play();
        }
    }

    public void setStartTime(double value)
    {
        Log.d("fin_audio_java", "audio set startTime:" + value);
        // Only stored; it takes effect at the next play() from PREPARED.
        startTime = value;
    }

    /**
     * The MediaPlayer listeners, the one-second ticker and the control methods call these
     * callbacks.
     */
    public interface AudioListener {
        // 播放
        void onPlay();

        // onCanplay
        void onCanPlay();

        // 错误
        void onError2(String errMsg, int errNo);

        // 停止
        void onStop();

        // 结束
        void onEnded();

        // 正在播放
        void onTimeUpdate();

        // 播放卡顿
        void onWaiting();

        // 跳转
        void onSeek();

        // 跳转完成
        void onSeekComplete2();

    }
}
