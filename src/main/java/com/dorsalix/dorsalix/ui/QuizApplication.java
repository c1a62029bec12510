/*
 * Application subclass that starts the Mobile Ads SDK at launch and holds process-wide state
 * shared between screens: the signed-in games Player, a win count and whether ads are shown.
 */
package com.dorsalix.dorsalix.ui;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.games.Player;

public class QuizApplication extends MultiDexApplication {
    private Player mPlayer = null;
    /**
     * Starts at -1 and keeps that value until setPlayWinCount is called.
     */
    private int mPlayWinCount = -1;
    private boolean mDisplayAds = true;

    public QuizApplication() {}

    @Override
    public void onCreate() {
        super.onCreate();
        // The completion callback is empty, so nothing here waits for or reacts to the SDK
        // finishing its setup.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }
    public Player getPlayer() {
        return mPlayer;
    }

    public void setPlayer(Player player) {
        this.mPlayer = player;
    }

    public int getPlayWinCount() {
        return mPlayWinCount;
    }

    public void setPlayWinCount(int playWinCount) {
        this.mPlayWinCount = playWinCount;
    }

    public boolean displayAds() {
        return mDisplayAds;
    }

    public void setDisplayAds(boolean displayAds) {
        this.mDisplayAds = displayAds;
    }
}
