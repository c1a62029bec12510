// Stand-in for the Google Mobile Ads SDK, which is not served here: the reward of a watched video.

package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
