// Stand-in for Google Play Games (play-services-games), which is not served here: records unlocks
// and step totals in the application's SharedPreferences. The screen is a plain Intent.

package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final SharedPreferences mPrefs;

    AchievementsClient(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public void unlock(String achievementId) {
        mPrefs.edit().putBoolean(Games.unlockedKey(achievementId), true).apply();
    }

    public void increment(String achievementId, int steps) {
        String key = Games.stepsKey(achievementId);
        mPrefs.edit().putInt(key, mPrefs.getInt(key, 0) + steps).apply();
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
