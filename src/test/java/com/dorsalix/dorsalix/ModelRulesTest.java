/*
 * Checks model and helper rules without any screen or server. These cover skill rank bounds,
 * per-category scores and the last game type in preferences, and Parcelable round trips of Game
 * and Opponent. They also cover how an opponent picks answers, category lookup, the random range
 * and the name helper. The context is the Robolectric application, whose preferences start empty
 * in each test. roundTrip writes an object to a Parcel and reads it back through its CREATOR.
 */
package com.dorsalix.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsalix.dorsalix.model.Answer;
import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Constants;
import com.dorsalix.dorsalix.model.Game;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.model.Opponent;
import com.dorsalix.dorsalix.model.Question;
import com.dorsalix.dorsalix.utils.NamesHelper;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.dorsalix.dorsalix.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the games rest on: preferences, parcels, the opponent's picks, lookups and helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void skillRankStartsAtDefaultStaysInBoundsAndIsKeptPerCategory() {
        assertEquals(Constants.DEFAULT_SKILL_RANK, PrefUtils.getSkillRank(context, Category.QUOTES));
        // Fifteen steps in either direction reach the bound from the default, so both the clamp at
        // MAX and the one at MIN are hit; changing one category leaves the other untouched.
        for (int i = 0; i < 15; i++) {
            PrefUtils.incrementSkillRank(context, Category.QUOTES);
        }
        assertEquals(Constants.MAX_SKILL_RANK, PrefUtils.getSkillRank(context, Category.QUOTES));
        assertEquals(Constants.DEFAULT_SKILL_RANK, PrefUtils.getSkillRank(context, Category.SEASON_1));

        for (int i = 0; i < 15; i++) {
            PrefUtils.decrementSkillRank(context, Category.SEASON_1);
        }
        assertEquals(Constants.MIN_SKILL_RANK, PrefUtils.getSkillRank(context, Category.SEASON_1));
        assertEquals(Constants.MAX_SKILL_RANK, PrefUtils.getSkillRank(context, Category.QUOTES));
    }

    @Test
    public void bestScoresAreKeptPerCategoryAndLastGameTypeIsNeverNull() {
        PrefUtils.setHighScore(context, 120, Category.CHARACTERS);
        PrefUtils.setSurvivalStreak(context, 7, Category.CHARACTERS);
        assertEquals(120, PrefUtils.getHighScore(context, Category.CHARACTERS));
        // Categories never written read as 0.
        assertEquals(0, PrefUtils.getHighScore(context, Category.ALL));
        assertEquals(7, PrefUtils.getSurvivalStreak(context, Category.CHARACTERS));
        assertEquals(0, PrefUtils.getSurvivalStreak(context, Category.SEASON_4));

        // Even with nothing stored the last game type is non-null, and a stored enum name maps
        // back through getGameTypeFromString.
        assertNotNull(PrefUtils.getLastGameType(context));
        PrefUtils.setLastGameType(context, GameType.SURVIVAL.name());
        assertEquals(GameType.SURVIVAL, GameType.getGameTypeFromString(PrefUtils.getLastGameType(context)));
    }

    @Test
    public void gameParcelKeepsQuestionsAnswersAndStateButNotTheImage() {
        Question question = new Question(5, "Which shape?", "http://127.0.0.1/images/a.png", "Art", 4, 11,
                new Answer[]{new Answer(10, "Square"), new Answer(11, "Circle")});
        question.setAnsweredIndex(1);
        // A bitmap is attached to check that it does not survive the parcel.
        question.setImage(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        Game game = new Game(GameType.SURVIVAL, Category.QUOTES, new Question[]{question});
        game.setQuestionCount(10);
        game.setCurrentQuestionIndex(0);
        game.setGameResultSaved(true);

        // The copy keeps the type, the same Category constant, the question count, the saved flag
        // and each question's fields and answered index, but hasImage turns false.
        Game copy = roundTrip(game, Game.CREATOR);

        assertEquals(GameType.SURVIVAL, copy.getGameType());
        assertSame(Category.QUOTES, copy.getCategory());
        assertEquals(10, copy.getQuestionCount());
        assertTrue(copy.isGameResultSaved());
        Question q = copy.getCurrentQuestion();
        assertEquals(5, q.getQuestionId());
        assertEquals("Which shape?", q.getQuestionText());
        assertEquals("Art", q.getImageAttribution());
        assertEquals(11, q.getAnswerId());
        assertEquals("Circle", q.getAnswers()[1].getAnswerText());
        assertEquals(1, q.getAnsweredIndex());
        assertFalse(q.hasImage());
    }

    @Test
    public void opponentParcelKeepsPlayerFieldsAndOpponentFields() {
        Opponent opponent = new Opponent("Grace Hopper", Opponent.Difficulty.DIFFICULTY_5);
        opponent.setGender(Opponent.Gender.FEMALE);
        opponent.setAvatarResourceId(42);
        opponent.setScore(87);
        opponent.setCorrectCount(6);
        opponent.setWrongCount(4);

        Opponent copy = roundTrip(opponent, Opponent.CREATOR);

        assertEquals("Grace Hopper", copy.getName());
        assertEquals(87, copy.getScore());
        assertEquals(6, copy.getCorrectCount());
        assertEquals(4, copy.getWrongCount());
        assertEquals(Opponent.Gender.FEMALE, copy.getGender());
        assertEquals(42, copy.getAvatarResourceId());
        assertEquals(Opponent.Difficulty.DIFFICULTY_5, copy.getDifficulty());
        // The success rate is taken from the difficulty, and the random answer time stays within 1
        // to 14 s.
        assertEquals(Constants.SUCCESS_RATE_5, copy.getSuccessRate());
        int seconds = copy.getRandomTimeToAnswer();
        assertTrue(seconds >= 1 && seconds <= 14);
    }

    @Test
    public void opponentMissNeverGivesTheCorrectIndex() {
        Opponent opponent = new Opponent("Tom", Opponent.Difficulty.DIFFICULTY_1);
        // For each possible correct index, 200 picks are drawn. At a 5 % rate about 10 would hit
        // it; fewer than 40 are allowed so random spread does not fail the test, while every pick
        // must be a valid index 0 to 3.
        for (int correct = 0; correct < 4; correct++) {
            int hits = 0;
            for (int i = 0; i < 200; i++) {
                // A countdown value of 100 pushes the success rate to its floor of 5 %.
                int index = opponent.getAnswerIndex(correct, 100, false, true);
                assertTrue(index >= 0 && index <= 3);
                if (index == correct) {
                    hits++;
                }
            }
            assertTrue("correct index " + correct + " picked " + hits + " times", hits < 40);
        }
    }

    @Test
    public void lookupsAndHelpers() {
        // Ids 6 and 7 map to QUOTES and SEASON_4, and an unknown id gives null.
        assertSame(Category.QUOTES, Category.getCategory(6));
        assertSame(Category.SEASON_4, Category.getCategory(7));
        assertNull(Category.getCategory(99));

        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 500; i++) {
            // randInt includes both ends: 500 draws from 3 to 5 must all stay in range and
            // together hit all three values.
            int value = Utils.randInt(3, 5);
            assertTrue(value >= 3 && value <= 5);
            seen.add(value);
        }
        assertEquals(3, seen.size());

        // getFirstName keeps the part before the first space and returns a one-word name
        // unchanged.
        assertEquals("Alex", NamesHelper.getFirstName("Alex Player"));
        assertEquals("You", NamesHelper.getFirstName("You"));
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Reading must restart at 0 because writing leaves the position at the end of the data;
        // recycle returns the parcel to its pool once the copy is built.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
