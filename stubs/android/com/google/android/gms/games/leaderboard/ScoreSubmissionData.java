// Stand-in for Google Play Games (play-services-games), which is not served here: the outcome of a
// score submission, one Result per time span (daily 0, weekly 1, all-time 2).

package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    private final Result[] mResults;

    public ScoreSubmissionData(Result[] results) {
        mResults = results;
    }

    public Result getScoreResult(int timeSpan) {
        if (timeSpan < 0 || timeSpan >= mResults.length) {
            return null;
        }
        return mResults[timeSpan];
    }

    public static final class Result {
        public final long rawScore;
        public final boolean newBest;

        public Result(long rawScore, boolean newBest) {
            this.rawScore = rawScore;
            this.newBest = newBest;
        }
    }
}
