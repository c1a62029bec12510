/*
 * Tests the screen shown after a game, fed either by a real Normal game played through
 * GameActivity against the local quiz API or by an intent built by hand from a Game, a Player and
 * an optional Opponent. Every test first registers the device through startMain, directly or
 * through signIn, so later API calls carry a device. Most tests then open the summary with
 * showSummary, which skips the count-up and waits for the actions before anything is checked. The
 * highscore test seeds the server over plain HTTP with postHighscores and post, apart from the
 * app's own client.
 */
package com.dorsalix.dorsalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsalix.dorsalix.model.Answer;
import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Game;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.model.Opponent;
import com.dorsalix.dorsalix.model.Player;
import com.dorsalix.dorsalix.model.Question;
import com.dorsalix.dorsalix.ui.GameActivity;
import com.dorsalix.dorsalix.ui.MainActivity;
import com.dorsalix.dorsalix.ui.QuizApplication;
import com.dorsalix.dorsalix.ui.SummaryActivity;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.google.android.gms.games.Games;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SummaryActivityTest extends QuizTestBase {

    /**
     * Plays a whole Normal game, answering each question at once, correctly or not.
     */
    private Intent playNormalGame(Category category, boolean... correct) {
        // The loop runs until GameActivity finishes itself after its last question; i counts the
        // questions answered so far.
        GameActivity activity = startGame(GameType.NORMAL, category).get();
        for (int i = 0; !activity.isFinishing(); i++) {
            // Waits for either the next question or the end, since after the last answer no
            // question comes and waiting on isExpectingAnswer alone would time out.
            waitFor("the next question or the summary", () -> activity.isFinishing() || game(activity).isExpectingAnswer());
            if (!activity.isFinishing()) {
                // Answers past the end of correct count as right, so with (true, true, false) over
                // ten questions the third is wrong and the other nine right, the nine correct that
                // the first test checks; with no flags at all every answer is right.
                answer(activity, i >= correct.length || correct[i]);
            }
        }
        // The intent GameActivity started as it finished; the tests read its "you" extra or hand
        // it straight to SummaryActivity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The summary GameActivity would open for a game with these results.
     */
    private Intent summaryIntent(GameType type, Player you, Opponent opponent) {
        // One question per answer counted, so a player with 9 correct and 1 wrong yields ten
        // questions.
        int played = you.getCorrectCount() + you.getWrongCount();
        Question[] questions = new Question[played];
        for (int i = 0; i < played; i++) {
            questions[i] = new Question(i + 1, "Question text " + i, null, null, 5, 2,
                    new Answer[]{new Answer(1, "Wrong " + i), new Answer(2, "Right " + i), new Answer(3, "No"), new Answer(4, "Nope")});
            // The first correctCount questions are answered with index 1, the "Right" answer, and
            // the rest with index 0, "Wrong"; for 9 and 1 the tenth question shows "Wrong 9",
            // which the review test reads back.
            questions[i].setAnsweredIndex(i < you.getCorrectCount() ? 1 : 0);
        }
        Game game = new Game(type, Category.SEASON_1, questions);
        // The question count is fixed at 10, independent of how many questions were built above.
        game.setQuestionCount(10);
        Intent intent = new Intent(app, SummaryActivity.class).putExtra("game", game).putExtra("you", you);
        // Without an opponent the extra is left out entirely rather than set to null.
        return opponent == null ? intent : intent.putExtra("opponent", opponent);
    }

    /**
     * The name "opponent" switches the result to an Opponent called "Zoe Quiz" with an avatar, so
     * callers can cast it; any other name gives a plain Player.
     */
    private static Player player(String name, int score, int correct, int wrong) {
        Player player = new Player(name);
        if (name.equals("opponent")) {
            player = new Opponent("Zoe Quiz", Opponent.Difficulty.DIFFICULTY_2);
            ((Opponent) player).setAvatarResourceId(R.drawable.avatar_female_1);
        }
        player.setScore(score);
        player.setCorrectCount(correct);
        player.setWrongCount(wrong);
        return player;
    }

    private SummaryActivity showSummary(Intent intent) {
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        // 600 ms lets the screen start its count-up before the skip item is clicked; the skip then
        // brings the action buttons forward.
        advance(600);
        shadowOf(summary).clickMenuItem(R.id.action_skip);
        waitFor("the actions", () -> isShown(summary, R.id.layoutSummaryActions));
        return summary;
    }

    private void signIn() {
        MainActivity main = startMain();
        // MainActivity asks for sign-in through an activity for result; answering RESULT_OK with
        // an empty intent completes it.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // Sign-in only counts as done once QuizApplication holds the player.
        waitFor("the player", () -> ((QuizApplication) app).getPlayer() != null);
    }

    @Test
    public void normalSummaryCountsUpSkipsToTheEndAndShowsTheNewPersonalBest() {
        startMain();
        Intent intent = playNormalGame(Category.QUOTES, true, true, false);
        int score = ((Player) intent.getParcelableExtra("you")).getScore();

        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        // After 1.5 s of the count-up the base score must still be under its final 90, which shows
        // it counts up rather than jumping.
        advance(1500);
        assertTrue(Integer.parseInt(text(summary, R.id.baseScore)) < 90);
        shadowOf(summary).clickMenuItem(R.id.action_skip);
        assertEquals("9", text(summary, R.id.correctCount));
        assertEquals("90", text(summary, R.id.baseScore));
        // Whatever the game scored beyond the base of 90 for nine correct answers is shown as the
        // time bonus.
        assertEquals(String.valueOf(score - 90), text(summary, R.id.timeBonus));
        assertEquals(String.valueOf(score), text(summary, R.id.finalScore));
        waitFor("the personal best", () -> hasText(summary.getWindow().getDecorView(), "New Personal Best!"));
        assertEquals(score, PrefUtils.getHighScore(app, Category.QUOTES));

        summary.findViewById(R.id.btnDone).performClick();
        assertTrue(summary.isFinishing());
    }

    @Test
    public void playAgainStartsTheSameGameWithoutTheCountdown() {
        startMain();
        // No flags, so every answer is right.
        SummaryActivity summary = showSummary(playNormalGame(Category.SEASON_2));
        assertEquals("PLAY AGAIN", text(summary, R.id.btnSecondary));
        summary.findViewById(R.id.btnSecondary).performClick();

        Intent again = shadowOf(summary).getNextStartedActivity();
        assertTrue(summary.isFinishing());
        assertEquals(GameType.NORMAL.name(), again.getStringExtra("gameType"));
        assertEquals(Category.SEASON_2.getId(), again.getIntExtra("categoryId", 0));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, again).setup().get();
        waitForQuestion(game);
        // An empty countdown label shows the new game began without the 3-2-1.
        assertEquals("", text(game, R.id.lbl321));
    }

    @Test
    public void headsUpSummaryShowsWinLossOrTie() {
        startMain();
        int[][] scores = {{120, 90}, {80, 110}, {100, 100}};
        // A null result marks the tie, where the shared tie label replaces the player's own result
        // label.
        String[] results = {"WIN", "LOSS", null};
        for (int i = 0; i < 3; i++) {
            SummaryActivity summary = showSummary(summaryIntent(GameType.MULTI,
                    player("Alex Player", scores[i][0], 8, 2), (Opponent) player("opponent", scores[i][1], 7, 3)));
            assertEquals("Zoe", text(summary, R.id.lblOpponent));
            assertEquals(String.valueOf(scores[i][1]), text(summary, R.id.lblOpponentFinalScore));
            if (results[i] != null) {
                assertEquals(results[i], text(summary, R.id.lblResultYou));
            } else {
                assertTrue(isShown(summary, R.id.lblResultTie));
                assertFalse(isShown(summary, R.id.lblResultYou));
            }
        }
    }

    @Test
    public void rematchIsEitherAcceptedIntoANewHeadsUpGameOrRejected() {
        startMain();
        // Drops the activities started so far, so that the check after each rematch tap sees only
        // what that tap started.
        shadowOf(app).clearNextStartedActivities();
        boolean accepted = false;
        boolean rejected = false;
        // Each attempt gets either outcome, so up to 30 attempts run until both an accepted and a
        // rejected rematch have been seen; the final assert fails if either never came.
        for (int attempt = 0; attempt < 30 && !(accepted && rejected); attempt++) {
            SummaryActivity summary = showSummary(summaryIntent(GameType.MULTI,
                    player("You", 100, 7, 3), (Opponent) player("opponent", 90, 6, 4)));
            assertEquals("REMATCH", text(summary, R.id.btnSecondary));
            summary.findViewById(R.id.btnSecondary).performClick();
            // An accepted rematch finishes the summary, a rejected one disables the button; either
            // ends the wait.
            waitFor("the rematch answer", () -> summary.isFinishing() || !summary.findViewById(R.id.btnSecondary).isEnabled());
            // A started activity means the rematch was accepted.
            Intent started = shadowOf(summary).getNextStartedActivity();
            if (started != null) {
                accepted = true;
                assertTrue(summary.isFinishing());
                assertEquals(GameType.MULTI.name(), started.getStringExtra("gameType"));
                GameActivity rematch = Robolectric.buildActivity(GameActivity.class, started).setup().get();
                assertEquals("Zoe", text(rematch, R.id.lblOpponent));
            } else {
                rejected = true;
                assertFalse(summary.findViewById(R.id.btnSecondary).isEnabled());
                TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage);
                assertEquals("Rematch rejected.", message.getText().toString());
            }
        }
        assertTrue(accepted && rejected);
    }

    @Test
    public void survivalSummaryShowsTheAnswerStreak() {
        startMain();
        // Built without showSummary: the values below are checked straight after setup, without a
        // skip.
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class,
                summaryIntent(GameType.SURVIVAL, player("You", 0, 7, 1), null)).setup().get();
        assertEquals("ANSWER STREAK", text(summary, R.id.finalScoreLabel));
        assertEquals("7", text(summary, R.id.finalScore));
        // Seven correct plus one wrong gives eight questions shown.
        assertEquals("8", text(summary, R.id.questionCount));
        waitFor("the actions", () -> isShown(summary, R.id.layoutSummaryActions));
        // The streak stored for the category is the correct count, 7.
        assertEquals(7, PrefUtils.getSurvivalStreak(app, Category.SEASON_1));
    }

    @Test
    public void reviewListsThePlayedQuestionsAndReportsOne() {
        startMain();
        SummaryActivity summary = showSummary(summaryIntent(GameType.NORMAL, player("You", 95, 9, 1), null));
        // Ten questions played with 9 correct and 1 wrong.
        assertEquals("SHOW (10)", text(summary, R.id.btnShowQuestions));
        summary.findViewById(R.id.btnShowQuestions).performClick();
        RecyclerView review = summary.findViewById(R.id.recycler_view_review);
        advance(100);
        assertEquals(10, review.getAdapter().getItemCount());

        // A zero measure spec and a layout 10000 px tall let the list lay out all ten rows as
        // children, so getChildAt(9) is the tenth question.
        review.measure(0, 0);
        review.layout(0, 0, 1000, 10000);
        TextView lastAnswer = review.getChildAt(9).findViewById(R.id.yourAnswer);
        assertEquals("Wrong 9", lastAnswer.getText().toString());
        assertEquals("Right 9", ((TextView) review.getChildAt(9).findViewById(R.id.correctAnswer)).getText().toString());
        review.getChildAt(9).findViewById(R.id.btnReport).performClick();
        waitFor("the report", () -> server.getRecorded("reportedQuestions").size() == 1);
        // Question ids run from 1, so the tenth question reported has id 10.
        assertEquals(10, server.getRecorded("reportedQuestions").get(0).get("questionId").getAsInt());
    }

    /**
     * Registers a device of its own, then posts count entries with scores 150, 149 and so on down;
     * with 45 entries the lowest is 106.
     */
    private void postHighscores(int count) throws Exception {
        JsonObject device = post("/v1/devices", new JsonObject());
        String query = "?deviceId=" + device.getAsJsonObject("data").get("deviceId").getAsInt()
                + "&token=" + device.getAsJsonObject("data").get("token").getAsString();
        for (int i = 0; i < count; i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", "S");
            entry.addProperty("categoryId", Category.SEASON_1.getId());
            entry.addProperty("questionCount", 10);
            entry.addProperty("name", "Player " + i);
            entry.addProperty("score", 150 - i);
            post("/v1/highscores" + query, entry);
        }
    }

    /**
     * Uses HttpURLConnection directly, so the request needs no looper advancing; it returns the
     * parsed JSON body, and an error status makes getInputStream throw.
     */
    private JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new com.google.gson.JsonParser().parse(new java.io.InputStreamReader(connection.getInputStream())).getAsJsonObject();
    }

    @Test
    public void highscoresLoadWithRankSubmitANameAndLoadMorePages() throws Exception {
        startMain();
        postHighscores(45);
        SummaryActivity summary = showSummary(summaryIntent(GameType.NORMAL, player("You", 130, 9, 1), null));
        RecyclerView list = summary.findViewById(R.id.recycler_view_highscores);
        waitFor("the highscores", () -> isShown(summary, R.id.layout_highscores_inner));
        // Twenty seeded scores, 150 down to 131, lie above 130, so the player ranks #21.
        assertEquals("#21", text(summary, R.id.rank));
        // The first page holds 20 entries.
        assertEquals(20, list.getAdapter().getItemCount());

        // Material holds a snackbar queued behind the current one only weakly, so a garbage
        // collection can drop it: the personal best's snackbar closes before the score goes in.
        waitFor("the personal best", () -> hasText(summary.getWindow().getDecorView(), "New Personal Best!"));
        // Waiting for the personal best snackbar to close keeps it from being queued ahead of the
        // submission's snackbar.
        waitFor("the personal best to close", () -> !hasText(summary.getWindow().getDecorView(), "New Personal Best!"));
        summary.findViewById(R.id.btnSubmitHighscore).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) find(dialog.getWindow().getDecorView(), view -> view instanceof EditText);
        // An empty name must not submit; the dialog stays open.
        name.setText("");
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.performClick();
        assertTrue("an empty name keeps the dialog open", dialog.isShowing());
        name.setText("Robin");
        submit.performClick();
        assertFalse(dialog.isShowing());
        waitFor("the submitted score", () -> hasText(summary.getWindow().getDecorView(), "Your score was submitted!"));
        // The submitted name is kept as the last name used.
        assertEquals("Robin", PrefUtils.getLastNameUsed(app));

        // Records the last inserted range, to prove the second page is announced as an insertion
        // rather than a full refresh.
        int[] inserted = new int[2];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        summary.findViewById(R.id.btnLoadMoreHighscores).performClick();
        // A second page of 20 brings the list to 40.
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 40);
        assertArrayEquals("the new page is announced as inserted after the first", new int[]{20, 20}, inserted);
        list.measure(0, 0);
        // Tall enough for all 40 rows to exist as children.
        list.layout(0, 0, 1000, 20000);
        assertEquals(40, list.getChildCount());
        TextView robin = null;
        // Picks out the row carrying the submitted name among the 40.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.name);
            if (row.getText().toString().equals("Robin")) {
                robin = row;
            }
        }
        assertNotNull(robin);
        // The player's own entry is drawn in the secondary button colour.
        assertEquals(ContextCompat.getColor(app, R.color.secondary_button), robin.getCurrentTextColor());
    }

    @Test
    public void leavingWhileTheHighscoresLoadStillShowsThemOnReturn() {
        startMain();
        ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class,
                summaryIntent(GameType.NORMAL, player("You", 40, 4, 6), null)).setup();
        SummaryActivity summary = controller.get();
        advance(600);
        shadowOf(summary).clickMenuItem(R.id.action_skip);
        // The progress wheel shows that the highscore request is in flight.
        waitFor("the highscores request", () -> isShown(summary, R.id.progress_wheel_highscores));
        controller.pause().stop();
        // The request can finish during this second while the screen is stopped.
        advance(1000);
        controller.restart().resume();
        // After returning, the list must still show even though the answer arrived while stopped.
        waitFor("the highscores", () -> isShown(summary, R.id.layout_highscores_inner));
    }

    @Test
    public void aFailedHighscoreLoadShowsItsMessage() {
        startMain();
        // With the server gone before the summary opens, the highscore request can only fail.
        server.stop();
        SummaryActivity summary = showSummary(summaryIntent(GameType.NORMAL, player("You", 40, 4, 6), null));
        waitFor("the message", () -> isShown(summary, R.id.highscores_not_loaded_message));
    }

    @Test
    public void signedInPlayerGetsScoresAchievementsAndTheirScreens() {
        signIn();
        String name = ((QuizApplication) app).getPlayer().getDisplayName();
        // Ten correct, none wrong and a win against the opponent, so a perfect game and a first
        // win.
        SummaryActivity summary = showSummary(summaryIntent(GameType.MULTI,
                player(name, 140, 10, 0), (Opponent) player("opponent", 60, 5, 5)));

        waitFor("the new best", () -> hasText(summary.getWindow().getDecorView(), "New Personal Best!"));
        // The score goes to the high score leaderboard; the wins leaderboard may update later,
        // hence the wait below.
        assertEquals(140, Games.getSubmittedScore(app, summary.getString(R.string.leaderboard_high_score)));
        waitFor("the wins count", () -> Games.getSubmittedScore(app, summary.getString(R.string.leaderboard_wins)) == 1);
        assertEquals(10, Games.getAchievementSteps(app, summary.getString(R.string.achievement_correct_10_questions)));
        assertEquals(1, Games.getAchievementSteps(app, summary.getString(R.string.achievement_perfect_game)));
        assertEquals(1, Games.getAchievementSteps(app, summary.getString(R.string.achievement_win_1_game)));
        // The score is submitted without the dialog, and the list shows it at rank #1.
        waitFor("the automatic highscore", () -> hasText(summary.getWindow().getDecorView(), "#1"));

        // VIEW, the leaderboard and achievement buttons each start an activity for result.
        clickText(summary.getWindow().getDecorView(), "VIEW");
        advance(100);
        assertNotNull(shadowOf(summary).getNextStartedActivityForResult());
        assertTrue(isShown(summary, R.id.layoutGamesButtons));
        summary.findViewById(R.id.btnAchievements).performClick();
        advance(100);
        assertNotNull(shadowOf(summary).getNextStartedActivityForResult());
        summary.findViewById(R.id.btnLeaderboards).performClick();
        advance(100);
        assertNotNull(shadowOf(summary).getNextStartedActivityForResult());

        // The next Heads Up game reads the wins count back from the leaderboard.
        ((QuizApplication) app).setPlayWinCount(-1);
        // With the cached count cleared to -1, a value of 1 can only come from the wins
        // leaderboard.
        waitForQuestion(startGame(GameType.MULTI, Category.QUOTES).get());
        assertEquals(1, ((QuizApplication) app).getPlayWinCount());
    }

    @Test
    public void nativeAdShowsWithTheNonPersonalizedFlagUntilAdsAreRemoved() {
        startMain();
        SummaryActivity summary = showSummary(summaryIntent(GameType.NORMAL, player("You", 50, 5, 5), null));
        assertTrue(isShown(summary, R.id.my_native_ad_view));
        // Consent status always reports UNKNOWN here, and the ad request carries npa set to "1".
        assertEquals("1", summary.getAdsBundle().getString("npa"));

        ((QuizApplication) app).setDisplayAds(false);
        SummaryActivity noAds = showSummary(summaryIntent(GameType.NORMAL, player("You", 50, 5, 5), null));
        // With ads off the whole ad layout is hidden, not just the ad view.
        assertFalse(isShown(noAds, R.id.layout_ad));
    }
}
