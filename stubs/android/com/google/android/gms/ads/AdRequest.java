// Stand-in for the Google Mobile Ads SDK, which is not served here: an ad request. The builder
// takes what the callers pass and the stand-in ads ignore it.

package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {}

    public static class Builder {

        public Builder() {}

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
