/*
 * Base activity for the app's screens. It supplies toolbar helpers whose home button acts as back,
 * and getDevice, which registers the device with the API through Ion and keeps the returned id and
 * token in PrefUtils. It also wraps Play Games leaderboards and achievements. Each wrapper first
 * checks isSignedIn, meaning a last signed-in Google account exists. Without one, the wrappers do
 * nothing, and submitScoreImmediate returns null. The Play Games screens open through
 * showPlayGamesScreen only once their intent task succeeds.
 */
package com.dorsalix.dorsalix.ui;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Base of the app's activities: the toolbar, device registration with the API, and the Play
 * Games calls, which do nothing while the player is not signed in.
 */
public class ToolbarActivity extends AppCompatActivity {
    /**
     * Request code passed when opening the Play Games screens.
     */
    private static final int RC_PLAY_GAMES_UI = 9002;

    /**
     * Does nothing when the activity has no support action bar.
     */
    protected void initializeToolbar(boolean showBackButton) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        }
    }

    protected void showCloseButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Swaps the up arrow for a close icon; the press is still handled as back in
            // onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back or close button acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Registers this device with the API and stores the device id and token it answers. Without
     * force, a device that already has an id and a token is not registered again.
     */
    public void getDevice(String playerId, boolean force, final Runnable onSuccess, final Runnable onFailure) {
        // An id above 0 and a non-null token count as registered; 0 is the PrefUtils default for
        // no device. onSuccess still runs on this path, so callers handle a cached and a fresh
        // registration alike.
        if (!force && PrefUtils.getDeviceId(this) > 0 && PrefUtils.getToken(this) != null) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        JsonObject json = new JsonObject();
        // playerId may be null, in which case Gson stores a JSON null under the key.
        json.addProperty("playerId", playerId);

        Ion.with(this)
                .load(PrefUtils.getApiUrl(this) + "/v1/devices")
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            e.printStackTrace();
                        }

                        // The reply is expected to hold a "status" string and, on SUCCESS, a
                        // "data" object with deviceId and token. No result at all is treated as
                        // status "ERROR". Both that and a SUCCESS reply without data lead to
                        // onFailure.
                        String status = (result != null) ? result.getAsJsonPrimitive("status").getAsString() : "ERROR";
                        JsonObject data = status.equals("SUCCESS") ? result.getAsJsonObject("data") : null;
                        if (data != null) {
                            PrefUtils.setDeviceId(ToolbarActivity.this, data.getAsJsonPrimitive("deviceId").getAsInt());
                            PrefUtils.setToken(ToolbarActivity.this, data.getAsJsonPrimitive("token").getAsString());
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                        else if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                });
    }

    /**
     * The same account whose presence isSignedIn checks.
     */
    private GoogleSignInAccount getAccount() {
        return GoogleSignIn.getLastSignedInAccount(this);
    }

    public void submitScore(String leaderboardId, long score) {
        if (isSignedIn()) {
            // Returns nothing to the caller; use submitScoreImmediate when the outcome is needed.
            Games.getLeaderboardsClient(this, getAccount()).submitScore(leaderboardId, score);
        }
    }

    /**
     * Returns the submission, or null when the player is not signed in.
     */
    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        // Callers must check for null before adding listeners.
        if (!isSignedIn()) {
            return null;
        }
        return Games.getLeaderboardsClient(this, getAccount()).submitScoreImmediate(leaderboardId, score);
    }

    public void incrementAchievement(String achievementId, int steps) {
        if (isSignedIn()) {
            // steps is added to the achievement's progress.
            Games.getAchievementsClient(this, getAccount()).increment(achievementId, steps);
        }
    }

    public void unlockAchievement(String achievementId) {
        if (isSignedIn()) {
            Games.getAchievementsClient(this, getAccount()).unlock(achievementId);
        }
    }

    public void showAchievements() {
        if (isSignedIn()) {
            showPlayGamesScreen(Games.getAchievementsClient(this, getAccount()).getAchievementsIntent());
        }
    }

    public void showLeaderboards() {
        if (isSignedIn()) {
            showPlayGamesScreen(Games.getLeaderboardsClient(this, getAccount()).getAllLeaderboardsIntent());
        }
    }

    public void showLeaderboard(String leaderboardId, int timeSpan) {
        if (isSignedIn()) {
            // timeSpan is handed to Play Games as the leaderboard time span to show.
            showPlayGamesScreen(Games.getLeaderboardsClient(this, getAccount()).getLeaderboardIntent(leaderboardId, timeSpan));
        }
    }

    private void showPlayGamesScreen(Task<Intent> intentTask) {
        // Only a successful task opens a screen; a failed one shows nothing.
        intentTask.addOnSuccessListener(this, new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, RC_PLAY_GAMES_UI);
            }
        });
    }
}
