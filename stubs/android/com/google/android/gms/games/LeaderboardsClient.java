// Stand-in for Google Play Games (play-services-games), which is not served here: keeps the best
// score per leaderboard and time span in the application's SharedPreferences. Every span keeps the
// best ever submitted (no daily or weekly reset). The screens are plain Intents.

package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private static final int SPAN_COUNT = 3;

    private final SharedPreferences mPrefs;

    LeaderboardsClient(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        ScoreSubmissionData.Result[] results = new ScoreSubmissionData.Result[SPAN_COUNT];
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int span = 0; span < SPAN_COUNT; span++) {
            String key = Games.scoreKey(leaderboardId, span);
            // Here a higher score always counts as the better one. The real service follows each
            // leaderboard's configured order, and that order can make lower scores better.
            boolean newBest = !mPrefs.contains(key) || score > mPrefs.getLong(key, 0);
            if (newBest) {
                editor.putLong(key, score);
            }
            results[span] = new ScoreSubmissionData.Result(score, newBest);
        }
        editor.apply();
        return Tasks.forResult(new ScoreSubmissionData(results));
    }

    /**
     * This stub ignores leaderboardCollection, while the real service uses it to pick between
     * collections such as public and friends.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        String key = Games.scoreKey(leaderboardId, span);
        LeaderboardScore score = mPrefs.contains(key) ? new LeaderboardScore(mPrefs.getLong(key, 0)) : null;
        return Tasks.forResult(new AnnotatedData<LeaderboardScore>(score));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
        intent.putExtra("leaderboard_id", leaderboardId);
        intent.putExtra("time_span", timeSpan);
        return Tasks.forResult(intent);
    }
}
