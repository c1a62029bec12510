/*
 * Shows the end-of-game summary for one finished quiz game and runs everything that follows it: an
 * animated score reveal, the win/loss banner, local and online high scores, game-services
 * achievements and leaderboards, a question review with reporting, a native ad, and a replay or
 * rematch button. onCreate reads the finished game and players from the intent and posts
 * displayResultsTask. That task starts a chain of count-up animators, and the one flagged as last
 * calls displayActions, which reveals the actions, runs handlePlayGamesStuff once, and then either
 * submits the score to the server or only loads the list. The skip item and the back key end the
 * animators early to reach the same point, and every high-score request refills the list shared
 * with HighscoresAdapter.
 */
package com.dorsalix.dorsalix.ui;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Constants;
import com.dorsalix.dorsalix.model.Game;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.model.Opponent;
import com.dorsalix.dorsalix.model.Question;
import com.dorsalix.dorsalix.utils.NamesHelper;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.dorsalix.dorsalix.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Implements RematchListener so the rematch dialog opened by requestRematch can report its outcome
 * back through onFinishRematchRequest.
 */
public class SummaryActivity extends ToolbarActivity implements RematchDialog.RematchListener {

    /**
     * Views for the single-player stat badges and the two-column multiplayer table, looked up once
     * in onCreate and filled by the count-up animators.
     */
    private TextView mQuestionCountLabel;
    private TextView mCorrectCountLabel;
    private TextView mBaseScoreLabel;
    private TextView mTimeBonusLabel;
    private TextView mFinalScoreLabel;
    private TextView mFinalScoreSub;
    private TextView mYouLabel;
    private TextView mOpponentLabel;
    private TextView mYouCorrectLabel;
    private TextView mOpponentCorrectLabel;
    private TextView mYouScoreLabel;
    private TextView mOpponentScoreLabel;
    private TextView mYouBonusLabel;
    private TextView mOpponentBonusLabel;
    private TextView mYouFinalScoreLabel;
    private TextView mOpponentFinalScoreLabel;
    /**
     * Three result layouts: the first two serve NORMAL and SURVIVAL (the second is the final-score
     * box), and the table serves MULTI; each is revealed only for its own mode.
     */
    private LinearLayout mLayoutSingle1;
    private RelativeLayout mLayoutSingle2;
    private TableLayout mLayoutMulti;
    private TableRow mRowResultMulti;
    private TextView mResultYou;
    private TextView mResultOpponent;
    private TextView mResultTie;
    private RelativeLayout mLayoutSummaryActions;
    private CardView mLayoutReview;
    private LinearLayout mLayoutReviewInner;
    private FancyButton mBtnShowQuestions;
    private CardView mLayoutAd;
    private TextView mYourScore;
    private TextView mRank;
    private FancyButton mBtnSubmitHighscore;
    private FancyButton mBtnLoadMoreHighscores;
    private TextView mHighscoresNotLoadedMessage;
    private CardView mLayoutHighscores;
    private LinearLayout mLayoutHighscoresInner;
    private ProgressWheel mWheelHighscores;
    private LinearLayout mLayoutGamesButtons;
    private RoundedImageView mAvatarImageYou;
    private RoundedImageView mAvatarImageOpponent;
    private RecyclerView mRecyclerViewReview;
    private RecyclerView mRecyclerViewHighscores;
    private ReviewAdapter mReviewAdapter;
    private HighscoresAdapter mHighscoresAdapter;
    /**
     * The same list instance is handed to HighscoresAdapter, so code adds to or clears this list
     * and then notifies the adapter; replacing the reference would detach it from the adapter.
     */
    private List<Highscore> mHighscoresList;

    /**
     * Kept as a field because onFinishRematchRequest disables it after a rematch answer.
     */
    private FancyButton mBtnSecondary;

    /**
     * The finished game from the intent; its question array feeds the review list.
     */
    private Game mGame;
    /**
     * Defaults to NORMAL so the screen still has a mode if the intent carries no extras and
     * getData leaves it unchanged.
     */
    private GameType mGameType = GameType.NORMAL;
    private Category mCategory;
    /**
     * Number of questions shown in the review and the count badge; in SURVIVAL getData replaces
     * the game's count with the number actually answered.
     */
    private int mQuestionCount;
    /**
     * Runs displayResultsTask after a delay; kept so onDestroy can remove the pending callback.
     */
    private Handler mHandler;
    /**
     * Every count-up animator started by countUpTextView, kept so the skip action can end them all
     * at once.
     */
    private ArrayList<ValueAnimator> mValueAnimators;
    /**
     * Set by the first run of handlePlayGamesStuff; before that, back acts as skip, and after it
     * back closes the screen.
     */
    private boolean mPlayGamesHandled;
    /**
     * Null until onCreateOptionsMenu runs, so every use of the skip item checks it first.
     */
    private Menu mMenu;
    /**
     * Device id, token and API URL identify this install in every high-score and report request;
     * the device id also bolds this device's rows in the list.
     */
    private int mDeviceId;
    private String mToken;
    private String mApiUrl;
    private boolean mDisplayAds;
    /**
     * Read once in onCreate and turned into ad request extras by getAdsBundle.
     */
    private ConsentStatus mConsentStatus;
    /**
     * The ad currently displayed, destroyed when replaced or when the activity is destroyed.
     */
    private UnifiedNativeAd mNativeAd;
    /**
     * Ordinal of the opponent's difficulty enum, stored in getData for MULTI games and passed to
     * the rematch dialog.
     */
    private int mOpponentDifficulty = 0;
    /**
     * Best local score, or survival streak, for this category before this game, loaded by
     * loadCurrentHighScore; -1 only until then. It is not updated when a new best is saved, so
     * every comparison on this screen is against the previous best.
     */
    private long mCurrentHighscoreLocal = -1;
    /**
     * True once a new personal best has been announced, locally or on the all-time leaderboard;
     * showHighscores checks it to avoid a second high-score snackbar.
     */
    private boolean mPersonalBest;

    /**
     * Game-services player from the application; may be null, and when set its icon becomes the
     * avatar and its display name is used for automatic score submission.
     */
    Player mPlayer;
    /**
     * Fully qualified because this model Player shares its simple name with the game-services
     * Player above; it holds the local player's score and answer counts.
     */
    private com.dorsalix.dorsalix.model.Player mYou;
    private Opponent mOpponent;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {

        // Portrait is forced only on configurations whose boolean resource asks for it; elsewhere
        // the screen may rotate.
        if ( this.getResources().getBoolean( R.bool.portrait_only ) ) {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_summary );

        initializeToolbar(false);
        showCloseButton();

        setTitle(this.getString(R.string.game_summary_title));

        mQuestionCountLabel = findViewById( R.id.questionCount );
        ImageView categoryImage = findViewById( R.id.categoryImage );
        RelativeLayout gameTypeLayout = findViewById( R.id.gameType );
        ImageView gameTypeImage = findViewById( R.id.gameTypeImage );
        TextView categorySub = findViewById( R.id.categorySub );
        TextView gameTypeLabel = findViewById( R.id.gameTypeLabel );
        mCorrectCountLabel = findViewById( R.id.correctCount );
        mBaseScoreLabel = findViewById( R.id.baseScore );
        mTimeBonusLabel = findViewById( R.id.timeBonus );
        mFinalScoreLabel = findViewById( R.id.finalScore );
        mFinalScoreSub = findViewById( R.id.finalScoreLabel );
        mLayoutSingle1 = findViewById( R.id.layoutSummarySingle1 );
        mLayoutSingle2 = findViewById( R.id.layoutSummarySingle2 );
        mLayoutMulti = findViewById( R.id.layoutSummaryMulti );
        mRowResultMulti = findViewById( R.id.rowResultMulti );
        mResultYou = findViewById( R.id.lblResultYou );
        mResultOpponent = findViewById( R.id.lblResultOpponent );
        mResultTie = findViewById( R.id.lblResultTie );
        mLayoutReview = findViewById( R.id.layout_review );
        mLayoutReviewInner = findViewById(R.id.layout_review_inner);
        mBtnShowQuestions = findViewById( R.id.btnShowQuestions );
        mLayoutAd = findViewById( R.id.layout_ad );
        mYourScore = findViewById( R.id.yourScore );
        mRank = findViewById( R.id.rank );
        mBtnSubmitHighscore = findViewById( R.id.btnSubmitHighscore );
        mBtnLoadMoreHighscores = findViewById( R.id.btnLoadMoreHighscores );
        mWheelHighscores = findViewById( R.id.progress_wheel_highscores );
        mHighscoresNotLoadedMessage = findViewById( R.id.highscores_not_loaded_message );
        mLayoutHighscores = findViewById( R.id.layout_highscores );
        mLayoutHighscoresInner = findViewById( R.id.layout_highscores_inner );
        mLayoutGamesButtons = findViewById( R.id.layoutGamesButtons );
        FancyButton btnAchievements = findViewById( R.id.btnAchievements );
        FancyButton btnLeaderboards = findViewById( R.id.btnLeaderboards );

        // Tints the rounded backgrounds of the stat badges; setColor mutates each drawable, so
        // other views using the same background resource keep their color.
        setColor( mQuestionCountLabel, "#66a621" );
        setColor( gameTypeLayout, "#5985AF" );
        setColor( mCorrectCountLabel, "#CE4444" );
        setColor( mBaseScoreLabel, "#6d4c41" );
        setColor( mTimeBonusLabel, "#E46926" );

        mYouLabel = findViewById( R.id.lblYou );
        mOpponentLabel = findViewById( R.id.lblOpponent );
        mYouCorrectLabel = findViewById( R.id.lblYouCorrect );
        mOpponentCorrectLabel = findViewById( R.id.lblOpponentCorrect );
        mYouScoreLabel = findViewById( R.id.lblYouScore );
        mOpponentScoreLabel = findViewById( R.id.lblOpponentScore );
        mYouBonusLabel = findViewById( R.id.lblYouBonus );
        mOpponentBonusLabel = findViewById( R.id.lblOpponentBonus );
        mYouFinalScoreLabel = findViewById( R.id.lblYouFinalScore );
        mOpponentFinalScoreLabel = findViewById( R.id.lblOpponentFinalScore );
        mLayoutSummaryActions = findViewById( R.id.layoutSummaryActions );
        FancyButton btnDone = findViewById( R.id.btnDone );
        mBtnSecondary = findViewById(R.id.btnSecondary);

        mValueAnimators = new ArrayList<>();

        // Both flags start false for every new instance; they guard the one-time game-services
        // work and the duplicate best-score snackbar.
        mPlayGamesHandled = false;
        mPersonalBest = false;

        mPlayer = ((QuizApplication) getApplication()).getPlayer();
        mYou = new com.dorsalix.dorsalix.model.Player();
        mOpponent = new Opponent();

        // Read once here and reused by every server request made from this screen.
        mDeviceId = PrefUtils.getDeviceId(this);
        mToken = PrefUtils.getToken(this);
        mApiUrl = PrefUtils.getApiUrl(this);

        mDisplayAds = ((QuizApplication) getApplication()).displayAds();
        mConsentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        // Starts the ad load early; the ad card stays hidden until the loader delivers an ad.
        setupNativeAd();

        // Order matters: getData sets mGameType, mCategory and mQuestionCount, which
        // loadCurrentHighScore, the labels below and the button handlers all read.
        getData();
        loadCurrentHighScore();
        // Both calls only wire views and listeners; no request is sent until the reveal finishes
        // and displayActions runs.
        setupReview();
        setupHighscores();

        mQuestionCountLabel.setText( String.valueOf( mQuestionCount ) );
        // The button label shows how many questions the review will list, e.g. "SHOW (8)".
        mBtnShowQuestions.setText("SHOW (" + mQuestionCount + ")");
        categorySub.setText( mCategory.getName() );
        categoryImage.setImageResource( mCategory.getImage() );

        // GameType image and label
        if ( mGameType == GameType.NORMAL ) {
            gameTypeImage.setImageResource( R.drawable.ic_person_white_36dp );
            gameTypeLabel.setText( "NORMAL" );
        }
        else if ( mGameType == GameType.SURVIVAL ) {
            gameTypeImage.setImageResource( R.drawable.ic_infinity_white_36dp );
            gameTypeLabel.setText( "SURVIVAL" );
            // SURVIVAL has no staged count-up: the streak (correct answers) goes straight into the
            // final-score box, which is made visible at once.
            mFinalScoreSub.setText("ANSWER STREAK");
            mFinalScoreLabel.setText( String.valueOf( mYou.getCorrectCount() ) );
            mLayoutSingle2.setVisibility( View.VISIBLE );
        }
        else {
            gameTypeImage.setImageResource( R.drawable.ic_group_white_36dp );
            gameTypeLabel.setText( "HEADS UP" );
        }

        btnDone.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Done only closes the summary; nothing is saved here beyond what displayActions
                // already did.
                finish();
            }
        } );

        // MULTI games offer a rematch against the same opponent, and the other modes restart the
        // game directly.
        mBtnSecondary.setText(mGameType == GameType.MULTI ? "REMATCH" : "PLAY AGAIN");
        mBtnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh game with the same mode and category, flagged as a replay, then
                // closes this summary so it is not left on the back stack.
                if (mGameType == GameType.NORMAL || mGameType == GameType.SURVIVAL) {
                    Intent gameIntent = new Intent(SummaryActivity.this, GameActivity.class);
                    gameIntent.putExtra("gameType", mGameType.name());
                    gameIntent.putExtra("playingAgain", true);
                    gameIntent.putExtra("categoryId", mCategory.getId());
                    Bundle bndlanimation =
                            ActivityOptions.makeCustomAnimation(SummaryActivity.this, R.anim.slide_in_up, R.anim.hold).toBundle();
                    startActivity(gameIntent, bndlanimation);

                    finish();
                } else {
                    // Opens the rematch dialog; its outcome comes back through
                    // onFinishRematchRequest.
                    requestRematch();
                }
            }
        });

        btnAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAchievements();
            }
        });

        btnLeaderboards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaderboards();
            }
        });

        mHandler = new Handler();
        // The reveal starts half a second after creation; onDestroy removes this callback if the
        // screen closes first.
        mHandler.postDelayed( displayResultsTask, 500 );
    }

    @Override
    public void onDestroy() {
        // Cancels the highscore requests made with this activity, so their callbacks don't update
        // views after the screen is gone.
        Ion.getDefault( this ).cancelAll( this );
        // Without this, a still-pending task could start animators on a destroyed screen.
        mHandler.removeCallbacks( displayResultsTask );
        // Drops the avatar drawables so the views no longer hold the bitmaps.
        if (mAvatarImageYou != null) mAvatarImageYou.setImageDrawable(null);
        if (mAvatarImageOpponent != null) mAvatarImageOpponent.setImageDrawable(null);
        // The native ad is destroyed explicitly to release its resources.
        if (mNativeAd != null) mNativeAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Until handlePlayGamesStuff has run, back behaves like the skip item: it ends the
        // animations instead of leaving, and a later press closes the screen. If the menu is not
        // built yet or lacks the skip item, the press is ignored.
        if (!mPlayGamesHandled) {
            if (mMenu == null) return;
            MenuItem item = mMenu.findItem(R.id.action_skip);
            if (item == null) return;
            onOptionsItemSelected(item);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        super.onCreateOptionsMenu( menu );
        getMenuInflater().inflate( R.menu.menu_summary, menu );

        // Kept so onBackPressed and displayActions can reach the skip item later.
        mMenu = menu;
        // SURVIVAL has no count-up animations, so there is nothing to skip.
        if ( mGameType == GameType.SURVIVAL ) {
            mMenu.findItem( R.id.action_skip ).setVisible( false );
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        int id = item.getItemId();

        if (id == R.id.action_skip) {
            // Clearing the start delay and calling end() jumps each animator to its final value
            // and runs its end listener, so the animator marked last calls displayActions just as
            // a finished reveal would. With no animators in the list the loop does nothing and the
            // item stays visible.
            for (ValueAnimator valueAnimator : mValueAnimators) {
                valueAnimator.setStartDelay(0);
                valueAnimator.end();
                item.setVisible(false);
            }
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onFinishRematchRequest(Boolean rematch) {
        // The button is disabled and greyed whatever the answer, so only one rematch request is
        // made from this screen; a true result also closes the summary.
        mBtnSecondary.setEnabled(false);
        mBtnSecondary.setTextColor(Color.parseColor("#b3b3b3"));
        if (rematch) finish();
    }

    private void getData() {
        // With no extras every field keeps the default set in onCreate.
        if ( getIntent().getExtras() != null ) {
            // Reads the finished game and the local player from Parcelable extras; the mode,
            // category and question count all come from the game.
            mGame = getIntent().getParcelableExtra( "game" );
            mGameType = mGame.getGameType();
            mCategory = mGame.getCategory();
            mQuestionCount = mGame.getQuestionCount();
            mYou = getIntent().getParcelableExtra( "you" );

            if (mGameType == GameType.MULTI) {
                mOpponent = getIntent().getParcelableExtra("opponent");
                // Kept as its ordinal, the int form that RematchDialog.newInstance takes.
                mOpponentDifficulty = mOpponent.getDifficulty().ordinal();

                // set names
                mYouLabel.setText(NamesHelper.getFirstName(mYou.getName()));
                mOpponentLabel.setText(NamesHelper.getFirstName(mOpponent.getName()));

                // Avatars
                setAvatars();
            } else if (mGameType == GameType.SURVIVAL) {
                // Uses the number answered, correct plus wrong, instead of the game's own question
                // count; 7 correct and 1 wrong give 8, which sizes the review list and the badges.
                mQuestionCount = mYou.getCorrectCount() + mYou.getWrongCount();
            }
        }
    }

    private void setAvatars() {
        mAvatarImageYou = findViewById(R.id.avatar_image_you);
        mAvatarImageOpponent = findViewById(R.id.avatar_image_opponent);

        // YOU
        if (mPlayer != null && mPlayer.hasIconImage()) {
            ImageManager.create(this).loadImage(avatarImageListener, mPlayer.getIconImageUri());
        } else {
            int avatarResourceId = PrefUtils.getAvatarResourceId(this);
            Bitmap decodedBitmap = BitmapFactory.decodeResource(getResources(),avatarResourceId);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, 150, 150, true);
            mAvatarImageYou.setImageBitmap(scaledBitmap);
        }

        // OPPONENT
        Bitmap decodedOpponentBitmap = BitmapFactory.decodeResource(getResources(), mOpponent.getAvatarResourceId());
        Bitmap scaledOpponentBitmap = Bitmap.createScaledBitmap(decodedOpponentBitmap, 150, 150, true);
        mAvatarImageOpponent.setImageBitmap(scaledOpponentBitmap);
    }
    private ImageManager.OnImageLoadedListener avatarImageListener = new ImageManager.OnImageLoadedListener() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // A null drawable leaves whatever the view already shows; the view is looked up again
            // rather than read from the field.
            if (drawable != null) {
                RoundedImageView imageView = findViewById(R.id.avatar_image_you);
                imageView.setImageDrawable(drawable);
            }
        }
    };

    /**
     * Runs once, posted from onCreate. Splits each score into base and time bonus, then schedules
     * count-up animators whose start times follow one another so the stats fill in one by one; in
     * SURVIVAL it goes straight to displayActions.
     */
    public Runnable displayResultsTask = new Runnable() {
        @Override
        public void run() {
            Animation animation = AnimationUtils.loadAnimation( SummaryActivity.this, R.anim.fade_in );
            animation.setDuration( 1000 );

            // The bonus is whatever the score exceeds correct answers times SCORE_PER_QUESTION,
            // and the base is the remainder, which equals exactly that product. If
            // SCORE_PER_QUESTION were 10, 5 correct and a score of 62 would give a base of 50 and
            // a bonus of 12.
            int youBonus = mYou.getScore() - ( mYou.getCorrectCount() * Constants.SCORE_PER_QUESTION );
            int youBase = mYou.getScore() - youBonus;

            int opponentBonus;
            int opponentBase;

            if ( mGameType == GameType.NORMAL ) {

                // The NORMAL stat badges fade in as their counts begin.
                mLayoutSingle1.setVisibility( View.VISIBLE );
                mLayoutSingle1.startAnimation( animation );

                // totalTime is the start of the next step in milliseconds. With nonzero values the
                // timeline runs: correct count 250 to 650, base 650 to 1350, bonus 1350 to 2050, a
                // 250 pause, then the final score from 2300 to 3000.
                int totalTime = 0;

                if ( mYou.getCorrectCount() > 0 ) {
                    totalTime = 650;

                    countUpTextView( mCorrectCountLabel, 400, 250, mYou.getCorrectCount(), ( char ) 0, false );
                }
                else {
                    // A zero value gets duration 0 and adds no time, so nothing waits on an empty
                    // count-up; with no correct answers the count is set at 250 and the next step
                    // starts then.
                    countUpTextView( mCorrectCountLabel, 0, 250, mYou.getCorrectCount(), ( char ) 0, false );
                    totalTime = 250;
                }

                if ( youBase > 0 ) {
                    countUpTextView( mBaseScoreLabel, 700, totalTime, youBase, ( char ) 0, false );
                    totalTime += 700;
                }
                else {
                    countUpTextView( mBaseScoreLabel, 0, totalTime, youBase, ( char ) 0, false );
                }

                if ( youBonus > 0 ) {
                    countUpTextView( mTimeBonusLabel, 700, totalTime, youBonus, ( char ) 0, false );
                    totalTime += 700;
                }
                else {
                    countUpTextView( mTimeBonusLabel, 0, totalTime, youBonus, ( char ) 0, false );
                }

                // Short pause before the final score, which also fades in the final-score box
                // because it is passed last = true.
                totalTime += 250;

                if ( mYou.getScore() > 0 ) {
                    countUpTextView( mFinalScoreLabel, 700, totalTime, mYou.getScore(), ( char ) 0, true );
                }
                else {
                    // Even a zero score needs an animator with last = true, since its end is what
                    // triggers displayActions.
                    countUpTextView( mFinalScoreLabel, 0, totalTime, mYou.getScore(), ( char ) 0, true);
                }
            }
            else if ( mGameType == GameType.SURVIVAL ) {
                displayActions();
            }
            else {
                // The MULTI table fades in while the paired count-ups start.
                mLayoutMulti.setVisibility( View.VISIBLE );
                mLayoutMulti.startAnimation( animation );

                int totalTime = 0;

                // Same split as for the local player, applied to the opponent's score and correct
                // count.
                opponentBonus = mOpponent.getScore() - ( mOpponent.getCorrectCount() * Constants.SCORE_PER_QUESTION );
                opponentBase = mOpponent.getScore() - opponentBonus;

                // Each step uses one condition for both players, so the two columns start and end
                // together; a step is animated if either player has something to count.
                if ( mYou.getCorrectCount() > 0 || mOpponent.getCorrectCount() > 0 ) {
                    totalTime = 650;

                    countUpTextView( mYouCorrectLabel, 400, 250, mYou.getCorrectCount(), ( char ) 0, false );
                    countUpTextView( mOpponentCorrectLabel, 400, 250, mOpponent.getCorrectCount(), ( char ) 0, false );
                }
                else {
                    countUpTextView( mYouCorrectLabel, 0, 250, mYou.getCorrectCount(), ( char ) 0, false );
                    countUpTextView( mOpponentCorrectLabel, 0, 250, mOpponent.getCorrectCount(), ( char ) 0, false );
                    totalTime = 250;
                }

                if ( youBase > 0 || opponentBase > 0 ) {
                    countUpTextView( mYouScoreLabel, 700, totalTime, youBase, ( char ) 0, false );
                    countUpTextView( mOpponentScoreLabel, 700, totalTime, opponentBase, ( char ) 0, false );

                    totalTime += 700;
                }
                else {
                    countUpTextView( mYouScoreLabel, 0, totalTime, youBase, ( char ) 0, false );
                    countUpTextView( mOpponentScoreLabel, 0, totalTime, opponentBase, ( char ) 0, false );
                }

                if ( youBonus > 0 || opponentBonus > 0 ) {
                    countUpTextView( mYouBonusLabel, 700, totalTime, youBonus, ( char ) 0, false );
                    countUpTextView( mOpponentBonusLabel, 700, totalTime, opponentBonus, ( char ) 0, false );

                    totalTime += 700;
                }
                else {
                    countUpTextView( mYouBonusLabel, 0, totalTime, youBonus, ( char ) 0, false );
                    countUpTextView( mOpponentBonusLabel, 0, totalTime, opponentBonus, ( char ) 0, false );
                }

                // In this mode there is no pause before the final scores. Only the opponent's
                // final label is marked last, so displayActions runs once per reveal.
                if ( mYou.getScore() > 0 || mOpponent.getScore() > 0 ) {
                    countUpTextView( mYouFinalScoreLabel, 700, totalTime, mYou.getScore(), ( char ) 0, false );
                    countUpTextView( mOpponentFinalScoreLabel, 700, totalTime, mOpponent.getScore(), ( char ) 0, true );
                }
                else {
                    countUpTextView( mYouFinalScoreLabel, 0, totalTime, mYou.getScore(), ( char ) 0, false );
                    countUpTextView( mOpponentFinalScoreLabel, 0, totalTime, mOpponent.getScore(), ( char ) 0, true );
                }
            }
        }
    };

    /**
     * Counts label up from 0 to value, starting after startTime ms and lasting duration ms, with
     * postFix appended to each frame. When last is true, its start fades in the final-score box in
     * NORMAL games and its end calls displayActions. The animator is recorded in mValueAnimators
     * so skip can end it.
     */
    private void countUpTextView( final TextView label, int duration, int startTime, final int value, final char postFix, final boolean last ) {

        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues( 0, value );

        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate( ValueAnimator animation ) {
                // Rewrites the text on every frame with the current integer and the suffix.
                label.setText( "" + animation.getAnimatedValue() + postFix );
            }
        } );

        animator.setEvaluator( new TypeEvaluator<Integer>() {

            @Override
            public Integer evaluate( float fraction, Integer startValue, Integer endValue ) {
                // The start value is always 0 here, so this returns round(value × fraction): for
                // 120 at fraction 0.25 it shows 30, and at fraction 1 exactly 120. Negative values
                // count down the same way.
                return Math.round( (endValue - startValue) * fraction );
            }
        } );

        animator.addListener( new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart( final Animator animator ) {
                // In NORMAL games the final-score box stays hidden until the last count begins;
                // SURVIVAL reveals it in onCreate, and MULTI uses the table instead.
                if ( last && mGameType == GameType.NORMAL ) {
                    Animation animation = AnimationUtils.loadAnimation( SummaryActivity.this, R.anim.fade_in );

                    mLayoutSingle2.setVisibility( View.VISIBLE );
                    mLayoutSingle2.startAnimation( animation );
                }
            }

            @Override
            public void onAnimationEnd( Animator animation ) {
                // Also runs when skip ends the animator early, so displayActions is reached either
                // way.
                if ( last ) {
                    displayActions();
                }
            }

            @Override
            public void onAnimationCancel( Animator animation ) {

            }

            @Override
            public void onAnimationRepeat( Animator animation ) {

            }
        } );

        // The delay and duration are set before start; the skip action clears the delay of
        // animators that are still waiting.
        animator.setStartDelay( startTime );
        animator.setDuration( duration );
        animator.start();

        mValueAnimators.add(animator);
    }

    private void displayActions() {

        // Nothing is left to skip once the reveal is over.
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_skip);
            if (null != item) item.setVisible(false);
        }

        Animation animation = AnimationUtils.loadAnimation( this, R.anim.fade_in );

        if ( mGameType == GameType.MULTI ) {

            // Bounces the result label: the repeat count is INFINITE, and the end listener
            // restarts a fresh bounce on mResultYou with the same listener, so the label keeps
            // bouncing.
            Animation animation2 = AnimationUtils.loadAnimation( this, R.anim.text_bounce );
            animation2.setRepeatCount( Animation.INFINITE );
            animation2.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animation2 = AnimationUtils.loadAnimation( SummaryActivity.this, R.anim.text_bounce );
                    animation2.setAnimationListener( this );
                    mResultYou.startAnimation( animation2 );
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            } );

            // A higher score wins; the winner's label is colored as correct and the loser's as
            // wrong.
            if ( mYou.getScore() > mOpponent.getScore() ) {
                mResultYou.setTextColor( ContextCompat.getColor( SummaryActivity.this, R.color.correct_label ) );
                mResultOpponent.setTextColor( ContextCompat.getColor( SummaryActivity.this, R.color.wrong_label ) );

                mResultYou.setText( "WIN" );
                mResultYou.setAnimation( animation2 );
                mResultOpponent.setText( "LOSS" );
            }
            else if ( mYou.getScore() < mOpponent.getScore() ) {
                mResultYou.setTextColor( ContextCompat.getColor( SummaryActivity.this, R.color.wrong_label ) );
                mResultOpponent.setTextColor( ContextCompat.getColor( SummaryActivity.this, R.color.correct_label ) );

                mResultYou.setText( "LOSS" );
                mResultYou.setAnimation( animation2 );
                mResultOpponent.setText( "WIN" );
            }
            else {
                // Equal scores, including 0 to 0, hide both labels and show the tie label instead.
                mResultYou.setVisibility( View.INVISIBLE );
                mResultOpponent.setVisibility( View.INVISIBLE );

                mResultTie.setVisibility( View.VISIBLE );
            }

            mRowResultMulti.setVisibility( View.VISIBLE );
            mRowResultMulti.startAnimation( animation );
        }

        // Signed-in players get the achievements and leaderboards buttons, and their bests are
        // announced from the leaderboard submission in handlePlayGamesStuff instead.
        if (isSignedIn()) {
            mLayoutGamesButtons.setVisibility(View.VISIBLE);
            mLayoutGamesButtons.startAnimation( animation );
        } else if ((mGameType == GameType.SURVIVAL && mYou.getCorrectCount() > mCurrentHighscoreLocal) ||
                (mGameType != GameType.SURVIVAL && mYou.getScore() > mCurrentHighscoreLocal)) {
            // Otherwise a local best is checked against the best saved before this game: the
            // streak for SURVIVAL, the score for the other modes. The snackbar's SUBMIT action
            // opens the same name dialog as the submit button.
            mPersonalBest = true;
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.summaryContainer), "New Personal Best!", Snackbar.LENGTH_LONG)
                    .setAction("SUBMIT", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { mBtnSubmitHighscore.callOnClick(); }
                    });
            snackbar.setDuration(5000);
            snackbar.show();
        }

        // The action buttons and the review card fade in together.
        mLayoutSummaryActions.setVisibility( View.VISIBLE );
        mLayoutSummaryActions.startAnimation( animation );

        mLayoutReview.setVisibility( View.VISIBLE );
        mLayoutReview.startAnimation( animation );

        // Saves local bests and talks to game services; guarded so its body runs only once.
        handlePlayGamesStuff();

        // With at least one correct answer and a game-services player, the score goes to the
        // server under the player's display name without asking; otherwise the list is only
        // fetched, and the user can submit by hand.
        if (mYou.getCorrectCount() != 0 && mPlayer != null) {
            submitHighscore(mPlayer.getDisplayName(), false);
        } else {
            showHighscores();
        }
    }

    /**
     * Runs its body only on the first call and sets the flag that turns back into a plain close.
     * Games with no correct answers stop here: no local save, no achievement and no leaderboard.
     */
    private void handlePlayGamesStuff() {
        if (mPlayGamesHandled) return;
        mPlayGamesHandled = true;
        if (mYou.getCorrectCount() == 0) return;

        // The local best is saved per category, as the score for NORMAL and MULTI and as the
        // streak for SURVIVAL, and only when it beats the previous best.
        if (mGameType != GameType.SURVIVAL && mYou.getScore() > mCurrentHighscoreLocal) {
            PrefUtils.setHighScore(this, mYou.getScore(), mCategory);
        } else if (mGameType == GameType.SURVIVAL && mYou.getCorrectCount() > mCurrentHighscoreLocal) {
            PrefUtils.setSurvivalStreak(this, mYou.getCorrectCount(), mCategory);
        }

        if ( isSignedIn() ) {

            // The four progress achievements all grow by the number of correct answers in this
            // game.
            incrementAchievement(getString(R.string.achievement_correct_10_questions), mYou.getCorrectCount() );
            incrementAchievement(getString(R.string.achievement_correct_50_questions), mYou.getCorrectCount() );
            incrementAchievement(getString(R.string.achievement_correct_100_questions), mYou.getCorrectCount() );
            incrementAchievement(getString(R.string.achievement_correct_500_questions), mYou.getCorrectCount() );

            if (mGameType == GameType.SURVIVAL) {
                // Thresholds are cumulative: a streak of 12 unlocks the 5 and 10 achievements but
                // not the 25 one.
                if (mYou.getCorrectCount() >= 5) {
                    unlockAchievement(getString(R.string.achievement_survival_5) );
                }
                if (mYou.getCorrectCount() >= 10) {
                    unlockAchievement(getString(R.string.achievement_survival_10) );
                }
                if (mYou.getCorrectCount() >= 25) {
                    unlockAchievement(getString(R.string.achievement_survival_25) );
                }
            } else {
                // A perfect game means every question counted in mQuestionCount was answered
                // correctly.
                if (mYou.getCorrectCount() == mQuestionCount) {
                    unlockAchievement(getString(R.string.achievement_perfect_game) );
                }
                if (mYou.getScore() == 150) {
                    unlockAchievement(getString(R.string.achievement_perfect_score) );
                }
            }

            // SURVIVAL submits the streak to its own leaderboard; the other modes submit the score
            // to the high-score leaderboard.
            final String leaderboardId = (mGameType == GameType.SURVIVAL) ? getString(R.string.leaderboard_survival) : getString(R.string.leaderboard_high_score);
            Task<ScoreSubmissionData> submitTask = submitScoreImmediate(leaderboardId, (mGameType == GameType.SURVIVAL) ? mYou.getCorrectCount() : mYou.getScore());
            // A null task gives no submission result to react to, so no best is announced.
            if (submitTask != null) {
                submitTask.addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {

                    @Override
                    public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
                if (scoreSubmissionData == null) return;

                // Defaults to all-time; only one span is announced, and it is reassigned only when
                // a narrower span gives the best.
                int leaderboardSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                String leaderboardScore = null;

                // The results are looked up by time span. The checks go from longest to shortest
                // span, so only the widest new best gets announced.
                ScoreSubmissionData.Result scoreResult = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME);

                if (scoreResult != null && scoreResult.newBest) {
                    leaderboardSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                    leaderboardScore = "New Personal Best!";
                    mPersonalBest = true;

                    // This achievement needs a saved local best above zero and a leaderboard raw
                    // score above it; mCurrentHighscoreLocal still holds the pre-game best here.
                    if (mCurrentHighscoreLocal > 0 && scoreResult.rawScore > mCurrentHighscoreLocal) {
                        if (isSignedIn()) unlockAchievement(getString(R.string.achievement_beat_own_score) );
                    }
                } else {
                    ScoreSubmissionData.Result weeklyScoreResult = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_WEEKLY);
                    if (weeklyScoreResult != null && weeklyScoreResult.newBest) {
                        leaderboardSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
                        leaderboardScore = "Weekly Personal Best!";
                    } else {
                        ScoreSubmissionData.Result dailyScoreResult = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_DAILY);
                        if (dailyScoreResult != null && dailyScoreResult.newBest) {
                            leaderboardSpan = LeaderboardVariant.TIME_SPAN_DAILY;
                            leaderboardScore = "Daily Personal Best!";
                        }
                    }
                }

                if (leaderboardScore != null) {
                            // leaderboardSpan is reassigned above, so this final copy lets the
                            // click listener capture it; the VIEW action opens the leaderboard at
                            // the span just beaten.
                            final int finalLeaderboardSpan = leaderboardSpan;
                    Snackbar snackbar = Snackbar
                            .make(findViewById(R.id.summaryContainer), leaderboardScore, Snackbar.LENGTH_LONG)
                            .setAction("VIEW", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                            showLeaderboard(leaderboardId, finalLeaderboardSpan);
                                }
                            });
                    snackbar.setDuration(5000);
                    snackbar.show();
                }
            }
                });
            }

            if ( mGameType == GameType.MULTI ) {

                // Only outright wins count; ties and losses change no achievement or leaderboard
                // in MULTI.
                if ( mYou.getScore() > mOpponent.getScore() ) {
                    unlockAchievement(getString(R.string.achievement_win_1_game) );

                    incrementAchievement( getString( R.string.achievement_win_10_games ), 1 );
                    incrementAchievement( getString( R.string.achievement_win_25_games ), 1 );
                    incrementAchievement( getString( R.string.achievement_win_100_games ), 1 );

                    // A non-negative cached win count is trusted and incremented locally; a
                    // negative value means it is not known yet, so the current all-time wins score
                    // is loaded first.
                    int winCount = ((QuizApplication) getApplication()).getPlayWinCount();
                    if (winCount >= 0) {
                        submitScore( getString( R.string.leaderboard_wins ), winCount + 1 );
                        ((QuizApplication) getApplication()).setPlayWinCount(winCount + 1);
                    } else {
                        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this))
                                .loadCurrentPlayerLeaderboardScore(getString( R.string.leaderboard_wins ), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                                .addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                    @Override
                                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                                        // The player may have signed out while the load ran.
                                        if (!isSignedIn()) return;

                                        // A valid existing score is incremented, e.g. 4 becomes 5;
                                        // with no valid score this counts as the first win and 1
                                        // is submitted and cached.
                                        if (Utils.isScoreResultValid(leaderboardScoreAnnotatedData)) {
                                            submitScore( getString( R.string.leaderboard_wins ), (int) leaderboardScoreAnnotatedData.get().getRawScore() + 1 );
                                            ((QuizApplication) getApplication()).setPlayWinCount((int) leaderboardScoreAnnotatedData.get().getRawScore() + 1);
                                        } else {
                                            submitScore( getString( R.string.leaderboard_wins ), 1 );
                                            ((QuizApplication) getApplication()).setPlayWinCount(1);
                                        }
                                    }
                                });
                    }
                }
            }
            else if (mGameType == GameType.NORMAL || mGameType == GameType.SURVIVAL) {
                // Any NORMAL or SURVIVAL game with at least one correct answer unlocks the first
                // single-player achievement.
                unlockAchievement(getString(R.string.achievement_play_first_game_single) );
            }
        }
    }

    /**
     * mutate gives this view its own copy of the drawable state, so recoloring does not change
     * other views sharing the same background resource. Only shape, gradient and color drawables
     * are recolored; any other type is left as is. color must be a string Color.parseColor
     * accepts, such as "#66a621".
     */
    private void setColor( View view, String color ) {

        Drawable drawable = view.getBackground().mutate();

        if ( drawable instanceof ShapeDrawable ) {
            ((ShapeDrawable) drawable).getPaint().setColor( Color.parseColor( color ) );
        }
        else if ( drawable instanceof GradientDrawable ) {
            ((GradientDrawable) drawable).setColor( Color.parseColor( color ) );
        }
        else if ( drawable instanceof ColorDrawable ) {
            ((ColorDrawable) drawable).setColor( Color.parseColor( color ) );
        }
    }

    private void requestRematch () {

        // The dialog is shown through a fresh transaction under the tag "dialog".
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The rematch keeps the opponent's difficulty, held in mOpponentDifficulty as its index.
        RematchDialog newFragment = RematchDialog.newInstance( mOpponent.getName(), mOpponent.getAvatarResourceId(), mOpponentDifficulty, mCategory.getId() );
        newFragment.show( ft, "dialog" );
    }

    /**
     * Fetches and shows the first page of server high scores without submitting anything; the
     * progress wheel covers the list until the reply arrives.
     */
    private void showHighscores() {
        mWheelHighscores.setVisibility(View.VISIBLE);
        mLayoutHighscoresInner.setVisibility(View.GONE);
        mLayoutHighscores.setVisibility( View.VISIBLE );

        Animation animation = AnimationUtils.loadAnimation( this, R.anim.fade_in );
        mLayoutHighscores.startAnimation( animation );

        final int score = mGameType == GameType.SURVIVAL ? mYou.getCorrectCount() : mYou.getScore();
        // Mode code sent to the server: S for NORMAL, M for MULTI and V for SURVIVAL;
        // submitHighscore and the load-more handler use the same mapping.
        String type = mGameType == GameType.NORMAL ? "S" : (mGameType == GameType.MULTI ? "M" : "V");
        String url = mApiUrl + "/v1/highscores?deviceId=" + mDeviceId + "&token=" + mToken + "&gameType=" + type + "&categoryId=" + mCategory.getId() + "&count=20&offset=0";
        // A positive score is sent for ranking only, and the submit button appears so the user can
        // post it; a zero score gets neither.
        if (score > 0) {
            url += "&scoreToRank=" + score;
            mBtnSubmitHighscore.setVisibility(View.VISIBLE);
        }
        Ion.with(this)
            .load(url)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) e.printStackTrace();

                    // A null result, such as after a network failure, is treated as an error
                    // status.
                    String status = result != null ? result.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;
                    if (status.equals(Constants.STATUS_SUCCESS)) {
                        JsonObject data = result.getAsJsonObject("data");
                        if (data != null) {
                            JsonArray highscores = data.getAsJsonArray("highscores");
                            mYourScore.setText(String.valueOf(score));
                            // The rank is shown as "#" plus the server's value, or "-" when the
                            // reply has none, as when no score was sent for ranking.
                            mRank.setText(data.has("rank") ? "#" + data.getAsJsonPrimitive("rank").getAsInt() : "-");
                            // Clears first so a repeated load replaces the list instead of
                            // appending to it.
                            mHighscoresAdapter.clear();
                            boolean newHighscore = false;
                            for (int i = 0; i < highscores.size(); i++) {
                                JsonObject hs = highscores.get(i).getAsJsonObject();
                                Highscore highscore = new Highscore(hs.getAsJsonPrimitive("highscoreId").getAsInt(), hs.getAsJsonPrimitive("deviceId").getAsInt(), hs.getAsJsonPrimitive("name").getAsString(), hs.getAsJsonPrimitive("score").getAsInt());
                                // Flags a new high score when this score at least ties any entry
                                // on the page: a score of 90 against a page whose lowest entry is
                                // 95 flags nothing, against one with 85 it does.
                                if (score >= highscore.getScore()) newHighscore = true;
                                mHighscoresList.add(highscore);
                            }
                            // Shown only when no personal-best snackbar was raised and the player
                            // is not signed in.
                            if (newHighscore && !mPersonalBest && !isSignedIn()) {
                                Snackbar snackbar = Snackbar
                                        .make(findViewById(R.id.summaryContainer), "New High Score!", Snackbar.LENGTH_LONG)
                                        .setAction("SUBMIT", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) { mBtnSubmitHighscore.callOnClick(); }
                                        });
                                snackbar.setDuration(5000);
                                snackbar.show();
                            }

                            // A full page of 20 suggests more entries exist; the list is capped at
                            // 100 entries in total.
                            if (highscores.size() >= 20 && mHighscoresList.size() < 100) {
                                mBtnLoadMoreHighscores.setVisibility(View.VISIBLE);
                            } else {
                                mBtnLoadMoreHighscores.setVisibility(View.GONE);
                            }

                            mHighscoresAdapter.notifyDataSetChanged();
                            mWheelHighscores.setVisibility(View.GONE);
                            mLayoutHighscoresInner.setVisibility(View.VISIBLE);
                        }
                    } else if (status.equals(Constants.STATUS_ERROR)) {
                        mWheelHighscores.setVisibility(View.GONE);
                        mHighscoresNotLoadedMessage.setVisibility(View.VISIBLE);
                    }
                }
            });
    }
    /**
     * Sends this game's score under the given name; the reply carries the updated first page, the
     * rank and the new entry's id. userInitiated is true from the name dialog and false for the
     * automatic submission in displayActions, and decides whether success and failure are reported
     * by snackbar.
     */
    private void submitHighscore(final String userName, final boolean userInitiated) {
        mWheelHighscores.setVisibility(View.VISIBLE);
        mLayoutHighscoresInner.setVisibility(View.GONE);
        mLayoutHighscores.setVisibility( View.VISIBLE );

        Animation animation = AnimationUtils.loadAnimation( this, R.anim.fade_in );
        mLayoutHighscores.startAnimation( animation );

        final int score = mGameType == GameType.SURVIVAL ? mYou.getCorrectCount() : mYou.getScore();
        String type = mGameType == GameType.NORMAL ? "S" : (mGameType == GameType.MULTI ? "M" : "V");

        // Identity goes in the query string and the score details in the JSON body.
        String url = mApiUrl + "/v1/highscores?deviceId=" + mDeviceId + "&token=" + mToken;
        JsonObject params = new JsonObject();
        params.addProperty("type", type);
        params.addProperty("categoryId", mCategory.getId());
        params.addProperty("questionCount", mQuestionCount);
        params.addProperty("name", userName);
        params.addProperty("score", score);
        Ion.with(this)
            .load(url)
            .setJsonObjectBody(params)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) e.printStackTrace();

                    String status = result != null ? result.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;
                    if (status.equals(Constants.STATUS_SUCCESS)) {
                        // Saved so the next name dialog is prefilled with it.
                        PrefUtils.setLastNameUsed(SummaryActivity.this, userName);

                        JsonObject data = result.getAsJsonObject("data");
                        if (data != null) {
                            JsonArray highscores = data.getAsJsonArray("highscores");
                            // Lets HighscoresAdapter highlight the row of the entry just created.
                            mHighscoresAdapter.highscoreId = data.getAsJsonPrimitive("highscoreId").getAsInt();
                            mYourScore.setText(String.valueOf(score));
                            mRank.setText(data.has("rank") ? "#" + data.getAsJsonPrimitive("rank").getAsInt() : "-");
                            mHighscoresAdapter.clear();
                            for (int i = 0; i < highscores.size(); i++) {
                                JsonObject hs = highscores.get(i).getAsJsonObject();
                                Highscore highscore = new Highscore(hs.getAsJsonPrimitive("highscoreId").getAsInt(), hs.getAsJsonPrimitive("deviceId").getAsInt(), hs.getAsJsonPrimitive("name").getAsString(), hs.getAsJsonPrimitive("score").getAsInt());
                                mHighscoresList.add(highscore);
                            }

                            if (highscores.size() >= 20 && mHighscoresList.size() < 100) {
                                mBtnLoadMoreHighscores.setVisibility(View.VISIBLE);
                            } else {
                                mBtnLoadMoreHighscores.setVisibility(View.GONE);
                            }

                            // Only a manual submission hides the submit button and confirms by
                            // snackbar; an automatic one leaves the button as it was.
                            if (userInitiated) {
                                mBtnSubmitHighscore.setVisibility(View.GONE);
                                Snackbar.make(findViewById(R.id.summaryContainer), "Your score was submitted!", Snackbar.LENGTH_LONG).show();
                            }

                            mHighscoresAdapter.notifyDataSetChanged();
                            mWheelHighscores.setVisibility(View.GONE);
                            mLayoutHighscoresInner.setVisibility(View.VISIBLE);
                        }
                    } else if (status.equals(Constants.STATUS_ERROR)) {
                        mWheelHighscores.setVisibility(View.GONE);

                        // After a failed manual submission the list is shown again and the submit
                        // button, disabled by the name dialog, is re-enabled so the user can
                        // retry; an automatic failure shows the not-loaded message.
                        if (userInitiated) {
                            mLayoutHighscoresInner.setVisibility(View.VISIBLE);
                            mBtnSubmitHighscore.setEnabled(true);

                            Snackbar.make(findViewById(R.id.summaryContainer), "Score could NOT be submitted.", Snackbar.LENGTH_LONG).show();
                        } else {
                            mHighscoresNotLoadedMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
    }
    /**
     * The review list is built lazily on the first tap of the show button, which then hides itself
     * so the build happens once.
     */
    private void setupReview() {

        mRecyclerViewReview = findViewById( R.id.recycler_view_review );

        mBtnShowQuestions.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                mBtnShowQuestions.setVisibility(View.GONE);
                mLayoutReviewInner.setVisibility(View.VISIBLE);

                // Copies only the first mQuestionCount questions, so in SURVIVAL the list stops at
                // the last answered one: 8 answered give 8 rows.
                final Question[] questions = Arrays.copyOf( mGame.getQuestions(), mQuestionCount );

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager( SummaryActivity.this );

                mReviewAdapter = new ReviewAdapter( questions );
                mRecyclerViewReview.setLayoutManager( layoutManager );
                mRecyclerViewReview.setItemAnimator( new DefaultItemAnimator() );
                mRecyclerViewReview.setAdapter( mReviewAdapter );
                // Scrolling is left to the enclosing layout, so the list scrolls with the rest of
                // the summary.
                mRecyclerViewReview.setNestedScrollingEnabled( false );
            }
        } );
    }

    /**
     * Shows each reviewed question with the player's answer, a right or wrong mark, the correct
     * answer when it was missed, and a report button.
     */
    public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {

        private Question[] questions;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView questionNumber;
            public TextView question;
            public TextView yourAnswer;
            public TextView correctAnswerLabel;
            public TextView correctAnswer;
            public ImageView correctImage;
            public FancyButton btnReport;

            ViewHolder( View view ) {
                super( view );

                questionNumber = view.findViewById( R.id.questionNumber );
                question = view.findViewById( R.id.question );
                yourAnswer = view.findViewById( R.id.yourAnswer );
                correctAnswerLabel = view.findViewById( R.id.correctAnswerLabel );
                correctAnswer = view.findViewById( R.id.correctAnswer );
                correctImage = view.findViewById( R.id.correctImage );
                btnReport = view.findViewById( R.id.btnReport );
            }
        }

        ReviewAdapter( Question[] questions ) {
            this.questions = questions;
        }

        @Override
        public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {

            View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.review_question_row, parent, false );

            return new ViewHolder( itemView );
        }

        @Override
        public void onBindViewHolder( final ViewHolder holder, final int position ) {
            final Question question = questions[position];

            // Numbering is one-based: position 0 shows "Question 1:".
            holder.questionNumber.setText("Question " + (position + 1) + ":");
            if ( question.getImageUrl() != null ) {
                holder.question.setText( question.getQuestionText() + " (Image question)" );
            }
            else {
                holder.question.setText( question.getQuestionText() );
            }

            // The correct answer is found by matching answer ids, because the question stores the
            // id of the right answer while the player's choice is stored as an index.
            int correctAnswerIndex = -1;
            for ( int i = 0; i < question.getAnswers().length; i++ ) {
                if ( question.getAnswers()[i].getAnswerId() == question.getAnswerId() ) {
                    correctAnswerIndex = i;
                }
            }

            // An index outside the answer array, such as a negative one, shows "No Answer" in
            // italics.
            if ( question.getAnsweredIndex() >= 0 && question.getAnsweredIndex() < question.getAnswers().length ) {
                holder.yourAnswer.setText( question.getAnswers()[question.getAnsweredIndex()].getAnswerText() );
                // Rebuilding a NORMAL typeface clears the italic a recycled row may still carry
                // from an earlier "No Answer".
                holder.yourAnswer.setTypeface( Typeface.create( holder.yourAnswer.getTypeface(), Typeface.NORMAL ) );
            }
            else {
                holder.yourAnswer.setText( "No Answer" );
                holder.yourAnswer.setTypeface( holder.yourAnswer.getTypeface(), Typeface.ITALIC );
            }

            // Correct rows hide the correct-answer line; wrong or missing answers show it with a
            // red mark.
            boolean isCorrect = correctAnswerIndex == question.getAnsweredIndex();

            if ( isCorrect ) {
                holder.correctAnswerLabel.setVisibility( View.GONE );
                holder.correctAnswer.setVisibility( View.GONE );
                holder.correctImage.setImageResource( R.drawable.ic_checkmark_24dp );
            }
            else {
                holder.correctAnswerLabel.setVisibility( View.VISIBLE );
                holder.correctAnswer.setVisibility( View.VISIBLE );
                holder.correctAnswer.setText( question.getAnswers()[correctAnswerIndex].getAnswerText() );
                holder.correctImage.setImageResource(R.drawable.ic_close_red_24dp );
            }

            // Alternating background: even positions (the first, third and so on) use the tinted
            // color.
            if (position % 2 == 0) {
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.highscore_row_odd_background, null));
            } else {
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            }

            // Reporting disables the button, sends the question id and shows the snackbar at once;
            // the request has no callback, so the snackbar appears whatever the server replies.
            holder.btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.btnReport.setEnabled(false);
                    holder.btnReport.setTextColor(Color.parseColor("#b3b3b3"));

                    JsonObject params = new JsonObject();
                    params.addProperty("questionId", questions[position].getQuestionId());
                    String url = mApiUrl + "/v1/reportedQuestions?deviceId=" + mDeviceId + "&token=" + mToken;
                    Ion.with(SummaryActivity.this)
                            .load(url)
                            .setJsonObjectBody(params)
                            .asJsonObject();

                    Snackbar.make(findViewById(R.id.summaryContainer), "Question reported, it will be reviewed shortly!", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return questions.length;
        }
    }

    /**
     * Builds the high-score list and wires its two buttons; the list starts empty and is filled by
     * showHighscores, submitHighscore or load more.
     */
    private void setupHighscores() {

        mRecyclerViewHighscores = findViewById(R.id.recycler_view_highscores);
        mHighscoresList = new ArrayList<>();
        mHighscoresAdapter = new HighscoresAdapter(mHighscoresList);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerViewHighscores.setLayoutManager(layoutManager);
        mRecyclerViewHighscores.setItemAnimator(new DefaultItemAnimator());
        mRecyclerViewHighscores.setAdapter(mHighscoresAdapter);
        mRecyclerViewHighscores.setNestedScrollingEnabled(false);

        mBtnSubmitHighscore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(SummaryActivity.this);

                alert.setTitle("Enter Name");

                FrameLayout container = new FrameLayout(SummaryActivity.this);
                final EditText input = new EditText(SummaryActivity.this);
                // Names are single-line text with capitalised words, at most 20 characters,
                // prefilled with the last name used and the cursor at its end.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(20) });
                input.setSingleLine();

                String lastName = PrefUtils.getLastNameUsed(SummaryActivity.this);
                if (lastName != null) {
                    input.setText(lastName);
                    input.setSelection(input.getText().length());
                }

                // set margins
                int pixels = (int) Utils.convertDpToPixel(24, SummaryActivity.this);
                // 24 dp side margins inside the frame keep the field off the dialog's edges.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = pixels;
                params.rightMargin = pixels;
                input.setLayoutParams(params);

                container.addView(input);
                alert.setView(container);

                // No listener is given here; the click handler is set after show, which keeps the
                // dialog open when the name is empty.
                alert.setPositiveButton("Submit", null);

                final AlertDialog dialog = alert.create();
                // Opens the keyboard with the dialog so the name can be typed at once.
                if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

                // getButton only returns the button once the dialog is shown.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String userName = input.getText().toString();
                        if (!userName.isEmpty()) {
                            submitHighscore(userName, true);
                            // Disabled to stop a second submission; submitHighscore re-enables it
                            // on error.
                            mBtnSubmitHighscore.setEnabled(false);

                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        mBtnLoadMoreHighscores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled and greyed while the page loads, so one tap sends one request.
                mBtnLoadMoreHighscores.setEnabled(false);
                mBtnLoadMoreHighscores.setTextColor(Color.parseColor("#b3b3b3"));

                // The current list size is the offset of the next page: with 20 rows loaded it
                // asks for entries 20 to 39 and appends them.
                final int count = mHighscoresList.size();
                String type = mGameType == GameType.NORMAL ? "S" : (mGameType == GameType.MULTI ? "M" : "V");
                String url = mApiUrl + "/v1/highscores?deviceId=" + mDeviceId + "&token=" + mToken + "&gameType=" + type + "&categoryId=" + mCategory.getId() + "&count=20&offset=" + count;
                Ion.with(SummaryActivity.this)
                    .load(url)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) e.printStackTrace();

                            String status = result != null ? result.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;
                            if (status.equals(Constants.STATUS_SUCCESS)) {
                                JsonObject data = result.getAsJsonObject("data");
                                if (data != null) {
                                    JsonArray highscores = data.getAsJsonArray("highscores");
                                    for (int i = 0; i < highscores.size(); i++) {
                                        JsonObject hs = highscores.get(i).getAsJsonObject();
                                        mHighscoresList.add(new Highscore(hs.getAsJsonPrimitive("highscoreId").getAsInt(), hs.getAsJsonPrimitive("deviceId").getAsInt(), hs.getAsJsonPrimitive("name").getAsString(), hs.getAsJsonPrimitive("score").getAsInt()));
                                    }

                                    // Stops offering more after a short page or once 100 entries
                                    // are listed.
                                    if (highscores.size() < 20 || mHighscoresList.size() >= 100) {
                                        mBtnLoadMoreHighscores.setVisibility(View.GONE);
                                    }

                                    // Restored to its enabled look whether or not it stays
                                    // visible.
                                    mBtnLoadMoreHighscores.setEnabled(true);
                                    mBtnLoadMoreHighscores.setTextColor(
                                            ResourcesCompat.getColor(getResources(), R.color.secondary_button, null)
                                    );

                                    // Only the appended range is announced, since earlier rows are
                                    // unchanged.
                                    mHighscoresAdapter.notifyItemRangeInserted(count, highscores.size());
                                }
                            }
                        }
                    });
            }
        });
    }

    /**
     * Reads the saved best for this category, the streak for SURVIVAL and the score for other
     * modes. It needs mGameType and mCategory from getData.
     */
    private void loadCurrentHighScore() {
        if (mGameType == GameType.SURVIVAL) {
            mCurrentHighscoreLocal = PrefUtils.getSurvivalStreak(this, mCategory);
        } else {
            mCurrentHighscoreLocal = PrefUtils.getHighScore(this, mCategory);
        }
    }

    /**
     * Binds high-score rows from the list it shares with the activity, highlights the entry just
     * submitted and bolds rows from this device.
     */
    public class HighscoresAdapter extends RecyclerView.Adapter<HighscoresAdapter.ViewHolder> {
        private List<SummaryActivity.Highscore> highscoresList;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView rank;
            public TextView name;
            public TextView score;

            ViewHolder(View view) {
                super(view);
                rank = view.findViewById(R.id.rank);
                name = view.findViewById(R.id.name);
                score = view.findViewById(R.id.score);
            }
        }

        /**
         * Id of the entry created by the last successful submission, set by submitHighscore; -1
         * means none is highlighted.
         */
        public int highscoreId;

        HighscoresAdapter(List<SummaryActivity.Highscore> highscoresList) {
            this.highscoresList = highscoresList;
            this.highscoreId = -1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.highscore_row, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final SummaryActivity.Highscore highscore = highscoresList.get(position);

            // The rank is the row position plus one, so it follows the order in which the server
            // returned the rows.
            holder.rank.setText(String.valueOf(position + 1));
            holder.name.setText(highscore.getName());
            holder.score.setText(String.valueOf(highscore.getScore()));

            if (position % 2 == 0) {
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.highscore_row_odd_background, null));
            } else {
                holder.itemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            }

            // Each branch sets color and typeface explicitly, so recycled rows do not keep another
            // row's styling.
            if (highscore.getHighscoreId() == highscoreId) {
                holder.rank.setTextColor(ResourcesCompat.getColor(getResources(), R.color.secondary_button, null));
                holder.name.setTextColor(ResourcesCompat.getColor(getResources(), R.color.secondary_button, null));
                holder.score.setTextColor(ResourcesCompat.getColor(getResources(), R.color.secondary_button, null));
            } else {
                holder.rank.setTextColor(ResourcesCompat.getColor(getResources(), R.color.highscore_row_text, null));
                holder.name.setTextColor(ResourcesCompat.getColor(getResources(), R.color.highscore_row_text, null));
                holder.score.setTextColor(ResourcesCompat.getColor(getResources(), R.color.highscore_row_text, null));
            }

            // Rows from this install are bolded, which can be several rows if this device
            // submitted more than once.
            if (highscore.getDeviceId() == mDeviceId) {
                holder.rank.setTypeface(holder.rank.getTypeface(), Typeface.BOLD);
                holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
                holder.score.setTypeface(holder.score.getTypeface(), Typeface.BOLD);
            } else {
                holder.rank.setTypeface(Typeface.create(holder.rank.getTypeface(), Typeface.NORMAL));
                holder.name.setTypeface(Typeface.create(holder.name.getTypeface(), Typeface.NORMAL));
                holder.score.setTypeface(Typeface.create(holder.score.getTypeface(), Typeface.NORMAL));
            }
        }

        @Override
        public int getItemCount() {
            return highscoresList.size();
        }

        /**
         * Empties the shared list and reports the removed range; callers then add rows and call
         * notifyDataSetChanged.
         */
        public void clear() {
            int size = highscoresList.size();
            highscoresList.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * One server high-score row. Not static, so each instance is tied to this activity.
     */
    public class Highscore {
        private int highscoreId;
        private int deviceId;
        private String name;
        private int score;

        Highscore(int highscoreId, int deviceId, String name, int score) {
            this.highscoreId = highscoreId;
            this.deviceId = deviceId;
            this.name = name;
            this.score = score;
        }

        public int getHighscoreId() {
            return highscoreId;
        }

        public void setHighscoreId(int highscoreId) {
            this.highscoreId = highscoreId;
        }

        public int getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(int deviceId) {
            this.deviceId = deviceId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }
    }

    /**
     * Loads one native ad into the template view when ads are enabled; the card is shown on load
     * and hidden on failure.
     */
    private void setupNativeAd() {
        if (!mDisplayAds) return;

        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // A previously delivered ad is destroyed before being replaced, so only one is
                // held; onDestroy destroys the last one.
                if (mNativeAd != null) mNativeAd.destroy();
                mNativeAd = unifiedNativeAd;

                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                TemplateView template = findViewById(R.id.my_native_ad_view);
                template.setStyles(styles);
                // The template fills itself from the ad, styled with the template's default style.
                template.setNativeAd(unifiedNativeAd);

                mLayoutAd.setVisibility(View.VISIBLE);
            }
        });

        builder.withAdListener(new AdListener() {
                                   @Override
                                   public void onAdFailedToLoad(int errorCode) {
                                       mLayoutAd.setVisibility(View.GONE);
                                   }
                               }
        );

        AdLoader adLoader = builder.build();
        // The request carries the consent extras from getAdsBundle.
        adLoader.loadAd(new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("B13868A68FE8AD17A71B793D511AAF5A")
                .addTestDevice("3EBBB98E4CB468B1FAEF20D435E476D3")
                .addTestDevice("04CCAFA2B81255A72D9F5D2E5253C628")
                .addTestDevice("16C01BFB5BE2EBF07B2335DF6D009215")
                .addTestDevice("891DD4B162C6CDEEE471A3165959717A")
                .addNetworkExtrasBundle(AdMobAdapter.class, getAdsBundle())
                .build());
    }

    public Bundle getAdsBundle() {
        Bundle extras = new Bundle();

        // Any status other than PERSONALIZED, including unknown, adds npa=1, which asks AdMob for
        // non-personalized ads.
        if (mConsentStatus != ConsentStatus.PERSONALIZED) {
            extras.putString("npa", "1");
            Log.d("SummaryActivity", "Will show non-personalized ads");
        }

        return extras;
    }
}
