// Stand-in for the Google Mobile Ads SDK, which is not served here: told when a rewarded ad has
// loaded.

package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {}
}
