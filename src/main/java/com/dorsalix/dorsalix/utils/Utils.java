package com.dorsalix.dorsalix.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.dorsalix.dorsalix.model.Constants;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.Random;

public class Utils {
    private static final Random sRandom = new Random();

    /**
     * Returns a random number between min and max, both included.
     */
    public static int randInt(int min, int max) {
        return sRandom.nextInt((max - min) + 1) + min;
    }

    /**
     * Moves each channel the given fraction of the way towards white.
     */
    public static int lightenColor(int color, float factor) {
        int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
        int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
        int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Moves each channel the given fraction of the way towards black.
     */
    public static int darkenColor(int color, float factor) {
        int red = (int) (Color.red(color) * (1 - factor));
        int green = (int) (Color.green(color) * (1 - factor));
        int blue = (int) (Color.blue(color) * (1 - factor));
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * Shows a toast in development builds only.
     */
    public static void debugToast(Context context, String message) {
        if (!Constants.IS_RELEASE) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isScoreResultValid(AnnotatedData<LeaderboardScore> data) {
        return data != null && data.get() != null;
    }
}
