// Stand-in for the Google ads consent library, which is not served here: consent is always unknown.

package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private ConsentInformation() {}

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.UNKNOWN;
    }
}
