// Stand-in for Google Play Games (play-services-games), which is not served here. Scores and
// achievements live in the application's SharedPreferences (file "play_games_stand_in"), so every
// Robolectric test starts with none.

package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

public class Games {
    private static final String PREFS_NAME = "play_games_stand_in";

    private Games() {}

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(getPrefs(context));
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(getPrefs(context));
    }

    /**
     * For tests: the best all-time score submitted to the leaderboard, or -1 if none.
     */
    public static long getSubmittedScore(Context context, String leaderboardId) {
        return getPrefs(context).getLong(scoreKey(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME), -1);
    }

    /**
     * For tests: the steps recorded for the achievement; an unlock without steps counts as 1.
     */
    public static int getAchievementSteps(Context context, String achievementId) {
        SharedPreferences prefs = getPrefs(context);
        int steps = prefs.getInt(stepsKey(achievementId), 0);
        if (steps == 0 && prefs.getBoolean(unlockedKey(achievementId), false)) {
            return 1;
        }
        return steps;
    }

    static String scoreKey(String leaderboardId, int timeSpan) {
        return "score_" + timeSpan + "_" + leaderboardId;
    }

    static String stepsKey(String achievementId) {
        return "steps_" + achievementId;
    }

    static String unlockedKey(String achievementId) {
        return "unlocked_" + achievementId;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
