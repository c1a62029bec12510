// Stand-in for Google Sign-In (play-services-auth), which is not served here: the one fixed test
// account.

package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
