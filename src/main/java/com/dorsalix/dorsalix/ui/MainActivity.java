/*
 * Main screen. On creation it shows the layout, wires the play button to the new game dialog,
 * requests a device registration and starts a silent Play Games sign-in. If the silent sign-in
 * fails, the interactive one is launched unless the player has already cancelled it enough times.
 * A successful sign-in on either path ends in onConnected, which stores the Play Games player on
 * the application object. The activity also offers the remove-ads purchase and a confetti burst
 * drawn over mLayoutMain.
 */
package com.dorsalix.dorsalix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Constants;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.dorsalix.dorsalix.utils.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import billing.Billing;

/**
 * The launcher: registers the device, signs in to Play Games and opens the new game dialog.
 */
public class MainActivity extends ToolbarActivity {
    /**
     * Matched in onActivityResult to pick out the sign-in result; it differs from the 9002 used in
     * ToolbarActivity.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String REMOVE_ADS_PRODUCT_ID = "remove_ads";
    /**
     * Opaque ARGB colours, one picked at random for each confetti piece.
     */
    private static final int[] CONFETTI_COLORS = {
            0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA, 0xFFFB8C00
    };

    private FrameLayout mLayoutMain;
    private GoogleSignInClient mSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeToolbar(false);

        mLayoutMain = findViewById(R.id.layoutMain);
        findViewById(R.id.btnMainPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewGameDialog.newInstance().show(getSupportFragmentManager(), "newGame");
            }
        });

        // The first game can only load questions once the device is registered.
        getDevice(null, false, null, null);

        // Play Games sign-in options, shared by the silent and the interactive sign-in.
        mSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        signInSilently();
    }

    private void signInSilently() {
        mSignInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    onConnected(task.getResult());
                }
                else if (PrefUtils.getSignInCancelledCount(MainActivity.this) < Constants.MAX_SIGN_IN_CANCELLED_COUNT) {
                    startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // Any unsuccessful result, whether the player backed out or an error occurred, counts
            // as a cancellation.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                onConnected(task.getResult());
            }
            else {
                PrefUtils.incrementSignInCancelledCount(this);
            }
        }
    }

    private void onConnected(GoogleSignInAccount account) {
        // Only success stores the player on QuizApplication; a failed lookup leaves the stored
        // player unchanged.
        Games.getPlayersClient(this, account).getCurrentPlayer().addOnSuccessListener(this, new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                ((QuizApplication) getApplication()).setPlayer(player);
            }
        });
    }

    public boolean getRemoveAdsVisible() {
        // Tied to the application's ad flag, so the option disappears once removeAds has recorded
        // a paid purchase.
        return ((QuizApplication) getApplication()).displayAds();
    }

    public void removeAds() {
        Billing.purchase(this, REMOVE_ADS_PRODUCT_ID, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseFinished(boolean paid) {
                // Only a paid purchase turns ads off; the snackbar is shown in both cases.
                if (paid) {
                    ((QuizApplication) getApplication()).setDisplayAds(false);
                }
                Snackbar.make(mLayoutMain, paid ? "Ads removed. Thank you!" : "Purchase not completed, ads stay on.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A short burst of coloured pieces falling over the main screen.
     */
    public void startConfetti() {
        // Clamped to at least 1 so that a frame not yet measured (size 0) still gives a non-zero
        // fall distance.
        int width = Math.max(mLayoutMain.getWidth(), 1);
        int height = Math.max(mLayoutMain.getHeight(), 1);
        // Eight dp in pixels, for example 8 × 480 / 160 = 24 px on a 480 dpi screen.
        int size = (int) Utils.convertDpToPixel(8, this);

        // Forty pieces, each with a random colour and an x position from 0 to width inclusive.
        for (int i = 0; i < 40; i++) {
            final View piece = new View(this);
            piece.setBackgroundColor(CONFETTI_COLORS[Utils.randInt(0, CONFETTI_COLORS.length - 1)]);
            piece.setX(Utils.randInt(0, width));
            // Starts one piece size above the top edge so it enters from out of view.
            piece.setY(-size);
            mLayoutMain.addView(piece, new FrameLayout.LayoutParams(size, size));

            // Each piece falls the frame's height and turns 180 to 720 degrees. It waits 0 to 400
            // ms and then moves for 1200 to 2000 ms, so the whole burst ends within 2400 ms.
            piece.animate()
                    .translationY(height)
                    .rotation(Utils.randInt(180, 720))
                    .setStartDelay(Utils.randInt(0, 400))
                    .setDuration(Utils.randInt(1200, 2000))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the finished piece so repeated bursts do not leave views in
                            // the layout.
                            mLayoutMain.removeView(piece);
                        }
                    });
        }
    }
}
