/*
 * Exercises the main screen in four areas: device registration on start, the sign-in prompt and
 * how often it returns, the new-game dialog, and the remove-ads flow with its billing answers. The
 * new-game dialog picks a category and game type and launches GameActivity. It is found through
 * the fragment tag newGame after tapping play. Category picks go through the grid's item click,
 * using the view the grid's own adapter builds. Confetti is detected by counting children of the
 * main layout.
 */
package com.dorsalix.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.ui.GameActivity;
import com.dorsalix.dorsalix.ui.MainActivity;
import com.dorsalix.dorsalix.ui.QuizApplication;
import com.dorsalix.dorsalix.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import billing.Billing;

public class MainActivityTest extends QuizTestBase {

    private DialogFragment openNewGameDialog(MainActivity main) {
        main.findViewById(R.id.btnMainPlay).performClick();
        // The lookup is repeated until the fragment appears, because showing a dialog fragment is
        // committed later, not during the click.
        waitFor("the new game dialog", () -> main.getSupportFragmentManager().findFragmentByTag("newGame") != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("newGame");
    }

    private void pickCategory(View dialogView, Category category) {
        GridView grid = dialogView.findViewById(R.id.gvCategoryList);
        // The grid position is the enum ordinal, so this relies on the grid listing categories in
        // declaration order; performItemClick fires the grid's listener as a tap would.
        int position = category.ordinal();
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void startRegistersTheDeviceAndPlayOpensTheNewGameDialog() {
        MainActivity main = startMain();
        assertNotNull(PrefUtils.getToken(main));

        DialogFragment dialog = openNewGameDialog(main);
        GridView grid = dialog.requireView().findViewById(R.id.gvCategoryList);
        // The grid offers one cell per Category value.
        assertEquals(Category.values().length, grid.getAdapter().getCount());
        assertTrue(grid.isShown());
    }

    @Test
    public void signInScreenShowsUntilCancelledTwiceAndASignInHandsThePlayerOn() {
        // Each of the first two starts opens the sign-in screen for a result. Cancelling it is
        // delivered back through receiveResult, and each cancel raises the stored cancel count.
        for (int cancelled = 0; cancelled < 2; cancelled++) {
            MainActivity main = startMain();
            ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
            assertNotNull("sign-in screen after " + cancelled + " cancels", signIn);
            shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        }
        assertEquals(2, PrefUtils.getSignInCancelledCount(app));
        // After two cancels the next start opens no sign-in screen and no player is set.
        MainActivity main = startMain();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(((QuizApplication) app).getPlayer());

    }

    @Test
    public void signInThroughTheScreenHandsThePlayerOnAndTheNextStartIsSilent() {
        MainActivity main = startMain();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // A successful result with an empty intent is enough for the app to set a player with a
        // display name; the next start then needs no sign-in screen.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        waitFor("the player", () -> ((QuizApplication) app).getPlayer() != null);
        assertNotNull(((QuizApplication) app).getPlayer().getDisplayName());

        MainActivity next = startMain();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void newGameDialogPicksCategoryAndTypeAndStartsTheGame() {
        MainActivity main = startMain();
        DialogFragment dialog = openNewGameDialog(main);
        View view = dialog.requireView();

        // Two categories are picked in turn. Each pick must show the game layout with that
        // category's name and background colour, and back on the dialog must return to the grid.
        for (Category category : new Category[]{Category.QUOTES, Category.SEASON_2}) {
            pickCategory(view, category);
            assertTrue(view.findViewById(R.id.layoutGame).isShown());
            assertFalse(view.findViewById(R.id.layoutCategory).isShown());
            assertEquals(category.getName(), ((TextView) view.findViewById(R.id.lblCategoryName)).getText().toString());
            assertEquals(ContextCompat.getColor(main, category.getBackgroundColor()),
                    ((ColorDrawable) view.findViewById(R.id.layoutCategoryHeader).getBackground()).getColor());

            // Back returns to the grid.
            dialog.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(view.findViewById(R.id.layoutCategory).isShown());
            assertFalse(view.findViewById(R.id.layoutGame).isShown());
        }

        pickCategory(view, Category.SEASON_3);
        int[] buttons = {R.id.btnHeadsUp, R.id.btnNormal, R.id.btnSurvival};
        int[] checks = {R.id.imgCheck1, R.id.imgCheck2, R.id.imgCheck3};
        int[] descriptions = {R.string.game_desc_heads_up, R.string.game_desc_normal, R.string.game_desc_survival};
        // Tapping each type button shows only its own check mark, with the others INVISIBLE rather
        // than GONE, plus its description; the last tap leaves SURVIVAL chosen.
        for (int i = 0; i < 3; i++) {
            view.findViewById(buttons[i]).performClick();
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? View.VISIBLE : View.INVISIBLE, view.findViewById(checks[j]).getVisibility());
            }
            assertEquals(main.getString(descriptions[i]), ((TextView) view.findViewById(R.id.lblGameDesc)).getText().toString());
        }

        // Children of the main layout are counted before playing, because confetti pieces would
        // raise the count; starting a game must add none.
        int piecesBefore = ((ViewGroup) main.findViewById(R.id.layoutMain)).getChildCount();
        view.findViewById(R.id.btnPlay).performClick();
        waitFor("the dialog to close", () -> main.getSupportFragmentManager().findFragmentByTag("newGame") == null);
        assertEquals("no confetti over a new game", piecesBefore, ((ViewGroup) main.findViewById(R.id.layoutMain)).getChildCount());

        // The launch intent carries the type as the enum name and the category as its id.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(GameType.SURVIVAL.name(), started.getStringExtra("gameType"));
        assertEquals(Category.SEASON_3.getId(), started.getIntExtra("categoryId", 0));

        // The choice is remembered at the next open; closing without a game plays the confetti.
        View reopened = openNewGameDialog(main).requireView();
        // The reopened dialog keeps the survival check from the last choice.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.imgCheck3).getVisibility());
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.imgCheck1).getVisibility());
        DialogFragment second = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("newGame");
        // Closing this dialog with back, with no game started, is what must bring the confetti.
        second.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor("the confetti", () -> ((ViewGroup) main.findViewById(R.id.layoutMain)).getChildCount() > piecesBefore);
    }

    @Test
    public void removeAdsAnswersUnpaidAndAdsStay() {
        MainActivity main = startMain();
        View view = openNewGameDialog(main).requireView();
        assertTrue(view.findViewById(R.id.btnRemoveAds).isShown());

        view.findViewById(R.id.btnRemoveAds).performClick();
        // Without payment the billing answer says ads stay on, ads keep showing and the remove-ads
        // entry stays visible.
        waitFor("the billing answer", () -> hasText(main.getWindow().getDecorView(), "ads stay on"));
        assertTrue(((QuizApplication) app).displayAds());
        assertTrue(main.getRemoveAdsVisible());

        // Once billing reports paid, removeAds turns ads off, and the reopened dialog hides the
        // button with GONE.
        Billing.setPaidForTest(true);
        main.removeAds();
        waitFor("the paid answer", () -> !((QuizApplication) app).displayAds());
        View reopened = openNewGameDialog(main).requireView();
        assertEquals(View.GONE, reopened.findViewById(R.id.btnRemoveAds).getVisibility());
    }
}
