/*
 * start records the start time and posts the first tick at once. Each tick derives the remaining
 * time from the clock and either calls onTick and schedules the next tick, or calls onFinish once
 * no time is left. cancel sets a flag and removes the pending tick.
 */
package com.dorsalix.dorsalix.ui;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A countdown like CountDownTimer, except that every tick is scheduled from the start time, so
 * the time spent in onTick and late handler messages do not add up to drift.
 */
public abstract class MoreAccurateTimer {
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    /**
     * Created with the constructing thread's looper, so all ticks and onFinish run on that thread.
     */
    private final Handler mHandler = new Handler();
    private long mStartTime;
    private int mTickCount;
    private boolean mCancelled = false;

    private final Runnable mTickTask = new Runnable() {
        @Override
        public void run() {
            // Stops a tick that was already dequeued when cancel ran.
            if (mCancelled) {
                return;
            }

            long millisLeft = mMillisInFuture - (SystemClock.uptimeMillis() - mStartTime);
            if (millisLeft <= 0) {
                onFinish();
                return;
            }

            onTick(millisLeft);
            mTickCount++;
            // With a 1000 ms interval and 2500 ms total, ticks run at 0, 1000 and 2000 with 2500,
            // 1500 and 500 ms left. The next tick is capped at 2500, where millisLeft is 0 and
            // onFinish runs.
            mHandler.postAtTime(this, mStartTime + Math.min(mTickCount * mCountdownInterval, mMillisInFuture));
        }
    };

    public MoreAccurateTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized final MoreAccurateTimer start() {
        // Drops any pending tick first, so restarting a running timer does not leave two tick
        // chains.
        mHandler.removeCallbacks(mTickTask);
        mCancelled = false;
        mStartTime = SystemClock.uptimeMillis();
        mTickCount = 0;
        mHandler.post(mTickTask);
        return this;
    }

    public synchronized final void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mTickTask);
    }
}
