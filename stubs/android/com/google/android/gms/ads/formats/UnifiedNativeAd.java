// Stand-in for the Google Mobile Ads SDK, which is not served here: a native ad that is just a
// headline.

package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
    private final String mHeadline;

    public UnifiedNativeAd(String headline) {
        mHeadline = headline;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public void destroy() {
        // Nothing to release.
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
