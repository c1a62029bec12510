// Stand-in for the Google Mobile Ads SDK, which is not served here: the reward of a watched video.

package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final String mType;
    private final int mAmount;

    RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
