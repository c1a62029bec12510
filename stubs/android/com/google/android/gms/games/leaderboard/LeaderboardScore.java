// Stand-in for Google Play Games (play-services-games), which is not served here: the player's
// score on a leaderboard.

package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long mRawScore;

    public LeaderboardScore(long rawScore) {
        mRawScore = rawScore;
    }

    public long getRawScore() {
        return mRawScore;
    }
}
