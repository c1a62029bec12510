// Stand-in for the Google Mobile Ads SDK, which is not served here: a native ad loader that hands
// a new test ad to its listener at once.

package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mNativeAdListener;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener) {
        mNativeAdListener = nativeAdListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mNativeAdListener != null) {
            mNativeAdListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Test ad"));
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mNativeAdListener;

        public Builder(Context context, String adUnitId) {}

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mNativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            // Loading never fails here, so the listener is never called.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mNativeAdListener);
        }
    }
}
