// Stand-in for the Google Mobile Ads SDK, which is not served here: the status handed to
// OnInitializationCompleteListener. It carries nothing.

package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
