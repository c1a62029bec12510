// Stand-in for Google Sign-In (play-services-auth), which is not served here. The signed-in flag
// lives in the application's SharedPreferences (file "play_games_stand_in"), so every Robolectric
// test starts signed out.

package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private static final String PREFS_NAME = "play_games_stand_in";
    private static final String KEY_SIGNED_IN = "signed_in";

    /**
     * The application of the last call that had a context. getSignedInAccountFromIntent has none,
     * so the sign-in it records goes to this application's preferences.
     */
    private static Context sAppContext;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sAppContext = activity.getApplicationContext();
        return new GoogleSignInClient(sAppContext);
    }

    /**
     * The sign-in screen gives a data Intent only on success; a cancelled screen gives null.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        if (sAppContext != null) {
            setSignedIn(sAppContext, true);
        }
        return Tasks.forResult(newAccount());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        sAppContext = context.getApplicationContext();
        return getPrefs(context).getBoolean(KEY_SIGNED_IN, false) ? newAccount() : null;
    }

    static void setSignedIn(Context context, boolean signedIn) {
        getPrefs(context).edit().putBoolean(KEY_SIGNED_IN, signedIn).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static GoogleSignInAccount newAccount() {
        return new GoogleSignInAccount("player-1", "Alex Player");
    }
}
