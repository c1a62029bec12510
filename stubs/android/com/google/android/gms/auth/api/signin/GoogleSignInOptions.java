// Stand-in for Google Sign-In (play-services-auth), which is not served here: the options carry
// nothing.

package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {}
}
