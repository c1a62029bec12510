/*
 * Plays whole games in GameActivity against the local quiz server and checks the rules three ways:
 * on screen, in the extras handed to the summary, and in the requests the server records. Each
 * test first starts the main screen, then starts a game of a given type and category, waits for a
 * question and answers it. Simulated time is advanced to drive the countdown.
 * nextQuestionOrSummary is the common step after each answer: it waits until the activity either
 * expects a new answer or is finishing, and returns the summary intent only in the second case.
 * This lets loops play on until the game ends without knowing its length.
 */
package com.dorsalix.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Game;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.model.Opponent;
import com.dorsalix.dorsalix.model.Player;
import com.dorsalix.dorsalix.model.Question;
import com.dorsalix.dorsalix.ui.GameActivity;
import com.dorsalix.dorsalix.ui.SummaryActivity;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

public class GameActivityTest extends QuizTestBase {

    /**
     * Waits for the next question, or for the summary once the game is over.
     */
    private Intent nextQuestionOrSummary(GameActivity activity) {
        // The condition is also true while the current question is still unanswered, so calling
        // this before answering returns at once with null.
        waitFor("the next question or the summary after " + activity.getTitle(),
                () -> activity.isFinishing() || game(activity).isExpectingAnswer());
        // getNextStartedActivity removes the intent it returns from the started list, so a second
        // call on the same finished activity would not return it again.
        return activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
    }

    private static int score(GameActivity activity) {
        return Integer.parseInt(text(activity, R.id.lblResult).replace("+", ""));
    }

    @Test
    public void normalGameScoresByTimeLeftReportsEachAnswerAndEndsOnTheSummary() {
        startMain();
        GameActivity activity = startGame(GameType.NORMAL, Category.QUOTES).get();
        waitForQuestion(activity);
        assertEquals(10, game(activity).getQuestions().length);
        assertEquals("Question 1/10", activity.getTitle().toString());

        answer(activity, true);                          // 15 s left: 15 points
        assertEquals("+15", text(activity, R.id.lblResult));
        nextQuestionOrSummary(activity);
        advance(2500);                                   // 13 s left: 13 points
        answer(activity, true);
        assertEquals("+13", text(activity, R.id.lblResult));
        nextQuestionOrSummary(activity);
        // The third answer is wrong, and the loop below answers every remaining question right, so
        // the totals are 9 correct and 1 wrong.
        answer(activity, false);

        Intent summary = null;
        // Loops until nextQuestionOrSummary yields the summary intent, answering each question it
        // reaches correctly; 7 questions remain after the first three.
        while (summary == null) {
            summary = nextQuestionOrSummary(activity);
            if (summary == null) {
                answer(activity, true);
            }
        }

        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        Player you = summary.getParcelableExtra("you");
        assertEquals(9, you.getCorrectCount());
        assertEquals(1, you.getWrongCount());
        // Worked score: 15 and 13 for the two timed answers, 0 for the wrong one, and 15 for each
        // of the 7 fast correct answers, 133 in all.
        assertEquals(15 + 13 + 7 * 15, you.getScore());
        waitFor("the game result", () -> server.getRecorded("games").size() == 1);
        // Reports may still be arriving after the game result, so the wait accepts 10 or more and
        // the next line pins the count to exactly one per question.
        waitFor("each answer's report", () -> server.getRecorded("answeredQuestions").size() >= 10);
        assertEquals(10, server.getRecorded("answeredQuestions").size());
        JsonObject result = server.getRecorded("games").get(0);
        // A normal game is recorded with type S and the same score the summary shows; afterwards
        // the QUOTES skill rank must be 4 and one game counted as played.
        assertEquals("S", result.get("type").getAsString());
        assertEquals(you.getScore(), result.get("score").getAsInt());
        assertEquals(4, PrefUtils.getSkillRank(app, Category.QUOTES));
        assertEquals(1, PrefUtils.getGamesPlayedCount(app));
    }

    @Test
    public void leavingWhileTheQuestionsLoadStillStartsTheGameOnReturn() {
        startMain();
        ActivityController<GameActivity> controller = startGame(GameType.NORMAL, Category.QUOTES);
        // The activity is stopped before the questions arrive and 1 s passes, so the load result
        // comes in while it is in the background; the game must still reach its first question
        // after restart and resume.
        controller.pause().stop();
        advance(1000);
        controller.restart().resume();
        waitForQuestion(controller.get());
    }

    @Test
    public void eachLifelineWorksOncePerGame() {
        startMain();
        GameActivity activity = startGame(GameType.NORMAL, Category.SEASON_1).get();
        waitForQuestion(activity);
        // The correct index is read from the game model so the test can check that the 50/50 never
        // blanks it.
        int correct = game(activity).getCorrectAnswerIndex();
        int[] labels = {R.id.lblAnswerA, R.id.lblAnswerB, R.id.lblAnswerC, R.id.lblAnswerD};

        // The 50/50 lifeline must blank exactly two answer labels, none of them the correct one.
        activity.findViewById(R.id.fab50).performClick();
        int blank = 0;
        for (int i = 0; i < 4; i++) {
            if (text(activity, labels[i]).isEmpty()) {
                blank++;
                assertFalse(i == correct);
            }
        }
        assertEquals(2, blank);

        // Audience lifeline: all four percent labels are shown, answers removed by the 50/50 get 0
        // %, and the four values add up to 100.
        activity.findViewById(R.id.fabAudience).performClick();
        int[] percents = {R.id.lblPercentIndicatorA, R.id.lblPercentIndicatorB, R.id.lblPercentIndicatorC, R.id.lblPercentIndicatorD};
        int total = 0;
        for (int i = 0; i < 4; i++) {
            assertTrue(isShown(activity, percents[i]));
            int percent = Integer.parseInt(text(activity, percents[i]).replace("%", ""));
            if (text(activity, labels[i]).isEmpty()) {
                assertEquals(0, percent);
            }
            total += percent;
        }
        assertEquals(100, total);

        // After 6 s of the countdown the label reads 10'; the time lifeline then puts 15' back.
        advance(6000);
        assertEquals("10'", text(activity, R.id.lblTimeLeft));
        activity.findViewById(R.id.fabTime).performClick();
        advance(100);
        assertEquals("15'", text(activity, R.id.lblTimeLeft));
        // The answer still scores +10 although the label was reset to 15'.
        answer(activity, true);
        assertEquals("+10", text(activity, R.id.lblResult));

        // On the next question each lifeline button is disabled, since every one was already used
        // in this game.
        nextQuestionOrSummary(activity);
        for (int id : new int[]{R.id.fab50, R.id.fabTime, R.id.fabAudience}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void noAnswerIn15SecondsIsAWrongAnswerShownAsTimesUpAndNotReported() {
        startMain();
        GameActivity activity = startGame(GameType.NORMAL, Category.SEASON_2).get();
        waitForQuestion(activity);
        // Letting 16.5 s pass without an answer goes beyond the 15 s countdown.
        advance(16500);

        assertEquals(activity.getString(R.string.times_up), text(activity, R.id.lblResult));
        // An unanswered question holds 999 as its answered index, which sets it apart from the
        // answer indices 0 to 3.
        assertEquals(999, game(activity).getQuestions()[0].getAnsweredIndex());
        assertFalse(game(activity).isExpectingAnswer());
        nextQuestionOrSummary(activity);
        // A timed-out question sends no answer report, so the server has recorded none.
        assertEquals(0, server.getRecorded("answeredQuestions").size());
    }

    @Test
    public void headsUpGamePlaysAgainstTheOpponentAndRecordsTheResult() {
        startMain();
        GameActivity activity = startGame(GameType.MULTI, Category.CHARACTERS).get();
        // The heads-up game's title is fixed rather than numbered per question.
        assertEquals("Heads Up!", activity.getTitle().toString());
        waitForQuestion(activity);
        // The opponent label holds the first word of the opponent's full name; it is compared
        // later with the name in the summary's opponent extra.
        String opponentName = text(activity, R.id.lblOpponent);
        assertFalse(opponentName.isEmpty());

        Intent summary = null;
        boolean opponentPickShown = false;
        // Every question is answered correctly, and after each answer the test waits for the
        // opponent's side before moving on.
        while (summary == null) {
            answer(activity, true);
            // && binds tighter than ||, so this means finishing, or else both no answer expected
            // and an opponent pick shown.
            waitFor("the opponent's answer", () -> activity.isFinishing() || !game(activity).isExpectingAnswer()
                    && isOpponentPickShown(activity));
            // Collected with |= because the last round may end by finishing, and then the
            // indicators are not checked.
            opponentPickShown |= isOpponentPickShown(activity);
            summary = nextQuestionOrSummary(activity);
        }

        assertTrue(opponentPickShown);
        Player you = summary.getParcelableExtra("you");
        Opponent opponent = summary.getParcelableExtra("opponent");
        assertEquals(opponentName, opponent.getName().split(" ")[0]);
        // The opponent answers all 10 questions, each counted once as correct or wrong.
        assertEquals(10, opponent.getCorrectCount() + opponent.getWrongCount());
        // The expected letter follows the scores: W when yours is higher, L when lower, T on a
        // tie. The same letter picks which per-category counter in the default shared preferences
        // must now be 1.
        String expected = you.getScore() > opponent.getScore() ? "W" : you.getScore() < opponent.getScore() ? "L" : "T";
        waitFor("the game result", () -> server.getRecorded("games").size() == 1);
        assertEquals(expected, server.getRecorded("games").get(0).get("result").getAsString());
        String counter = expected.equals("W") ? "winCount_" : expected.equals("L") ? "lossCount_" : "tieCount_";
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(counter + Category.CHARACTERS.getId(), 0));
    }

    private static boolean isOpponentPickShown(GameActivity activity) {
        // Any one of the four indicators being shown counts as the opponent's pick being
        // displayed.
        for (int id : new int[]{R.id.opponentIndicatorA, R.id.opponentIndicatorB, R.id.opponentIndicatorC, R.id.opponentIndicatorD}) {
            if (isShown(activity, id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void survivalLoadsMoreQuestionsOffersTheVideoOnceAndEndsOnAWrongAnswer() {
        startMain();
        GameActivity activity = startGame(GameType.SURVIVAL, Category.SEASON_4).get();
        waitForQuestion(activity);
        // Twelve correct answers go past the end of the first ten questions, so a second batch
        // must have been loaded, bringing the array to 20; survival titles carry no total.
        for (int i = 0; i < 12; i++) {
            answer(activity, true);
            nextQuestionOrSummary(activity);
        }
        assertEquals(20, game(activity).getQuestions().length);
        assertEquals("Question 13", activity.getTitle().toString());

        // The first wrong answer in survival opens the Keep Playing? offer instead of ending the
        // game.
        answer(activity, false);
        waitFor("the video offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Keep Playing?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button accepts the rewarded video.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The rewarded video was watched: the same question is played again.
        nextQuestionOrSummary(activity);
        assertEquals("Question 13", activity.getTitle().toString());
        // A second wrong answer on the replayed question ends the game with no second offer, so
        // the next step yields the summary.
        answer(activity, false);
        Intent summary = nextQuestionOrSummary(activity);

        assertNotNull(summary);
        Player you = summary.getParcelableExtra("you");
        // The 12 correct answers before the misses are kept, and the game is recorded with type V.
        assertEquals(12, you.getCorrectCount());
        waitFor("the game result", () -> server.getRecorded("games").size() == 1);
        assertEquals("V", server.getRecorded("games").get(0).get("type").getAsString());
    }

    @Test
    public void backMidGameAsksAndQuittingHeadsUpCountsALoss() {
        startMain();
        GameActivity normal = startGame(GameType.NORMAL, Category.ALL).get();
        // Back pressed before any question is loaded finishes the activity with no dialog.
        normal.onBackPressed();
        assertTrue("before the start back just leaves", normal.isFinishing());

        normal = startGame(GameType.NORMAL, Category.ALL).get();
        waitForQuestion(normal);
        // Once a normal game is running, back asks End Game, and the negative button keeps the
        // game going.
        normal.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End Game", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(100);
        assertFalse(normal.isFinishing());

        GameActivity headsUp = startGame(GameType.MULTI, Category.ALL).get();
        waitForQuestion(headsUp);
        // In heads-up the dialog is titled Quit Game, and confirming counts as a loss. The ALL
        // loss counter becomes 1, the ALL skill rank drops to 2 and a game report is still sent.
        headsUp.onBackPressed();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit Game", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(100);

        assertTrue(headsUp.isFinishing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("lossCount_" + Category.ALL.getId(), 0));
        assertEquals(2, PrefUtils.getSkillRank(app, Category.ALL));
        waitFor("the quit game report", () -> server.getRecorded("games").size() == 1);
    }

    /**
     * Starts games until the first draw holds an image question; the first game of an install
     * never asks for images.
     */
    private GameActivity startGameWithImageQuestion(GameType type) {
        // Raising the played-games count first makes the next game not the first of the install,
        // so image questions can be drawn.
        PrefUtils.incrementGamesPlayedCount(app);
        // Up to 10 games are tried. A game whose draw has no image question is paused, stopped and
        // destroyed before the next try, and after 10 such games the test fails.
        for (int attempt = 0; attempt < 10; attempt++) {
            ActivityController<GameActivity> controller = startGame(type, Category.CHARACTERS);
            GameActivity activity = controller.get();
            // Only the question list is awaited here, not the first question, because the image
            // URLs are known once the list is set.
            waitFor("the questions", () -> game(activity).getQuestions() != null);
            for (Question question : game(activity).getQuestions()) {
                if (question.getImageUrl() != null) {
                    return activity;
                }
            }
            controller.pause().stop().destroy();
        }
        throw new AssertionError("no image question drawn");
    }

    @Test
    public void imageQuestionsShowTheirImagesFromTheSecondGameAndTheAttributionAfterAnswering() {
        startMain();
        GameActivity activity = startGameWithImageQuestion(GameType.NORMAL);
        waitForQuestion(activity);
        // Once the first question shows, every question with an image URL must have its image, and
        // none without a URL may have one.
        Question[] questions = game(activity).getQuestions();
        for (Question question : questions) {
            assertEquals(question.getImageUrl() != null, question.hasImage());
        }

        // Correct answers are used to skip ahead; the loop stops at the first image question.
        while (!game(activity).getCurrentQuestion().hasImage()) {
            answer(activity, true);
            nextQuestionOrSummary(activity);
        }
        assertTrue(isShown(activity, R.id.questionImage));
        assertEquals(game(activity).getCurrentQuestion().getQuestionText(), text(activity, R.id.lblImageQuestion));
        answer(activity, true);
        assertEquals("\u00a9 " + game(activity).getCurrentQuestion().getImageAttribution(), text(activity, R.id.lblImageQuestion));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the real bytes, so an image that fails to load fails to decode
    public void aFailedImageFallsBackToTextOnlyQuestions() {
        startMain();
        // Images are not served while the game with an image question loads and are served again
        // before play goes on. The test still expects every question, including the next survival
        // batch, to have no image URL.
        server.setServeImages(false);
        GameActivity activity = startGameWithImageQuestion(GameType.SURVIVAL);
        waitForQuestion(activity);
        server.setServeImages(true);
        // The next survival batch stays text-only too, so it loads and the game goes on.
        for (int i = 0; i < 10; i++) {
            answer(activity, true);
            nextQuestionOrSummary(activity);
        }
        // Ten correct answers reach question 11, which needs the next survival batch to have
        // loaded.
        assertEquals("Question 11", activity.getTitle().toString());
        for (Question question : game(activity).getQuestions()) {
            assertNull(question.getImageUrl());
        }
    }

    @Test
    public void apiDownOffersTryAgainAndARejectedTokenRegistersTheDeviceAgain() throws Exception {
        startMain();
        // The port is kept so the new server can come back on the address the app already has
        // stored.
        int port = server.getPort();
        String oldToken = PrefUtils.getToken(app);
        server.stop();

        GameActivity activity = startGame(GameType.NORMAL, Category.SEASON_3).get();
        // With the server stopped, the game's request fails and a snackbar with Can't connect.
        // appears.
        waitFor("the snackbar", () -> hasText(activity.getWindow().getDecorView(), "Can't connect."));

        // The server comes back without the old device, so the token is rejected.
        server = quizapi.QuizApiServer.start(port);
        // TRY AGAIN retries. The fresh server rejects the old token, so the app must register
        // again and store a different token before the question can load.
        clickText(activity.getWindow().getDecorView(), "TRY AGAIN");
        waitForQuestion(activity);
        assertNotNull(PrefUtils.getToken(app));
        assertNotEquals(oldToken, PrefUtils.getToken(app));
    }

    @Test
    public void soundEffectsPlayWhenTheSettingIsOnAndVolumeKeysAdjustTheVolume() throws Exception {
        startMain();
        GameActivity activity = startGame(GameType.NORMAL, Category.QUOTES).get();
        waitForQuestion(activity);
        answer(activity, true);
        // The SoundPool is read through reflection from the private field mSound, so the
        // Robolectric shadow can report which raw resources were played.
        Field field = GameActivity.class.getDeclaredField("mSound");
        field.setAccessible(true);
        assertTrue(shadowOf((SoundPool) field.get(activity)).wasResourcePlayed(R.raw.sound_correct));

        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Volume is set to half the music stream's maximum so a step down is possible; the handled
        // key must lower it by exactly one.
        int volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With soundEnabled false, a new game plays no wrong-answer sound and leaves the volume
        // key unhandled, returning false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("soundEnabled", false).apply();
        GameActivity quiet = startGame(GameType.NORMAL, Category.QUOTES).get();
        waitForQuestion(quiet);
        answer(quiet, false);
        assertFalse(shadowOf((SoundPool) field.get(quiet)).wasResourcePlayed(R.raw.sound_wrong));
        assertFalse(quiet.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}
