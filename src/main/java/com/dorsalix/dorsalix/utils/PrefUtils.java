/*
 * Static getters and setters over the app's default SharedPreferences. Each getter names the
 * default returned when its key was never written. Writes use apply, so they reach memory at once
 * and disk in the background. Counters go through increment, and skill rank through setSkillRank,
 * which clamps. ToolbarActivity.getDevice writes the device id and token after registration and
 * reads them to decide whether to register again.
 */
package com.dorsalix.dorsalix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Constants;
import com.dorsalix.dorsalix.model.GameType;

/**
 * The app's settings and local statistics. Per-category values are stored under the key followed
 * by the category id.
 */
public class PrefUtils {
    private static final String API_URL = "apiUrl";
    private static final String DEVICE_ID = "deviceId";
    private static final String TOKEN = "token";
    private static final String AVATAR_RESOURCE_ID = "avatarResourceId";
    private static final String SOUND_ENABLED = "soundEnabled";
    private static final String LAST_NAME_USED = "lastNameUsed";
    private static final String LAST_GAME_TYPE = "lastGameType";
    private static final String GAMES_PLAYED_COUNT = "gamesPlayedCount";
    private static final String SIGN_IN_CANCELLED_COUNT = "signInCancelledCount";
    /**
     * Prefixes ending in "_" are combined with a category id, so category 3 gives keys such as
     * "skillRank_3".
     */
    private static final String SKILL_RANK = "skillRank_";
    private static final String WIN_COUNT = "winCount_";
    private static final String LOSS_COUNT = "lossCount_";
    private static final String TIE_COUNT = "tieCount_";
    private static final String CORRECT_ANSWER_COUNT = "correctAnswerCount_";
    private static final String WRONG_ANSWER_COUNT = "wrongAnswerCount_";
    private static final String HIGH_SCORE = "highScore_";
    private static final String SURVIVAL_STREAK = "survivalStreak_";

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the current value, defaulting to 0, and stores it plus one; the first call on a key
     * stores 1.
     */
    private static void increment(Context context, String key) {
        getPrefs(context).edit().putInt(key, getPrefs(context).getInt(key, 0) + 1).apply();
    }

    public static String getApiUrl(Context context) {
        // A stored URL overrides the build default; otherwise release builds use the production
        // URL and others the development one.
        return getPrefs(context).getString(API_URL, Constants.IS_RELEASE ? Constants.API_URL_PROD : Constants.API_URL_DEV);
    }

    public static void setApiUrl(Context context, String apiUrl) {
        getPrefs(context).edit().putString(API_URL, apiUrl).apply();
    }

    public static int getDeviceId(Context context) {
        // 0 means no device has been registered yet.
        return getPrefs(context).getInt(DEVICE_ID, 0);
    }

    public static void setDeviceId(Context context, int deviceId) {
        getPrefs(context).edit().putInt(DEVICE_ID, deviceId).apply();
    }

    public static String getToken(Context context) {
        // Null until a registration succeeds.
        return getPrefs(context).getString(TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        getPrefs(context).edit().putString(TOKEN, token).apply();
    }

    public static int getAvatarResourceId(Context context) {
        // Falls back to the first male avatar when none was chosen.
        return getPrefs(context).getInt(AVATAR_RESOURCE_ID, R.drawable.avatar_male_1);
    }

    public static boolean getSoundEnabled(Context context) {
        // Sound is on unless the setting was turned off.
        return getPrefs(context).getBoolean(SOUND_ENABLED, true);
    }

    public static String getLastNameUsed(Context context) {
        return getPrefs(context).getString(LAST_NAME_USED, null);
    }

    public static void setLastNameUsed(Context context, String name) {
        getPrefs(context).edit().putString(LAST_NAME_USED, name).apply();
    }

    public static String getLastGameType(Context context) {
        // Stored as a GameType constant's name; MULTI when nothing was saved.
        return getPrefs(context).getString(LAST_GAME_TYPE, GameType.MULTI.name());
    }

    public static void setLastGameType(Context context, String gameType) {
        getPrefs(context).edit().putString(LAST_GAME_TYPE, gameType).apply();
    }

    public static int getGamesPlayedCount(Context context) {
        return getPrefs(context).getInt(GAMES_PLAYED_COUNT, 0);
    }

    public static void incrementGamesPlayedCount(Context context) {
        increment(context, GAMES_PLAYED_COUNT);
    }

    public static int getSignInCancelledCount(Context context) {
        // MainActivity compares this with Constants.MAX_SIGN_IN_CANCELLED_COUNT to decide whether
        // to show the sign-in prompt.
        return getPrefs(context).getInt(SIGN_IN_CANCELLED_COUNT, 0);
    }

    public static void incrementSignInCancelledCount(Context context) {
        increment(context, SIGN_IN_CANCELLED_COUNT);
    }

    public static int getSkillRank(Context context, Category category) {
        // Constants.DEFAULT_SKILL_RANK until the category's rank is first changed.
        return getPrefs(context).getInt(SKILL_RANK + category.getId(), Constants.DEFAULT_SKILL_RANK);
    }

    private static void setSkillRank(Context context, Category category, int skillRank) {
        // Keeps the rank within MIN_SKILL_RANK and MAX_SKILL_RANK, so incrementing at the maximum
        // stores the maximum again. Because this method is private, every rank change passes
        // through the clamp.
        skillRank = Math.max(Constants.MIN_SKILL_RANK, Math.min(Constants.MAX_SKILL_RANK, skillRank));
        getPrefs(context).edit().putInt(SKILL_RANK + category.getId(), skillRank).apply();
    }

    public static void incrementSkillRank(Context context, Category category) {
        // Reads the current or default rank, adds one and writes it through the clamp.
        setSkillRank(context, category, getSkillRank(context, category) + 1);
    }

    public static void decrementSkillRank(Context context, Category category) {
        setSkillRank(context, category, getSkillRank(context, category) - 1);
    }

    public static void incrementWinCount(Context context, Category category) {
        // Win, loss and tie counts are kept per category, each starting from 0.
        increment(context, WIN_COUNT + category.getId());
    }

    public static void incrementLossCount(Context context, Category category) {
        increment(context, LOSS_COUNT + category.getId());
    }

    public static void incrementTieCount(Context context, Category category) {
        increment(context, TIE_COUNT + category.getId());
    }

    public static void incrementCorrectAnswerCount(Context context, Category category) {
        increment(context, CORRECT_ANSWER_COUNT + category.getId());
    }

    public static void incrementWrongAnswerCount(Context context, Category category) {
        increment(context, WRONG_ANSWER_COUNT + category.getId());
    }

    public static int getHighScore(Context context, Category category) {
        return getPrefs(context).getInt(HIGH_SCORE + category.getId(), 0);
    }

    public static void setHighScore(Context context, int score, Category category) {
        // Stores the score as given, without comparing it to the current high score.
        getPrefs(context).edit().putInt(HIGH_SCORE + category.getId(), score).apply();
    }

    public static int getSurvivalStreak(Context context, Category category) {
        return getPrefs(context).getInt(SURVIVAL_STREAK + category.getId(), 0);
    }

    public static void setSurvivalStreak(Context context, int streak, Category category) {
        // Overwrites the stored streak unconditionally, like setHighScore.
        getPrefs(context).edit().putInt(SURVIVAL_STREAK + category.getId(), streak).apply();
    }
}
