package com.tortemex.pandastory.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot timer on the main looper. start() ends in onTimeout, schedule() in onTick.
 */
public class DelayTimer {

    /**
     * Receives the timer events; override only the one you need.
     */
    public abstract static class TimerCallback {
        public void onTimeout(Object result, DelayTimer timer) {
        }

        public void onTick(Object result, DelayTimer timer) {
        }
    }

    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread starts the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallback callback;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The callback is null after release, so any event still posted is ignored.
            if (callback != null) {
                callback.onTimeout(null, DelayTimer.this);
            }
        }
    };

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onTick(null, DelayTimer.this);
            }
        }
    };

    /**
     * what is accepted for compatibility and not used.
     */
    public DelayTimer(TimerCallback callback, int what) {
        this.callback = callback;
    }

    /**
     * Calls onTimeout once after the delay.
     */
    public void start(long ms) {
        // At most one event is pending; calling start drops a pending tick, and schedule drops a
        // pending timeout.
        cancel();
        handler.postDelayed(timeoutRunnable, ms);
    }

    /**
     * Calls onTick once after the delay; the callback may reschedule.
     */
    public void schedule(long ms) {
        cancel();
        handler.postDelayed(tickRunnable, ms);
    }

    /**
     * Drops any pending event.
     */
    public void cancel() {
        // Removes every pending post of each runnable.
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Cancels and forgets the callback.
     */
    public void release() {
        cancel();
        // After this, start and schedule still post, but no callback is called.
        callback = null;
    }
}
