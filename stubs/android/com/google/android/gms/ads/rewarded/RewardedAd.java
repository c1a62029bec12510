// Stand-in for the Google Mobile Ads SDK, which is not served here: a rewarded video that loads at
// once and, when shown, opens, earns its reward and closes at once.

package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private boolean mLoaded = false;

    public RewardedAd(Context context, String adUnitId) {}

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        mLoaded = true;
        if (callback != null) {
            callback.onRewardedAdLoaded();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!mLoaded) {
            callback.onRewardedAdFailedToShow(0);
            return;
        }
        // A shown ad is used up.
        mLoaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem());
        callback.onRewardedAdClosed();
    }
}
