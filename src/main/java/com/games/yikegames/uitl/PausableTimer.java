/*
 * Runs a repeating tick on the main looper and reports elapsed time as tick count times interval,
 * not wall-clock time. start arms it, pause and resume drop and re-post the self-posting runnable,
 * and stop and reset cancel it. userPaused records a pause asked for while not running, so a later
 * start is refused until resume, stop or reset clears it.
 */
package com.games.yikegames.uitl;

import android.os.Handler;
import android.os.Looper;

public class PausableTimer {
    private Handler handler;
    private Runnable tickRunnable;
    private long interval;
    private boolean running;
    private boolean paused;
    /**
     * Set by every pause call, even before start, and blocks start until cleared.
     */
    private boolean userPaused;
    /**
     * Reset only by start, so it keeps its value after stop or reset.
     */
    private long elapsedTime;
    private TickListener listener;

    public interface TickListener {
        void onTick(long elapsedTime);
    }

    public PausableTimer(long interval, TickListener listener) {
        this.interval = interval;
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.running = false;
        this.paused = false;
        this.userPaused = false;

        final long intervalMillis = interval;
        // Re-posts itself after each tick. With interval 1000, the listener sees 1000, 2000 and
        // 3000 after three ticks.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }

                if (!paused) {
                    elapsedTime += intervalMillis;
                    if (PausableTimer.this.listener != null) {
                        PausableTimer.this.listener.onTick(elapsedTime);
                    }
                }
                handler.postDelayed(this, intervalMillis);
            }
        };
    }

    /**
     * Like stop, but it clears the flags and callbacks even when the timer is not running.
     */
    public void reset() {
        try {
            running = false;
            paused = false;
            if (tickRunnable != null) {
                handler.removeCallbacks(tickRunnable);
            }
            userPaused = false;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public void pause() {
        try {
            userPaused = true;
            if (running && !paused) {
                paused = true;
                handler.removeCallbacks(tickRunnable);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public void resume() {
        try {
            userPaused = false;
            if (running && paused) {
                paused = false;
                // Waits a full interval, so time left over from the interval cut by pause is lost.
                handler.postDelayed(tickRunnable, interval);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public void start() {
        try {
            if (!running && !userPaused) {
                elapsedTime = 0;
                running = true;
                paused = false;
                handler.postDelayed(tickRunnable, interval);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (running) {
                running = false;
                paused = false;
                handler.removeCallbacks(tickRunnable);
            }
            userPaused = false;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * paused is only set while running, so this returns the same as !running.
     */
    public Boolean isIdle() {
        return !running && !paused;
    }
}
