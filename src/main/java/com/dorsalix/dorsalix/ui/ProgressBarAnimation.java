/*
 * Animates a ProgressBar linearly between two values and can be paused and resumed. While paused,
 * each frame shifts the animation's start time forward so the elapsed time stays frozen at its
 * value when the pause began.
 */
package com.dorsalix.dorsalix.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;
    private boolean mPaused = false;
    private long mElapsedAtPause = 0;

    ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outtransformation) {
        // The first frame after pause() records how far the animation had run; for example, start
        // 1000 and frame 3500 give 2500.
        if (mPaused && mElapsedAtPause == 0) {
            mElapsedAtPause = currentTime - getStartTime();
        }
        // Moving the start to currentTime minus the saved elapsed time keeps progress fixed: at
        // frame 5000 the start becomes 2500, still 2500 elapsed.
        if (mPaused) setStartTime(currentTime - mElapsedAtPause);
        return super.getTransformation(currentTime, outtransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // Linear interpolation, e.g. from 100 to 0 at 0.25 gives 75; the int cast drops any
        // fraction.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

    public void pause() {
        mElapsedAtPause = 0;
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }
}
