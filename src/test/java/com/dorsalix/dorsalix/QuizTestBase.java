package com.dorsalix.dorsalix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Game;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.ui.GameActivity;
import com.dorsalix.dorsalix.ui.MainActivity;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.Selector;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import billing.Billing;
import quizapi.QuizApiServer;

/**
 * Runs each test against its own quiz API replacement on 127.0.0.1, with the app's API URL
 * setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeForIon.class)
public abstract class QuizTestBase {
    protected static final int[] ANSWER_BUTTONS = {R.id.btnAnswerA, R.id.btnAnswerB, R.id.btnAnswerC, R.id.btnAnswerD};

    protected QuizApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Frames run only as the test advances the clock; otherwise a running animation moves
        // the clock on by itself.
        ShadowChoreographer.setPaused(true);
        // Material's snackbar queue outlives the test that filled it (Robolectric resets the
        // looper but not this singleton): a snackbar still current there would hold back every
        // snackbar of this test.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        server = QuizApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        PrefUtils.setApiUrl(app, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        Billing.setPaidForTest(false);
    }

    /**
     * Runs the main looper in 100 ms steps of its clock, with short real sleeps for the HTTP
     * client's own threads, until the condition holds.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            advance(100);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Moves the test's clock on and wakes Ion's event loop, as Robolectric wakes its own loopers
     * when the clock moves. androidasync can lose a wakeup (one that lands between its queue check
     * and its selectNow is cleared by it), and work posted then waits for the next I/O or timer.
     * The selector is woken directly: a post would go through androidasync's one wakeup thread,
     * which can stall for a second on the same race.
     */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Field selectorField = AsyncServer.class.getDeclaredField("mSelector");
            selectorField.setAccessible(true);
            Object selector = selectorField.get(Ion.getDefault(app).getServer());
            if (selector != null) {
                Method getSelector = selector.getClass().getMethod("getSelector");
                getSelector.setAccessible(true);
                ((Selector) getSelector.invoke(selector)).wakeup();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The start: MainActivity, which registers the device with the API.
     */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(100);
        waitFor("device registration", () -> PrefUtils.getDeviceId(app) > 0);
        return main;
    }

    protected ActivityController<GameActivity> startGame(GameType type, Category category) {
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra("gameType", type.name())
                .putExtra("categoryId", category.getId());
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    protected static Game game(GameActivity activity) {
        try {
            Field field = GameActivity.class.getDeclaredField("mGame");
            field.setAccessible(true);
            return (Game) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void waitForQuestion(GameActivity activity) {
        waitFor("a question", () -> game(activity) != null && game(activity).isStarted() && game(activity).isExpectingAnswer());
    }

    /**
     * Taps the correct answer, or the first wrong one, of the current question.
     */
    protected void answer(GameActivity activity, boolean correct) {
        int correctIndex = game(activity).getCorrectAnswerIndex();
        int index = correct ? correctIndex : (correctIndex + 1) % 4;
        activity.findViewById(ANSWER_BUTTONS[index]).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    protected static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * The first view, depth first from the root, that matches.
     */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static boolean hasText(View root, String text) {
        return find(root, view -> view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().contains(text)) != null;
    }

    protected static void clickText(View root, String text) {
        find(root, view -> view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().equals(text)).performClick();
    }
}
