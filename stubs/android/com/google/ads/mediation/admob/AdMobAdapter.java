// Stand-in for the Google Mobile Ads SDK, which is not served here: only the class is needed, as
// the key of AdRequest.Builder.addNetworkExtrasBundle.

package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
