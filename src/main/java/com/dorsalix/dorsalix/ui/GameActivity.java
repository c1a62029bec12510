/*
 * Runs one quiz session in one of three modes: normal, survival, or head-to-head against a
 * simulated opponent. onCreate reads the mode, category and opponent from the launching intent,
 * sets up views, sounds and avatars, and asks the REST API for questions through Ion.
 * questionsReceived parses them and loads any question images. Once the images are in, and in
 * head-to-head the player's photo too, counterTask plays an intro countdown and startGame shows
 * the first question. Each question then runs through setQuestion, the timer, answerSelected and
 * nextQuestionTask into setupNextQuestion, which may show an interstitial, fetch more survival
 * questions or call endGame. All delayed steps are Runnables on the shared mHandler, which
 * resetGameValues cancels, and async callbacks treat a null mGame as a sign that the activity is
 * gone.
 */
package com.dorsalix.dorsalix.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Answer;
import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.Constants;
import com.dorsalix.dorsalix.model.Game;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.model.Opponent;
import com.dorsalix.dorsalix.model.Question;
import com.dorsalix.dorsalix.utils.NamesHelper;
import com.dorsalix.dorsalix.utils.NetworkHelper;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.dorsalix.dorsalix.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

public class GameActivity extends ToolbarActivity {

    /**
     * Base URL from preferences; every request in this activity appends its own path and query to
     * it.
     */
    private String mApiUrl;
    /**
     * Sent with mDeviceId as query parameters on every request; replaced from preferences after a
     * 401 leads to re-registration.
     */
    private String mToken;
    /**
     * Turned off for good in this activity when any image fails to load, so retries and later
     * survival batches ask for text-only questions.
     */
    private boolean mIncludeImages = true;

    /**
     * Single-use lifelines: remove two wrong answers, restart the clock, and show audience
     * percentages. Each one disables and dims itself after use.
     */
    private FancyButton mFab50, mFabTime, mFabAudience;
    /**
     * The four answer cards in A-D order. Their index is the position in the current question's
     * shuffled answer array, and the other per-answer arrays use the same index.
     */
    private CardView mQuestionContainer, mButtonAnswers[];
    private ConstraintLayout mMain, mLayoutAnswers[];
    private RelativeLayout mLoading;
    private TextView mQuestionView, mImageQuestion, mResultLabel, mAnswers[], mScoreYou, mScoreOpponent, mCountDown321, mMatchupText, mOpponentLoadingName;
    /**
     * One opponent indicator per answer slot; each shows the opponent's avatar and is made visible
     * on the answer the opponent picked.
     */
    private RoundedImageView mOpponentIndicators[], mAvatarImageOpponent, mAvatarImageYou, mOpponentLoadingAvatar, mYouLoadingAvatar;
    /**
     * Audience-lifeline percentages, one per answer slot, hidden again when the next question is
     * shown in single-player modes.
     */
    private TextView mPercentIndicators[];
    private ImageView mQuestionImage, mCategoryIcon;
    /**
     * Whole session state. onDestroy sets it to null, and Ion, timer and animation callbacks check
     * for null so they stop once the activity is gone.
     */
    private Game mGame;
    /**
     * Local player's score and counts. The type is fully qualified because the imported Player
     * name is the signed-in games account.
     */
    private com.dorsalix.dorsalix.model.Player mYou;
    private Opponent mOpponent;
    private ProgressWheel mWheelYou, mWheelOpponent;

    /**
     * Per-category rank read once in onCreate. It picks a random opponent difficulty, and in
     * normal mode endGame compares the correct count against it.
     */
    private int mSkillRank;

    /**
     * Positions in the game's question array of questions that carry an image URL. For a survival
     * top-up the positions already include the offset of the earlier questions, and the list is
     * cleared when a batch finishes or falls back to text.
     */
    private ArrayList<Integer> mImageIndexes = new ArrayList<>();
    /**
     * Count of bitmaps received in the current batch; the batch is complete when it equals the
     * size of mImageIndexes.
     */
    private int mImagesLoaded = 0;

    /**
     * Time bar with a maximum of 400 steps, so the drain looks smooth whatever the question
     * length. It is rotated 180 degrees so the drain runs from the other side.
     */
    private ProgressBar mBarTimer;
    private TextView mTimeLeft;
    /**
     * Pulse on the time label: both scale axes go up to 1.35 together over 250 ms, then back to 1
     * together over the next 250 ms.
     */
    private AnimatorSet mTimeAnimatorSet;
    private ObjectAnimator mAnimScaleX1, mAnimScaleX2, mAnimScaleY1, mAnimScaleY2;
    /**
     * The forward animator drains the bar from 400 to 0 over the question time. The reverse one
     * refills a partly drained bar in 500 ms before the drain restarts.
     */
    private ProgressBarAnimation mProgressAnimator, mProgressAnimatorReverse;

    /**
     * Set by the time lifeline so getQuestionScore gives only the base score; cleared when the
     * next question appears, but only in single-player modes.
     */
    private Boolean hasUsedTimeBonusThisQuestion;

    /**
     * Follows onResume and onPause; sounds play only while the activity is in front.
     */
    private Boolean mVisible = true;
    private Boolean mSoundEnabled;
    /**
     * Holds the four effects whose ids follow. The ids are assigned in onCreate and the pool is
     * released in onDestroy.
     */
    private SoundPool mSound;
    private int mSoundCorrectId, mSoundWrongId, mSoundTickId, mSoundRevealId;
    private AudioManager mAudio;

    /**
     * Per-question countdown, replaced on every startTimer call and cancelled by stopTimer and
     * resetGameValues.
     */
    private MoreAccurateTimer mCountDownTimer;
    /**
     * Main-thread handler for every delayed game step. onDestroy sets it to null, and the image
     * callbacks recreate it if they find it null.
     */
    private Handler mHandler;

    /**
     * Server-issued device id from preferences; a value of zero or less makes onCreate register
     * the device instead of loading questions.
     */
    private int mDeviceId;

    /**
     * Tag shared by all Ion image requests of a batch, so that one failed image can cancel the
     * rest with a single call.
     */
    private Object mImageGroup;
    /**
     * False only while head-to-head waits for the signed-in player's photo. counterTask is posted
     * only when both this and the game's ready flag hold, by whichever of the two finishes last.
     */
    private Boolean mAvatarLoaded;

    /**
     * From the intent extras; in single-player modes it shortens the intro countdown to zero.
     */
    private boolean mPlayingAgain = false;
    /**
     * Set when the rewarded video grants its reward and read when the video closes, to choose
     * between resuming and ending the game.
     */
    private boolean mRewardedAdFinished = false;
    /**
     * True after a survival second chance, so showRewardedVideoDialog does not offer another;
     * startGame clears it.
     */
    private boolean mGameResumed = false;

    private Player mGooglePlayer;
    /**
     * Loading spinner, stopped when the intro countdown begins.
     */
    private ProgressWheel mProgressWheel;
    /**
     * Created on first need, when survival runs out of loaded questions, and reused for later
     * top-ups and retries.
     */
    private ProgressDialog mLoadingMoreQuestionsDialog;
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    /**
     * Consent read once in onCreate; getAdsBundle turns every status other than PERSONALIZED into
     * a non-personalized request.
     */
    private ConsentStatus mConsentStatus;
    /**
     * App-wide ad switch. When false no interstitial is created, and the survival second chance is
     * granted without a video.
     */
    private boolean mDisplayAds;

    /**
     * Receives the signed-in player's photo in head-to-head. If the questions are already ready it
     * starts the countdown; otherwise questionsReceived starts it later, now that mAvatarLoaded is
     * true.
     */
    private ImageManager.OnImageLoadedListener avatarImageListener = new ImageManager.OnImageLoadedListener() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // The activity has been destroyed while the image was loading.
            if (mGame == null) {
                finish();
                return;
            }

            // A null drawable (the photo failed to load) keeps the current avatar, and the game
            // still goes on.
            if (drawable != null) {
                mAvatarImageYou.setImageDrawable(drawable);
                mYouLoadingAvatar.setImageDrawable(drawable);
            }

            mAvatarLoaded = true;

            // A one-second pause before the intro, the same as on the question-loading path.
            if (mGame.isReadyToStart()) {
                mHandler.postDelayed(counterTask, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Portrait-only devices are locked before the layout is inflated.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Locks the orientation the activity started in, with the sensor variant still allowing a
        // 180-degree flip. A rotation therefore does not recreate the activity, which would
        // discard the game held in fields.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        initializeToolbar(false);
        showCloseButton();

        // Read once here; every ad request built later takes it through getAdsBundle.
        mConsentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        QuizApplication application = (QuizApplication) getApplication();
        mDisplayAds = application.displayAds();
        mApiUrl = PrefUtils.getApiUrl(this);

        // Created on the UI thread, so every Runnable posted to it touches views on that thread.
        mHandler = new Handler();

        mQuestionContainer = findViewById(R.id.layout_question_container);

        mQuestionView = findViewById(R.id.lblQuestion);
        mQuestionImage  = findViewById(R.id.questionImage);
        mImageQuestion  = findViewById(R.id.lblImageQuestion);
        mResultLabel  = findViewById(R.id.lblResult);
        // Slot order A-D is shared by the answer, layout, indicator and percentage arrays below,
        // and the click listener's index relies on it.
        mButtonAnswers = new CardView[] {
                findViewById(R.id.btnAnswerA),
                findViewById(R.id.btnAnswerB),
                findViewById(R.id.btnAnswerC),
                findViewById(R.id.btnAnswerD)
        };
        mAnswers = new TextView[] {
                findViewById(R.id.lblAnswerA),
                findViewById(R.id.lblAnswerB),
                findViewById(R.id.lblAnswerC),
                findViewById(R.id.lblAnswerD)
        };

        mLayoutAnswers = new ConstraintLayout[] {
                findViewById(R.id.layoutAnswerA),
                findViewById(R.id.layoutAnswerB),
                findViewById(R.id.layoutAnswerC),
                findViewById(R.id.layoutAnswerD)
        };

        mOpponentIndicators = new RoundedImageView[] {
                findViewById(R.id.opponentIndicatorA),
                findViewById(R.id.opponentIndicatorB),
                findViewById(R.id.opponentIndicatorC),
                findViewById(R.id.opponentIndicatorD)
        };

        mPercentIndicators = new TextView[] {
                findViewById(R.id.lblPercentIndicatorA),
                findViewById(R.id.lblPercentIndicatorB),
                findViewById(R.id.lblPercentIndicatorC),
                findViewById(R.id.lblPercentIndicatorD)
        };

        // Full bar before the first question, so startTimer takes the direct drain path instead of
        // the refill path.
        mBarTimer = findViewById(R.id.barTimer);
        mBarTimer.setRotation(180);
        mBarTimer.invalidate();
        mBarTimer.setMax(400);
        mBarTimer.setProgress(400);
        mTimeLeft = findViewById(R.id.lblTimeLeft);
        mTimeLeft.setVisibility(View.VISIBLE);
        mCategoryIcon = findViewById(R.id.category_icon);

        mCountDown321 = findViewById(R.id.lbl321);

        mOpponentLoadingAvatar = findViewById(R.id.avatar_image_opponent_loading);
        mYouLoadingAvatar = findViewById(R.id.avatar_image_you_loading);

        // True by default, so single-player modes and head-to-head without a photo start as soon
        // as the questions are ready.
        mAvatarLoaded = true;

        mWheelYou = findViewById(R.id.progress_wheel_you);
        mWheelOpponent = findViewById(R.id.progress_wheel_opponent);

        mMatchupText = findViewById(R.id.lblMatchup);
        mOpponentLoadingName = findViewById(R.id.lblOpponentLoadingName);

        TextView lblYou = findViewById(R.id.lblYou);
        TextView lblOpponent = findViewById(R.id.lblOpponent);
        mScoreYou = findViewById(R.id.lblYouScore);
        mScoreOpponent = findViewById(R.id.lblOpponentScore);

        mProgressWheel = findViewById(R.id.progress_wheel);

        mFab50 = findViewById(R.id.fab50);
        mFabTime = findViewById(R.id.fabTime);
        mFabAudience = findViewById(R.id.fabAudience);

        mLoading = findViewById(R.id.loading_layout);
        mMain = findViewById(R.id.layout_main);
        mMain.setVisibility(View.INVISIBLE);

        hasUsedTimeBonusThisQuestion = false;

        // The three AnimatorSet calls together give X1 with Y1, followed by X2 with Y2, which is
        // one grow-then-shrink pulse.
        mTimeAnimatorSet = new AnimatorSet();
        mAnimScaleX1 = ObjectAnimator.ofFloat(mTimeLeft, "scaleX", 1.35f);
        mAnimScaleX1.setDuration(250);
        mAnimScaleY1 = ObjectAnimator.ofFloat(mTimeLeft, "scaleY", 1.35f);
        mAnimScaleY1.setDuration(250);
        mAnimScaleX2 = ObjectAnimator.ofFloat(mTimeLeft, "scaleX", 1f);
        mAnimScaleX2.setDuration(250);
        mAnimScaleY2 = ObjectAnimator.ofFloat(mTimeLeft, "scaleY", 1f);
        mAnimScaleY2.setDuration(250);
        mTimeAnimatorSet.playSequentially(mAnimScaleX1, mAnimScaleX2);
        mTimeAnimatorSet.playTogether(mAnimScaleX1, mAnimScaleY1);
        mTimeAnimatorSet.playTogether(mAnimScaleX2, mAnimScaleY2);

        mGame = new Game();

        mGooglePlayer = application.getPlayer();
        String playerName = (mGooglePlayer != null && !TextUtils.isEmpty(mGooglePlayer.getName())) ? mGooglePlayer.getName() : "You";
        mYou = new com.dorsalix.dorsalix.model.Player(playerName);

        mDeviceId = PrefUtils.getDeviceId(this);

        // Without extras nothing identifies the mode or category, so the activity closes before
        // any further setup.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        // A missing gameType falls back to NORMAL, and a missing categoryId falls back to category
        // 1.
        mGame.setGameType(GameType.getGameTypeFromString(extras.getString("gameType", GameType.NORMAL.name())));
        mGame.setQuestionCount(Constants.QUESTION_COUNT);
        mGame.setCategory(Category.getCategory(extras.getInt("categoryId", 1)));
        mCategoryIcon.setImageResource(mGame.getCategory().getImage());

        mSkillRank = PrefUtils.getSkillRank(this, mGame.getCategory());

        // Set when the game is launched again from the summary; it only affects the length of the
        // intro countdown.
        mPlayingAgain = extras.getBoolean("playingAgain", false);

        // Group object used to cancel pending Ion image requests
        mImageGroup = new Object();

        ConstraintLayout layoutBottomSingle = findViewById(R.id.layoutBottomSingle);
        ConstraintLayout layoutBottomMulti = findViewById(R.id.layoutBottomMulti);

        // Brings the indicators above the answer cards so that they draw over them when shown.
        for (int i = 0; i < mPercentIndicators.length; i++) {
            mPercentIndicators[i].bringToFront();
            mOpponentIndicators[i].bringToFront();
        }

        if (mGame.isMulti()) {
            setTitle("Heads Up!");
            String opponentName = extras.getString("opponentName", null);
            // -1 means the caller passed no avatar. setupOpponent then picks a random gender, and
            // the loop below picks a random avatar to match it.
            int opponentAvatarResourceId = extras.getInt("opponentAvatarResourceId", -1);
            setupOpponent(opponentName, extras.getInt("opponentDifficulty", -1), opponentAvatarResourceId);
            lblYou.setText(NamesHelper.getFirstName(mYou.getName()));
            lblOpponent.setText(NamesHelper.getFirstName(mOpponent.getName()));
            mMatchupText.setText("Loading game");
            layoutBottomSingle.setVisibility(View.INVISIBLE);
            layoutBottomMulti.setVisibility(View.VISIBLE);

            // Avatar bitmaps are scaled to a square whose side is the larger of 70 dp and the
            // game_bottom_height dimension.
            int deviceAvatarSize = (int) Utils.convertDpToPixel(70, this);
            int avatarSize = (int) getResources().getDimension(R.dimen.game_bottom_height);
            if (avatarSize < deviceAvatarSize) {
                avatarSize = deviceAvatarSize;
            }

            mAvatarImageYou = findViewById(R.id.avatar_image_you);

            // Stays -1 when the player's photo is used. No resource id equals -1, so the loop
            // below then accepts the first avatar it picks.
            int avatarResourceId = -1;

            // The photo loads asynchronously; clearing mAvatarLoaded keeps questionsReceived from
            // starting the countdown until avatarImageListener has run.
            Uri photoUri = (mGooglePlayer != null && mGooglePlayer.hasIconImage()) ? mGooglePlayer.getIconImageUri() : null;
            if (photoUri != null) {
                mAvatarLoaded = false;
                ImageManager imageManager = ImageManager.create(this);
                imageManager.loadImage(avatarImageListener, photoUri);
            }
            else {
                // Get avatar from player settings
                avatarResourceId = PrefUtils.getAvatarResourceId(this);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), avatarResourceId);
                bitmap = Bitmap.createScaledBitmap(bitmap, avatarSize, avatarSize, true);
                mAvatarImageYou.setImageBitmap(bitmap);
                mYouLoadingAvatar.setImageBitmap(bitmap);
            }

            // Generate random avatar for opponent
            TypedArray maleIds = getResources().obtainTypedArray(R.array.male_avatar_ids);
            TypedArray femaleIds = getResources().obtainTypedArray(R.array.female_avatar_ids);
            if (opponentAvatarResourceId == -1) {
                do {
                    switch (mOpponent.getGender()) {
                        case FEMALE:
                            opponentAvatarResourceId = femaleIds.getResourceId(Utils.randInt(0, femaleIds.length() - 1), 0);
                            break;
                        default:
                            opponentAvatarResourceId = maleIds.getResourceId(Utils.randInt(0, maleIds.length() - 1), 0);
                            break;
                    }
                }
                while (avatarResourceId == opponentAvatarResourceId);
            }

            // TypedArrays hold shared resources and must be recycled once the ids have been read.
            maleIds.recycle();
            femaleIds.recycle();

            mOpponent.setAvatarResourceId(opponentAvatarResourceId);

            mAvatarImageOpponent = findViewById(R.id.avatar_image_opponent);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), opponentAvatarResourceId);
            bitmap = Bitmap.createScaledBitmap(bitmap, avatarSize, avatarSize, true);
            mOpponentLoadingAvatar.setImageBitmap(bitmap);
            mAvatarImageOpponent.setImageBitmap(bitmap);

            // Every answer slot gets the opponent's face, ready for setOpponentAnswerIndicator to
            // show the chosen one.
            for (RoundedImageView indicator : mOpponentIndicators) {
                indicator.setImageBitmap(bitmap);
            }
        }
        else if (mGame.isNormal()) {
            setTitle("Normal");
            // In single-player modes the result label shows the running score until the first
            // answer.
            mResultLabel.setText("0");
            mMatchupText.setText("Loading questions");
            layoutBottomMulti.setVisibility(View.INVISIBLE);
            layoutBottomSingle.setVisibility(View.VISIBLE);
        }
        else { // Survival
            setTitle("Survival");
            mResultLabel.setText("0");
            mMatchupText.setText("Loading questions");
            layoutBottomMulti.setVisibility(View.INVISIBLE);
            layoutBottomSingle.setVisibility(View.VISIBLE);

            // Survival preloads a rewarded video so that a second chance can be offered after the
            // first wrong answer.
            mRewardedAd = new RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID");
            loadRewardedAd();
        }

        // Create the sound effect player
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            mSound = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(attrs)
                    .build();
        }
        else{
            // Deprecated older method to create a SoundPool.
            mSound = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        }

        mSoundCorrectId = mSound.load(this, R.raw.sound_correct, 1);
        mSoundWrongId = mSound.load(this, R.raw.sound_wrong, 1);
        mSoundTickId = mSound.load(this, R.raw.sound_tick, 1);
        mSoundRevealId = mSound.load(this, R.raw.sound_reveal, 1);

        // Game effects play on the music stream, which is the stream onKeyDown adjusts while sound
        // is enabled.
        mSoundEnabled = PrefUtils.getSoundEnabled(this);
        mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setButtonListeners();

        mToken = PrefUtils.getToken(this);
        // Without a device id or token no question request can be authorized. The device is
        // registered instead, a snackbar offering only BACK is shown, and this path does not
        // request questions.
        if (mDeviceId <= 0 || mToken == null) {
            getDevice((mGooglePlayer != null) ? mGooglePlayer.getPlayerId() : null, false, null, null);
            showCantConnectMessage(false);
            mGame.setReadyToStart(false);
        }
        else{
            loadQuestions(mIncludeImages);
        }
    }

    /**
     * Before the game starts, back simply cancels pending tasks and closes. Once it has started,
     * back asks for confirmation unless the player is on the final question of a normal or
     * head-to-head game, where it does nothing.
     */
    @Override
    public void onBackPressed() {
        if (mGame == null || isFinishing()) {
            return;
        }

        if (mGame.isStarted()) {
            // Survival never has a final question. The other modes skip the dialog when the
            // question number equals the number of questions.
            if (mGame.isSurvival() || mGame.getQuestionNumber() != mGame.getQuestions().length) {
                // After a wrong survival answer the second-chance dialog or the end of the game is
                // already pending, so back is ignored.
                if (mGame.isSurvival() && mYou.getWrongCount() > 0) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A quit game is still reported to the server, with a null result.
                        sendGameInfo(null);

                        // Quitting head-to-head counts as a loss and lowers the skill rank. The
                        // saved flag keeps the result from being recorded twice.
                        if (!mGame.isGameResultSaved() && mGame.isMulti() && mGame.isStarted()) {
                            PrefUtils.incrementLossCount(GameActivity.this, mGame.getCategory());
                            PrefUtils.decrementSkillRank(GameActivity.this, mGame.getCategory());
                            mGame.setGameResultSaved(true);
                        }

                        resetGameValues();
                        finish();
                    }
                }).setNegativeButton("No", null);
                // The only mode that is neither normal nor survival is head-to-head, and there a
                // quit is a loss.
                if (!mGame.isNormal() && !mGame.isSurvival()) {
                    builder.setTitle("Quit Game");
                    builder.setMessage("If you quit this game, it will count as a loss. Continue?");
                }
                else {
                    builder.setTitle("End Game");
                    builder.setMessage("Are you sure you want to end this game?");
                }
                builder.show();
            }
        }
        else {
            resetGameValues();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sounds stop while the activity is hidden; soundEnabled and playAnswerSound both check
        // this flag.
        mVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mVisible = true;
    }

    @Override
    public void onDestroy() {
        // Cancels requests started with this activity as context. The reports go out with the
        // application's context, so they are not cancelled.
        Ion.getDefault(this).cancelAll(this);

        super.onDestroy();

        // Views drop their images before recycleBitmaps runs, so none of them draws a bitmap that
        // has already been recycled.
        mSound.release();
        mQuestionImage.setImageBitmap(null);
        mQuestionImage.setImageDrawable(null);

        recycleBitmaps();

        if (mOpponentLoadingAvatar != null)
            mOpponentLoadingAvatar.setImageDrawable(null);
        if (mYouLoadingAvatar != null)
            mYouLoadingAvatar.setImageDrawable(null);
        if (mAvatarImageYou != null)
            mAvatarImageYou.setImageDrawable(null);
        if (mAvatarImageOpponent != null)
            mAvatarImageOpponent.setImageDrawable(null);

        // Cancels the timer and every task still pending on the handler.
        resetGameValues();

        // Async callbacks check these fields and finish or return when they find them null.
        mGame = null;
        mYou = null;
        mOpponent = null;
        mCountDownTimer = null;
        mHandler = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // With sound on, the volume keys adjust the music stream the game effects use. With sound
        // off, the keys fall through to default handling.
        if (mSoundEnabled) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mAudio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores a parsed batch of questions and then loads their images. During a started survival
     * game the batch is appended after the existing questions; otherwise it replaces them. When
     * the last image, or an empty image list, completes the batch, it posts either
     * moreQuestionsLoadedTask or the intro countdown one second later.
     */
    private void questionsReceived(JsonArray data) {
        try {
            if (mGame == null) {
                finish();
                return;
            }

            // Example: 10 questions already played and 10 new ones, with an image on the third new
            // question. The parser recorded that image at position 12, which is exactly its slot
            // in the combined array of 20.
            if (mGame.isSurvival() && mGame.isStarted()) {
                // Copy original array into the first half of the new array.
                Question[] oldQuestions = mGame.getQuestions();
                Question[] newQuestions = createQuestionsArrayFromJSON(data);

                Question[] combinedArray = new Question[oldQuestions.length + newQuestions.length];
                System.arraycopy(oldQuestions, 0, combinedArray, 0, oldQuestions.length);
                System.arraycopy(newQuestions, 0, combinedArray, oldQuestions.length, newQuestions.length);
                mGame.setQuestions(combinedArray);
            } else {
                mGame.setQuestions(createQuestionsArrayFromJSON(data));
            }

            mImagesLoaded = 0;
            for(int k = 0; k < mImageIndexes.size(); k++){
                // Each entry in mImageIndexes points at a question whose image URL is set.
                String url = mGame.getQuestions()[mImageIndexes.get(k)].getImageUrl();

                // The loop index is copied into a final variable so the callback can find which
                // question its bitmap belongs to.
                final int finalK = k;

                /* Load images in background thread and called back when loaded. */
                Ion.with(this)
                        .load(url)
                        .group(mImageGroup)
                        .withBitmap()
                        .resizeHeight(mQuestionContainer.getHeight())
                        .asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        // The activity was destroyed while the image was downloading.
                        if (mGame == null) {
                            if (!isFinishing()) {
                                finish();
                            }
                            return;
                        }

                        if (e != null) {
                            e.printStackTrace();
                        }

                        // Once the text-only reload has begun, late successes from the cancelled
                        // batch are ignored so they do not count toward the new batch.
                        if (bitmap != null) {
                            if (mTextOnlyFallbackStarted) {
                                return;
                            }

                            mGame.getQuestions()[mImageIndexes.get(finalK)].setImage(bitmap);
                            mImagesLoaded++;

                            Log.w("myApp", "Images loaded: " + mImagesLoaded);

                            // Example: three image questions mean the third successful callback
                            // completes the batch, whatever order the downloads finish in.
                            if (mImagesLoaded == mImageIndexes.size()) {
                                if (mHandler == null) {
                                    mHandler = new Handler();
                                }
                                // A mid-survival top-up resumes play with the appended questions;
                                // a first load marks the game ready and starts the intro only if
                                // the avatar is ready too.
                                if (mGame.isSurvival() && mGame.isStarted()) {
                                    mHandler.postDelayed(moreQuestionsLoadedTask, 1000);
                                }
                                else {
                                    mGame.setReadyToStart(true);
                                    if (mAvatarLoaded) {
                                        mHandler.postDelayed(counterTask, 1000);
                                    }
                                }
                                // Cleared so that the next batch, such as a later survival top-up,
                                // starts from an empty list.
                                mImageIndexes.clear();
                            }
                        }
                        else {
                            // A single failed image cancels the whole group and reloads the
                            // questions without images. This happens at most once, and later
                            // loads leave images out too.
                            Ion.getDefault(GameActivity.this).cancelAll(mImageGroup);
                            if (!mTextOnlyFallbackStarted) {
                                mIncludeImages = false;
                                mImageIndexes.clear();
                                loadQuestions(false);
                                mTextOnlyFallbackStarted = true;
                            }
                        }
                    }
                });
            }

            // No image will be loaded
            if (mImageIndexes.size() == 0) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }

                // Same choice as when the last image arrives: resume survival play, or mark the
                // game ready and start the intro.
                if (mGame.isSurvival() && mGame.isStarted()) {
                    mHandler.postDelayed(moreQuestionsLoadedTask, 1000);
                }
                else {
                    mGame.setReadyToStart(true);
                    if (mAvatarLoaded) {
                        mHandler.postDelayed(counterTask, 1000);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Shows an indefinite snackbar only while the game has not started; failures during a survival
     * game use showCantLoadQuestionsMessage instead. With retry the action reloads the questions;
     * without it the only action is to leave.
     */
    private void showCantConnectMessage(boolean retry) {
        if (isFinishing() || mGame.isStarted()) {
            return;
        }

        // The message reflects whether the device has any network connection at all.
        String message = NetworkHelper.isOnline(this) ? "Can't connect." : "No Internet connection.";
        Snackbar snackbar;

        if (retry) {
            snackbar = Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("TRY AGAIN", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadQuestions(mIncludeImages);
                        }
                    });
        }
        else {
            snackbar = Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_INDEFINITE)
                    .setAction("BACK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resetGameValues();
                            finish();
                        }
                    });
        }

        snackbar.show();
    }

    /**
     * Survival top-up failure. The loading dialog was dismissed by the error path, so TRY AGAIN
     * shows it again before reloading.
     */
    private void showCantLoadQuestionsMessage() {
        if (isFinishing()) {
            return;
        }

        String message = NetworkHelper.isOnline(this) ? "Error loading more questions." : "Internet connection required.";
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutContainer), message, Snackbar.LENGTH_INDEFINITE)
                .setAction("TRY AGAIN", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLoadingMoreQuestionsDialog.show();
                        loadQuestions(mIncludeImages);
                    }
                });
        snackbar.show();
    }

    /**
     * Requests one batch of questions. Success goes to questionsReceived. An error during a
     * started survival game offers a retry. A 401 before the start re-registers the device and
     * retries with the new credentials, and other errors show a snackbar. A status that is neither
     * success nor error leaves the screen as it is.
     */
    private void loadQuestions(Boolean includeImages) {
        if (mGame == null) {
            finish();
            return;
        }

        // Turn off images for new installs
        if (PrefUtils.getGamesPlayedCount(this) == 0) {
            includeImages = false;
        }

        // The count is the game's question count, set to Constants.QUESTION_COUNT in onCreate, and
        // the credentials travel in the query string.
        String url = mApiUrl + "/v1/questions" + "?category=" + mGame.getCategory().getId() +
                "&count=" + mGame.getQuestionCount() + "&images=" + includeImages.toString() +
                "&deviceId=" + mDeviceId + "&token=" + mToken;
        Ion.with(this)
                .load(url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (mGame == null) {
                            return;
                        }

                        if (e != null) {
                            e.printStackTrace();
                        }

                        // A null result, such as after a network failure, is treated the same as
                        // an error status.
                        String status = (result != null) ? result.getAsJsonPrimitive("status").getAsString() : Constants.STATUS_ERROR;
                        if (status.equals(Constants.STATUS_SUCCESS)) {
                            JsonArray data = result.getAsJsonArray("data");
                            questionsReceived(data);
                        }
                        else if (status.equals(Constants.STATUS_ERROR)) {
                            if (mGame.isSurvival() && mGame.isStarted()) {
                                mLoadingMoreQuestionsDialog.dismiss();
                                showCantLoadQuestionsMessage();
                            }
                            else {
                                // Clearing the ready flag keeps the avatar listener from starting
                                // a game that has no questions.
                                mGame.setReadyToStart(false);
                                if (result != null) {
                                    JsonObject data = result.getAsJsonObject("data");
                                    if (data != null) {
                                        String errorCode = data.getAsJsonPrimitive("errorCode").getAsString();
                                        // A 401 means the stored credentials were refused.
                                        // getDevice registers the device again; on success the
                                        // fresh id and token are read back from preferences and
                                        // the load is retried, and on failure only BACK is
                                        // offered.
                                        if (errorCode.equals("401")) {
                                            String playerId = (mGooglePlayer != null) ? mGooglePlayer.getPlayerId() : null;
                                            getDevice(playerId, true, new Runnable() {
                                                @Override
                                                public void run() {
                                                    mDeviceId = PrefUtils.getDeviceId(GameActivity.this);
                                                    mToken = PrefUtils.getToken(GameActivity.this);
                                                    loadQuestions(mIncludeImages);
                                                }
                                            }, new Runnable() {
                                                @Override
                                                public void run() {
                                                    showCantConnectMessage(false);
                                                }
                                            });
                                        }
                                        else {
                                            showCantConnectMessage(true);
                                        }
                                    }
                                    else {
                                        showCantConnectMessage(true);
                                    }
                                }
                                else {
                                    showCantConnectMessage(true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds one Question per JSON element in server order; the answers are shuffled later, in
     * setQuestion. As a side effect it adds the position of each image question to mImageIndexes.
     * Positions are offset by the number of questions the game already holds, so that they address
     * the combined array when survival appends this batch.
     */
    private Question[] createQuestionsArrayFromJSON(JsonArray data) {
        Question[] questions = new Question[data.size()];

        int questionCount = 0;
        // A null question array, on the first load, gives an offset of zero.
        if (mGame.getQuestions() != null) {
            questionCount = mGame.getQuestions().length;
        }

        for (int i = 0; i < data.size(); i++) {
            JsonObject obj = data.get(i).getAsJsonObject();

            String imageUrl = null;
            String imageAttribution = null;

            // A JSON null image marks a text-only question; the field itself must be present or
            // get() returns null.
            if (!obj.get("image").isJsonNull()) {
                mImageIndexes.add(questionCount + i);
                imageUrl = obj.getAsJsonPrimitive("image").getAsString();
            }

            if(!obj.get("imageAttribution").isJsonNull())
                imageAttribution = obj.getAsJsonPrimitive("imageAttribution").getAsString();

            JsonArray answers = obj.getAsJsonArray("answers");
            Answer[] answerList = new Answer[answers.size()];

            for (int j = 0; j < answers.size(); j++) {
                // obj is reused for each answer object, which is why it is set back to the
                // question object below before the question fields are read.
                obj = answers.get(j).getAsJsonObject();
                answerList[j] = new Answer(obj.getAsJsonPrimitive("answerId").getAsInt(),
                        obj.getAsJsonPrimitive("answerText").getAsString());
            }

            obj = data.get(i).getAsJsonObject();
            questions[i] = new Question(obj.getAsJsonPrimitive("questionId").getAsInt(),
                    obj.getAsJsonPrimitive("questionText").getAsString(), imageUrl, imageAttribution,
                    obj.getAsJsonPrimitive("difficulty").getAsInt(),
                    obj.getAsJsonPrimitive("answerId").getAsInt(), answerList);
        }

        return questions;
    }

    /**
     * Creates the simulated opponent. Gender is randomized only when no avatar was passed, and the
     * name is drawn to match that gender when none was given. Difficulty comes from the passed
     * index, or is drawn at random from the player's skill rank.
     */
    private void setupOpponent(String opponentName, int difficulty, int avatarResourceId) {
        mOpponent = new Opponent();

        if (avatarResourceId == -1) {
            mOpponent.setGender(mOpponent.getRandomGender());
        }

        if (opponentName == null) {
            opponentName = NamesHelper.getRandomName(mOpponent.getGender());
        }

        mOpponent.setName(opponentName);

        // The passed value is an ordinal of Opponent.Difficulty; 0 selects the first declared
        // constant.
        if (difficulty > -1) {
            Opponent.Difficulty[] values = Opponent.Difficulty.values();
            mOpponent.setDifficulty(values[difficulty]);
        }
        else {
            mOpponent.setDifficulty(Opponent.randomDifficulty(mSkillRank));
            Utils.debugToast(this, "Category: " + mGame.getCategory().getName() + ", Rank: " + mSkillRank + ", Difficulty: " + mOpponent.getDifficulty().name() + ", Rate: " + mOpponent.getSuccessRate());
        }
    }

    /**
     * Wires the answer cards and the three lifelines. Every handler returns at once unless the
     * game is expecting an answer, so taps during slide animations, or after an answer, do
     * nothing.
     */
    private void setButtonListeners() {
        for (int i = 0; i < mButtonAnswers.length; i++) {
            final int finalI = i;
            mButtonAnswers[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGame.isExpectingAnswer()) {
                        // The tapped slot is compared with the correct index, which was computed
                        // after the answers were shuffled.
                        if (mGame.getCorrectAnswerIndex() == finalI) {
                            mButtonAnswers[finalI].setCardBackgroundColor(ContextCompat.getColor(GameActivity.this, R.color.correct_button));
                            answerSelected(true, finalI);
                        }
                        else {
                            mButtonAnswers[finalI].setCardBackgroundColor(ContextCompat.getColor(GameActivity.this, R.color.wrong_button));
                            answerSelected(false, finalI);
                        }
                    }
                }
            });
        }

        // Blanks two wrong answers. Each pick is drawn from a shrinking pool of slots. Drawing the
        // correct slot repeats that round, and every drawn slot leaves the pool. Example with
        // correct slot 2: draw 2 (repeat, pool {0,1,3}), draw 0 (blanked), draw 3 (blanked),
        // leaving answers 1 and 2.
        mFab50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mGame.isExpectingAnswer()) {
                    return;
                }

                ArrayList<Integer> integerList = new ArrayList<>();
                integerList.add(0);
                integerList.add(1);
                integerList.add(2);
                integerList.add(3);

                for (int i = 0; i < 2; i++) {
                    int randomIndex = new Random().nextInt(integerList.size());
                    randomIndex = integerList.get(randomIndex);

                    if (mGame.getCorrectAnswerIndex() != randomIndex) {
                        mAnswers[randomIndex].setText("");
                    }
                    else {
                        i--;
                    }

                    integerList.remove(Integer.valueOf(randomIndex));
                }

                mFab50.setEnabled(false);
                mFab50.setAlpha(0.5f);
            }
        });

        // Restarts the full clock; the flag then limits this question's score to the base amount.
        mFabTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mGame.isExpectingAnswer()) {
                    return;
                }

                stopTimer();
                startTimer(Constants.TIME_PER_QUESTION);

                mFabTime.setEnabled(false);
                mFabTime.setAlpha(0.5f);
                hasUsedTimeBonusThisQuestion = true;
            }
        });

        // The correct answer gets 20-99 percent. Each wrong slot before the last gets up to 40, or
        // up to the remainder once that is 50 or less, and the last wrong slot takes whatever
        // remains, so the four values add up to 100. Example with correct slot 1 at 60: slot 0
        // gets 15, slot 2 gets 10, and slot 3 gets the remaining 15.
        mFabAudience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mGame.isExpectingAnswer()) {
                    return;
                }

                int[] percentages = {0, 0, 0, 0};
                percentages[mGame.getCorrectAnswerIndex()] = Utils.randInt(20, 99);
                int extraPercent = 100 - percentages[mGame.getCorrectAnswerIndex()];

                for (int i = 0; i < 4; i++) {
                    if (i != mGame.getCorrectAnswerIndex()) {
                        String answerText = mAnswers[i].getText().toString();
                        if (i == 3 || (i == 2 && mGame.getCorrectAnswerIndex() == 3)) {
                            percentages[i] = extraPercent;
                        }
                        else {
                            if (extraPercent > 50) {
                                percentages[i] = Utils.randInt(0, 40);
                            }
                            else {
                                percentages[i] = Utils.randInt(0, extraPercent);
                            }
                        }

                        // An answer blanked by the 50/50 lifeline, or shown as "-", gives its
                        // share to the correct answer and shows 0 percent.
                        if (answerText.isEmpty() || answerText.equals("-")) {
                            percentages[mGame.getCorrectAnswerIndex()] += percentages[i];
                            extraPercent -= percentages[i];
                            percentages[i] = 0;
                        }

                        extraPercent -= percentages[i];
                    }
                }

                for (int i = 0; i < mPercentIndicators.length; i++) {
                    mPercentIndicators[i].setText(percentages[i] + "%");
                    mPercentIndicators[i].setVisibility(View.VISIBLE);
                }

                mFabAudience.setEnabled(false);
                mFabAudience.setAlpha(0.5f);
            }
        });
    }

    /**
     * Starts play once the intro has finished. If there are no questions, the game is marked saved
     * so nothing is recorded, and the activity closes.
     */
    private void startGame() {
        if (!mGame.isReadyToStart()) {
            finish();
            return;
        }

        mCategoryIcon.setVisibility(View.INVISIBLE);
        mBarTimer.setVisibility(View.VISIBLE);

        if (mGame.getQuestions() == null || mGame.getQuestions().length == 0) {
            mGame.setGameResultSaved(true);
            resetGameValues();
            finish();
            return;
        }

        // After the first game this count is no longer zero, so later question loads may include
        // images.
        PrefUtils.incrementGamesPlayedCount(GameActivity.this);
        mGameResumed = false;
        mGame.setStarted(true);
        if (mGame.isMulti()) {
            // Head-to-head fetches the leaderboard wins count once per app run.
            setPlayWins();
        }
        setupFirstQuestion();
    }

    /**
     * Shows the current question without a slide animation, since there is no previous question to
     * move out.
     */
    private void setupFirstQuestion() {
        if (mGame == null) {
            finish();
            return;
        }

        if (mGame.isSurvival()) {
            setTitle("Question 1");
        }
        else {
            setTitle("Question 1/" + mGame.getQuestions().length);
        }
        // setQuestion shuffles the answers, so the correct index must be worked out after it,
        // against the new order.
        setQuestion(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]);
        mGame.setCorrectAnswerIndex(getAnswerIndex(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]));
        startTimer(Constants.TIME_PER_QUESTION);

        if (mGame.isMulti()) {
            mOpponent.setHasAnswered(false);
            mOpponent.setAnswerDisplayed(false);
            mOpponent.setLastAnswer(-1);
            mWheelYou.setInstantProgress(0f);
            mWheelOpponent.setInstantProgress(0f);
            // The opponent's answer is scheduled at the same time as the player's clock starts.
            startOpponentAnswerTimer();
        }
        mGame.setExpectingAnswer(true);
        mYou.setHasAnswered(false);
    }

    /**
     * Moves to the next question, after an optional interstitial. In survival it first checks the
     * question cap, a wrong answer, and whether more questions must be fetched. The old question
     * then slides out to the left; when the last answer layout has left, the new question is
     * filled in and slides in from the right, and answers are accepted only once that slide ends.
     */
    private void setupNextQuestion(boolean loadAd) {
        if (mGame == null) {
            finish();
            return;
        }

        // Show interstitial ad before next question
        if (loadAd) {
            // While the interstitial shows, this call stops. The ad's close listener calls back
            // with loadAd false, and the index advances then.
            boolean isShowing = showAd();
            if (isShowing) {
                return;
            }
        }

        mGame.setCurrentQuestionIndex(mGame.getCurrentQuestionIndex() + 1);
        mYou.setHasAnswered(false);

        // check for game over
        if (mGame.isSurvival()) {
            if (mGame.getCurrentQuestionIndex() >= Constants.MAX_SURVIVAL_QUESTIONS) {
                endGame();
                return;
            }
            // Player answered wrong
            else if (mYou.getWrongCount() > 0) {
                boolean isShowing = showRewardedVideoDialog();
                if (!isShowing) {
                    endGame();
                }
                return;
            }
            // Used up the loaded questions
            else if (mGame.getCurrentQuestionIndex() >= mGame.getQuestions().length) {
                mGame.setCurrentQuestionIndex(mGame.getCurrentQuestionIndex() - 1);

                if (mLoadingMoreQuestionsDialog == null) {
                    mLoadingMoreQuestionsDialog = new ProgressDialog(this);
                    mLoadingMoreQuestionsDialog.setTitle("");
                    mLoadingMoreQuestionsDialog.setMessage("Loading more questions...");
                    mLoadingMoreQuestionsDialog.setCancelable(false);
                }
                mLoadingMoreQuestionsDialog.show();

                loadQuestions(mIncludeImages);
                return;
            }
        }
        else if (mGame.getCurrentQuestionIndex() >= mGame.getQuestions().length) {
            endGame();
            return;
        }

        // The main layout's width moves views fully off screen to the left, and later places them
        // just off screen to the right.
        final float screenWidth = mMain.getWidth();

        long delay = 0;

        mQuestionContainer.animate().translationX(-screenWidth).setDuration(500);
        for (int i = 0; i < mLayoutAnswers.length; i++) {
            // The answer layouts leave in a cascade, starting 50, 100, 150 and 200 ms in.
            delay += 50;
            final int finalI = i;
            mLayoutAnswers[i].animate().translationX(-screenWidth).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).setStartDelay(delay).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Only the last layout's end does the swap, so the new question is set up
                    // once, after every answer has left.
                    if (finalI == mLayoutAnswers.length - 1 && mGame != null) {
                        // Set question text
                        if (mGame.isSurvival()) {
                            setTitle("Question " + mGame.getQuestionNumber());
                        }
                        else {
                            setTitle("Question " + mGame.getQuestionNumber() + "/" + mGame.getQuestions().length);
                        }
                        // Same order as in setupFirstQuestion: the correct index is computed after
                        // setQuestion has shuffled the answers.
                        setQuestion(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]);

                        mGame.setCorrectAnswerIndex(getAnswerIndex(mGame.getQuestions()[mGame.getCurrentQuestionIndex()]));
                        startTimer(Constants.TIME_PER_QUESTION);

                        if (mGame.isMulti()) {
                            mOpponent.setHasAnswered(false);
                            mOpponent.setAnswerDisplayed(false);
                            mOpponent.setLastAnswer(-1);
                            mWheelYou.setInstantProgress(0f);
                            mWheelOpponent.setInstantProgress(0f);
                            mScoreYou.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.white));
                            mScoreOpponent.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.white));
                            startOpponentAnswerTimer();
                        }
                        else {
                            hasUsedTimeBonusThisQuestion = false;
                        }
                        // Hides the opponent indicators in head-to-head, and the audience
                        // percentages otherwise.
                        hideOpponentAnswerIndicators();

                        long delay0 = 0;

                        mQuestionContainer.setTranslationX(screenWidth);
                        mQuestionContainer.animate().translationX(0).setDuration(500);
                        for (int i = 0; i < mLayoutAnswers.length; i++) {
                            mLayoutAnswers[i].setTranslationX(screenWidth);
                            delay0 += 50;
                            final int finalI = i;
                            mLayoutAnswers[i].animate().translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).setStartDelay(delay0).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    // Answers become clickable only after the last layout has slid
                                    // fully into place.
                                    if (finalI == mLayoutAnswers.length - 1 && mGame != null) {
                                        mGame.setExpectingAnswer(true);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Survival second chance. After the wrong answer, setupNextQuestion had already moved the
     * index one past the missed question. Going back two before it adds one again replays that
     * question: wrong on 7, advanced to 8, set to 6, shown as 7. The wrong count is cleared so the
     * survival check passes.
     */
    private void resumeGame() {
        mGameResumed = true;
        mGame.setCurrentQuestionIndex(mGame.getCurrentQuestionIndex() - 2);
        mYou.setWrongCount(0);
        setupNextQuestion(false);
    }

    public Runnable loadAdTask = new Runnable() {
        @Override
        public void run() {
            // Every task first removes any other pending post of itself, so two posts close
            // together lead to a single run.
            mHandler.removeCallbacks(loadAdTask);
            if (!mDisplayAds)
                return;

            // A fresh interstitial is created for each post. endGame and showAd only use it once
            // it reports loaded.
            mInterstitialAd = new InterstitialAd(GameActivity.this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            requestNewInterstitial();
        }
    };

    /**
     * Intro between loading and play. Single-player modes fade out the loading text; head-to-head
     * fades in the opponent, moves the two avatars apart and shows the opponent's name. A
     * countdown with 500 ms ticks then shows VS and 3-2-1 in head-to-head, 3-2-1 in single-player
     * modes, or nothing when playing again, before revealing the main layout and starting the
     * game.
     */
    public Runnable counterTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(counterTask);

            if (mGame.isNormal() || mGame.isSurvival()) {
                Animation anim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_out);
                anim.setDuration(600);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMatchupText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mMatchupText.startAnimation(anim);
                mCountDown321.setVisibility(View.VISIBLE);
            }
            else {
                Animation animation = AnimationUtils.loadAnimation(GameActivity.this, R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mYouLoadingAvatar.setVisibility(View.VISIBLE);

                        // The avatars move 120 dp apart vertically, and the opponent's name moves
                        // down with the opponent's avatar.
                        float translateY = Utils.convertDpToPixel(120, GameActivity.this);
                        mYouLoadingAvatar.animate().translationY(-translateY).setDuration(750);
                        mOpponentLoadingAvatar.animate().translationY(translateY).setDuration(750);

                        mOpponentLoadingName.setVisibility(View.VISIBLE);
                        if (mOpponent != null) {
                            mOpponentLoadingName.setText(mOpponent.getName());
                        }
                        mOpponentLoadingName.setAlpha(0);
                        mOpponentLoadingName.animate().translationY(translateY).alpha(1f).setDuration(750);

                        mCountDown321.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animation.setDuration(500);
                mOpponentLoadingAvatar.startAnimation(animation);
                mOpponentLoadingAvatar.setVisibility(View.VISIBLE);

                mMatchupText.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        mMatchupText.setVisibility(View.INVISIBLE);
                    }
                });
            }

            final Animation bounceAnim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.text_bigger);
            bounceAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (soundEnabled()) {
                        mSound.play(mSoundRevealId, 1, 1, 1, 0, 1);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLoading.setVisibility(View.INVISIBLE);
                    mMain.setVisibility(View.VISIBLE);

                    startGame();

                    loadAd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            CountDownTimer timer;
            long digitDuration = 500;
            timer = new CountDownTimer((mGame.isMulti() ? 4500 : (mPlayingAgain ? 0 : 3000)), digitDuration) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String countdown;
                    // Example for head-to-head: ticks at 4500 and 4000 ms round up to 5 and 4 and
                    // show VS, 3500 ms shows VS too, and 3000 ms shows 3.
                    int secondsLeft = (int) Math.ceil(millisUntilFinished / 1000d);
                    if (secondsLeft > 3) {
                        countdown = "VS";
                    }
                    else {
                        countdown = Integer.toString(secondsLeft);
                    }

                    // Two ticks land on each displayed value, so the text changes and the tick
                    // sound plays only when the value actually changes.
                    if (!countdown.contentEquals(mCountDown321.getText())) {
                        mCountDown321.setText(countdown);

                        if (soundEnabled() && secondsLeft <= 3) {
                            mSound.play(mSoundTickId, 1.0f, 1.0f, 1, 0, 1f);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (mGame == null) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= 21) {
                        int cx = mMain.getWidth() / 2;
                        int cy = mMain.getHeight() / 2;
                        // Half the diagonal never exceeds the longer side, so a radius of
                        // max(width, height) from the centre covers the whole layout.
                        int finalRadius = Math.max(mMain.getWidth(), mMain.getHeight());
                        Animator anim = ViewAnimationUtils.createCircularReveal(mMain, cx, cy, 0, finalRadius);
                        mLoading.setVisibility(View.INVISIBLE);
                        mMain.setVisibility(View.VISIBLE);

                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                if (soundEnabled()) {
                                    mSound.play(mSoundRevealId, 1, 1, 1, 0, 1);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loadAd();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        anim.start();

                        // Play starts as the reveal begins; only the ad request waits for the
                        // reveal to end.
                        startGame();
                    }
                    else {
                        // Before API 21 there is no circular reveal, and the bounce animation's
                        // end hides the loading screen, starts the game and loads an ad.
                        mCountDown321.startAnimation(bounceAnim);
                        mCountDown321.setText("Go!");
                    }
                }
            };

            mProgressWheel.stopSpinning();
            timer.start();
        }
    };

    /**
     * Posted after each answer, with the mode's switch delay, and allowed to show an interstitial
     * first.
     */
    public Runnable nextQuestionTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(nextQuestionTask);
            setupNextQuestion(true);
        }
    };

    /**
     * Posted once a survival top-up has been stored; it skips the ad check so play resumes
     * directly.
     */
    public Runnable moreQuestionsLoadedTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(moreQuestionsLoadedTask);

            mLoadingMoreQuestionsDialog.dismiss();
            setupNextQuestion(false); // don't show interstitial ad when loading more questions
        }
    };

    /**
     * Simulated opponent answer. Opponent chooses a slot from the correct index, the question's
     * difficulty, whether it has an image and whether the opponent leads. If the player has
     * already answered, this task reveals the choice and schedules the next question. Otherwise
     * answerSelected does that when the player answers.
     */
    public Runnable opponentSelectAnswerTask = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(opponentSelectAnswerTask);

            mOpponent.setHasAnswered(true);

            Question question = mGame.getQuestions()[mGame.getCurrentQuestionIndex()];
            boolean isWinning = mOpponent.getScore() > mYou.getScore();
            int selectedOptionIndex = mOpponent.getAnswerIndex(mGame.getCorrectAnswerIndex(), question.getDifficulty(), question.hasImage(), isWinning);

            // Make sure opponent selects a visible option
            String answerText = question.getAnswers()[selectedOptionIndex].getAnswerText();
            // Answers whose text is "-" are skipped by stepping to the next slot, wrapping from 3
            // back to 0.
            while (answerText.equals("-")) {
                selectedOptionIndex++;
                if (selectedOptionIndex > 3) {
                    selectedOptionIndex = 0;
                }
                answerText = question.getAnswers()[selectedOptionIndex].getAnswerText();
            }

            mOpponent.setLastAnswer(selectedOptionIndex);

            // Not expecting an answer here means the player's answer has already been taken.
            if (!mGame.isExpectingAnswer()) {
                setOpponentAnswerIndicator();
                stopTimer();
                mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
            }

            if (mGame.getCorrectAnswerIndex() == selectedOptionIndex) {
                mOpponent.setCorrectCount(mOpponent.getCorrectCount() + 1);
                // The opponent's score uses the clock value at the moment it answers, so slower
                // answers earn less bonus.
                int questionScore = getQuestionScore(mGame.getTimeLeft());
                int previousScore = mOpponent.getScore();
                mOpponent.setScore(mOpponent.getScore() + questionScore);
                mScoreOpponent.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.correct_label));
                animateIncrement(previousScore, mOpponent.getScore(), mScoreOpponent, mWheelOpponent);
            }
            else {
                mOpponent.setWrongCount(mOpponent.getWrongCount() + 1);
                animateText(mScoreOpponent, false);
                mWheelOpponent.setAlpha(0f);
                mWheelOpponent.setInstantProgress(1f);
                mWheelOpponent.setBarColor(ContextCompat.getColor(GameActivity.this, R.color.wrong_label));
                mWheelOpponent.animate().alpha(1f).setDuration(500);
            }
        }
    };

    /**
     * Records the outcome. Normal mode raises the skill rank when correct answers reach the wrong
     * ones and exceed the rank, and lowers it otherwise: with rank 5, seven right raises it and
     * five right lowers it. Head-to-head records a win, loss or tie. Survival changes no stats and
     * reports a null result.
     */
    private void endGame() {
        String result = null;
        if (mGame.isNormal()) {
            if (mYou.getCorrectCount() >= mYou.getWrongCount() && mYou.getCorrectCount() > mSkillRank) {
                PrefUtils.incrementSkillRank(this, mGame.getCategory());
            }
            else {
                PrefUtils.decrementSkillRank(this, mGame.getCategory());
            }
        }
        else if (mGame.isMulti()) {
            if (mYou.getScore() > mOpponent.getScore()) {
                PrefUtils.incrementWinCount(this, mGame.getCategory());
                PrefUtils.incrementSkillRank(this, mGame.getCategory());
                result = "W";
            }
            else if (mYou.getScore() < mOpponent.getScore()) {
                PrefUtils.incrementLossCount(this, mGame.getCategory());
                PrefUtils.decrementSkillRank(this, mGame.getCategory());
                result = "L";
            }
            else {
                PrefUtils.incrementTieCount(this, mGame.getCategory());
                result = "T";
            }
        }

        sendGameInfo(result);
        mGame.setGameResultSaved(true);

        // This listener replaces the one showAd set, so closing this ad leads to the summary
        // instead of another question.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    showGameSummary();
                }
            });

            // Show Interstitial Ad if ready
            if (mDisplayAds && mInterstitialAd.isLoaded()) {
                // Survival shows the ad only for runs with 1 to 9 correct answers; every other
                // mode shows it whenever it is loaded.
                if (!mGame.isSurvival() || (mGame.isSurvival() && mYou.getCorrectCount() > 0 && mYou.getCorrectCount() < 10)) {
                    mInterstitialAd.show();
                    return;
                }
            }
        }

        showGameSummary();
    }

    /**
     * Opens the summary with the game, the player and, in head-to-head, the opponent as extras.
     * Pending tasks are cancelled first so nothing fires after this activity closes.
     */
    private void showGameSummary() {
        if (mGame == null) {
            finish();
            return;
        }

        Intent intent = new Intent(this, SummaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("game", mGame);
        intent.putExtra("you", mYou);
        if (mGame.isMulti()) {
            intent.putExtra("opponent", mOpponent);
        }

        resetGameValues();

        startActivity(intent);
        finish();
    }

    /**
     * Fills the question and the four answer slots and resets the card colours. An image question
     * puts its text in the overlay label, empties the main label and clears the dimming left by
     * the previous answer.
     */
    private void setQuestion(Question question) {
        mResultLabel.setVisibility(View.INVISIBLE);

        if (question.hasImage()) {
            mQuestionView.setText("");

            mImageQuestion.setVisibility(View.VISIBLE);
            mImageQuestion.setText(question.getQuestionText());

            mQuestionImage.clearColorFilter();
            mQuestionImage.setImageBitmap(question.getImage());
            mQuestionImage.setVisibility(View.VISIBLE);
        }
        else {
            mQuestionView.setText(question.getQuestionText());

            mImageQuestion.setVisibility(View.INVISIBLE);
            mQuestionImage.setVisibility(View.INVISIBLE);
        }

        Answer[] answers = question.getAnswers();
        // The shuffle works in place, which is why callers compute the correct index only after
        // this method returns.
        shuffleArray(question.getAnswers());

        for (int i = 0; i < answers.length; i++) {
            mAnswers[i].setText(answers[i].getAnswerText());
            mButtonAnswers[i].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    /**
     * Returns the slot whose answer id matches the question's answer id, or -1 if none matches.
     */
    private int getAnswerIndex(Question question) {
        for (int i = 0; i < question.getAnswers().length; i++) {
            if (question.getAnswers()[i].getAnswerId() == question.getAnswerId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Takes the player's answer; the timer passes 999 as the choice when time runs out. In
     * head-to-head the next question is scheduled here only if the opponent's answer is already
     * known and not yet shown. Otherwise the clock keeps running until opponentSelectAnswerTask
     * does it.
     */
    private void answerSelected(Boolean correct, int answerChoice) {
        mGame.setExpectingAnswer(false);
        mYou.setHasAnswered(true);

        mGame.getQuestions()[mGame.getCurrentQuestionIndex()].setAnsweredIndex(answerChoice);

        playAnswerSound(correct);
        if (correct) {
            correctAnswer();
        }
        else {
            wrongAnswer();
        }

        if (mGame.isMulti()) {
            mResultLabel.setVisibility(View.VISIBLE);

            if (mOpponent.getHasAnswered() && !mOpponent.getAnswerDisplayed()) {
                // Both players have answered, so the clock stops and the opponent's choice is
                // revealed.
                stopTimer();
                setOpponentAnswerIndicator();
                mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_MULTI);
            }
            else {
                mResultLabel.setVisibility(View.VISIBLE);
            }
        }
        else {
            stopTimer();
            mResultLabel.setVisibility(View.VISIBLE);
            mHandler.postDelayed(nextQuestionTask, Constants.SWITCH_QUESTION_DELAY_SINGLE);
        }

        // For an image question the overlay label changes from the question text to the image
        // credit, when there is one.
        if (mGame.getQuestions()[mGame.getCurrentQuestionIndex()].hasImage()) {
            if (mGame.getCurrentQuestion().getImageAttribution() != null && !mGame.getCurrentQuestion().getImageAttribution().isEmpty()) {
                mImageQuestion.setText("\u00a9 " + mGame.getCurrentQuestion().getImageAttribution());
            }

            // Multiplying by grey 123 dims every colour channel to about 48 percent while the
            // result is shown.
            mQuestionImage.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Set when the text-only reload starts. It blocks further reloads and makes late image
     * successes from the cancelled batch return early.
     */
    private Boolean mTextOnlyFallbackStarted = false;

    /**
     * Adds the time-based score and updates the display for the mode. Normal animates the result
     * label up to the new score, head-to-head animates the bottom score and wheel, and survival
     * only shows the correct text. The answer is then reported to the server.
     */
    private void correctAnswer() {
        PrefUtils.incrementCorrectAnswerCount(this, mGame.getCategory());
        int questionScore = getQuestionScore(mGame.getTimeLeft());
        mYou.setCorrectCount(mYou.getCorrectCount() + 1);
        int previousScore = mYou.getScore();
        mYou.setScore(mYou.getScore() + questionScore);
        mResultLabel.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
        if (mGame.isNormal()) {
            animateIncrement(previousScore, mYou.getScore(), mResultLabel, null);
        }
        else if (mGame.isMulti()) {
            mResultLabel.setText(getResources().getText(R.string.correct));
            mScoreYou.setTextColor(ContextCompat.getColor(this, R.color.correct_label));
            animateIncrement(previousScore, mYou.getScore(), mScoreYou, mWheelYou);
        }
        else {
            mResultLabel.setText(getResources().getText(R.string.correct));
        }
        incrementCount(true);
    }

    private void wrongAnswer() {
        // Time left above zero means a wrong choice, which is reported to the server. Zero means a
        // timeout, which shows the time's-up text and is not reported.
        if (mGame.getTimeLeft() > 0) {
            mResultLabel.setText(getResources().getText(R.string.wrong));
            incrementCount(false);
        }
        else {
            mResultLabel.setText(getResources().getText(R.string.times_up));
        }
        mResultLabel.setTextColor(ContextCompat.getColor(this, R.color.wrong_label));
        // The correct card turns green so the player sees the right answer.
        mButtonAnswers[mGame.getCorrectAnswerIndex()].setCardBackgroundColor(ContextCompat.getColor(this, R.color.correct_button));
        PrefUtils.incrementWrongAnswerCount(this, mGame.getCategory());
        mYou.setWrongCount(mYou.getWrongCount() + 1);
        if (mGame.isMulti()) {
            animateText(mScoreYou, false);
            mWheelYou.setAlpha(0f);
            mWheelYou.setInstantProgress(1f);
            mWheelYou.setBarColor(ContextCompat.getColor(this, R.color.wrong_label));
            mWheelYou.animate().alpha(1f).setDuration(500);
        }
    }

    /**
     * Reports one answered question with its id and whether it was answered correctly, and ignores
     * the response.
     */
    private void incrementCount(boolean correct) {
        JsonObject json = new JsonObject();
        json.addProperty("questionId", mGame.getQuestions()[mGame.getCurrentQuestionIndex()].getQuestionId());
        json.addProperty("correct", correct);

        String url = mApiUrl + "/v1/answeredQuestions" + "?deviceId=" + mDeviceId + "&token=" + mToken;
        Ion.with(getApplicationContext()).load(url)
                .setJsonObjectBody(json)
                .asJsonObject();
    }

    /**
     * Starts a question clock of timeLeft seconds. The countdown runs one second longer than that
     * because the bar's drain starts one second late: 1000 ms on a full bar, or a 500 ms refill
     * plus a 500 ms offset on a partly drained one. Both therefore reach zero together.
     */
    private void startTimer(int timeLeft) {
        mGame.setTimeLeft(timeLeft);
        mTimeLeft.setTextColor(ContextCompat.getColor(this, R.color.white));
        mTimeLeft.setText(String.valueOf(timeLeft) + "'");

        // Stops any bar animation left over from the previous question before new ones start.
        mBarTimer.clearAnimation();
        mCountDownTimer = new MoreAccurateTimer((timeLeft + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mGame == null) {
                    finish();
                    return;
                }

                // Example for 20 seconds: the first tick at about 21000 ms rounds up to 21 and is
                // clamped to 20, so the label never shows more than the question time.
                int secondsLeft = (int)Math.ceil(millisUntilFinished / 1000d);
                if (secondsLeft >= Constants.TIME_PER_QUESTION) {
                    secondsLeft = Constants.TIME_PER_QUESTION;
                }
                mGame.setTimeLeft(secondsLeft);
                mTimeLeft.setText(String.valueOf(secondsLeft) + "'");

                // Pulse timer when almost out of time
                if (secondsLeft <= 5 && secondsLeft > 0 && !mYou.getHasAnswered()) {
                    mTimeAnimatorSet.start();

                    if (soundEnabled()) {
                        mSound.play(mSoundTickId, 0.6f, 0.6f, 1, 0, 1f);
                    }
                }
            }

            @Override
            public void onFinish() {
                mProgressAnimator.pause();

                mTimeLeft.setText("0'");
                mBarTimer.setProgress(0);
                if (mGame != null && !isFinishing()) {
                    mGame.setTimeLeft(0);
                    // 999 matches no answer slot. With zero time left, wrongAnswer shows the
                    // time's-up text.
                    answerSelected(false, 999);
                }
            }
        };

        mProgressAnimator = new ProgressBarAnimation(mBarTimer, 400, 0);
        mProgressAnimator.setDuration(timeLeft * 1000);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        if (mBarTimer.getProgress() < 400) {
            mProgressAnimatorReverse = new ProgressBarAnimation(mBarTimer, mBarTimer.getProgress(), 400);
            mProgressAnimatorReverse.setDuration(500);
            mProgressAnimatorReverse.setInterpolator(new LinearInterpolator());
            mProgressAnimatorReverse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBarTimer.setProgress(400);
                    mProgressAnimator.setStartOffset(500);
                    mBarTimer.startAnimation(mProgressAnimator);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBarTimer.startAnimation(mProgressAnimatorReverse);
        }
        else {
            mProgressAnimator.setStartOffset(1000);
            mBarTimer.startAnimation(mProgressAnimator);
        }
        mCountDownTimer.start();
    }

    /**
     * Freezes the bar where it is, so the next startTimer refills it from that point, and cancels
     * the countdown so no further ticks or timeout happen.
     */
    private void stopTimer() {
        if (mBarTimer.getAnimation() != null) {
            if (mProgressAnimator != null && mProgressAnimator.hasStarted()) {
                mProgressAnimator.pause();
            }

            if (mProgressAnimatorReverse != null && mProgressAnimatorReverse.hasStarted()) {
                mProgressAnimatorReverse.pause();
            }
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void startOpponentAnswerTimer() {
        long timeToAnswer = mOpponent.getRandomTimeToAnswer();
        mHandler.postDelayed(opponentSelectAnswerTask, (timeToAnswer * 1000) + 500); // Give the player a 500ms head start
    }

    /**
     * -1 means the opponent has not chosen yet. The displayed flag keeps answerSelected from
     * revealing the choice and scheduling the next question a second time.
     */
    private void setOpponentAnswerIndicator() {
        if (mOpponent.getLastAnswer() == -1)
            return;

        mOpponentIndicators[mOpponent.getLastAnswer()].setVisibility(View.VISIBLE);
        mOpponent.setAnswerDisplayed(true);
    }

    private void hideOpponentAnswerIndicators() {
        if (mGame.isMulti()) {
            for (int i = 0; i < mOpponentIndicators.length; i++) {
                mOpponentIndicators[i].setVisibility(View.INVISIBLE);
            }
        }
        else {
            for (int i = 0; i < mPercentIndicators.length; i++) {
                mPercentIndicators[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cancels the question clock and every task that can be posted to the handler, so nothing runs
     * after the game is left or the activity closes.
     */
    private void resetGameValues() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(loadAdTask);
            mHandler.removeCallbacks(counterTask);
            mHandler.removeCallbacks(nextQuestionTask);
            mHandler.removeCallbacks(moreQuestionsLoadedTask);
            mHandler.removeCallbacks(opponentSelectAnswerTask);

            mHandler.removeMessages(0);
        }

    }

    /**
     * Frees the pixel memory of every question image still alive; onDestroy runs it after the
     * views have let go of them.
     */
    private void recycleBitmaps() {
        if (mGame != null) {
            if (mGame.getQuestions() != null) {
                for (int i = 0; i < mGame.getQuestions().length; i++) {
                    if (mGame.getQuestions()[i].getImage() != null && !mGame.getQuestions()[i].getImage().isRecycled()) {
                        mGame.getQuestions()[i].getImage().recycle();
                    }
                }
            }
        }
    }

    /**
     * Fisher-Yates shuffle: from the last slot down, each slot swaps with a random slot at or
     * below it. For four answers this gives three swaps and every order is equally likely.
     */
    private void shuffleArray(Answer[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Answer a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Blends the text colour from its current value to the correct or wrong colour.
     */
    private void animateText(final TextView tv, Boolean correct) {
        Integer colorFrom = tv.getCurrentTextColor();
        Integer colorTo;
        if (correct) {
            colorTo = ContextCompat.getColor(this, R.color.correct_label);
        }
        else {
            colorTo = ContextCompat.getColor(this, R.color.wrong_label);
        }
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(200); // 0.2 seconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tv.setTextColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * Shows "+N" at once, then after a delay counts the label from the old score to the new one in
     * whole numbers. In head-to-head the wheel fills by bonus: the base score alone gives 0.5, the
     * full time bonus gives 1.0, and half the maximum bonus gives 0.75. The wheel is used only in
     * head-to-head, so normal mode may pass null.
     */
    private void animateIncrement(int fromScore, int toScore, final TextView tv, final ProgressWheel wheel) {
        final int questionScore = toScore - fromScore;

        ValueAnimator scoreAnimator = new ValueAnimator();
        scoreAnimator.setObjectValues(fromScore, toScore);
        scoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tv.setText(String.valueOf(animator.getAnimatedValue()));
            }

        });
        scoreAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Rounds every intermediate value, so the label shows integers while counting.
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });
        scoreAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mGame != null && mGame.isMulti()) {
                    wheel.setBarColor(ContextCompat.getColor(GameActivity.this, R.color.correct_label));

                    float startValue = 0.5f;
                    float progress = startValue + ((0.5f * (questionScore - Constants.SCORE_PER_QUESTION)) / Constants.MAX_TIME_BONUS);
                    wheel.setSpinSpeed((float) (progress * 1.25));
                    wheel.setProgress(progress);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        tv.setText("+" + questionScore);
        scoreAnimator.setInterpolator(new LinearInterpolator());
        // Head-to-head waits longer and counts more slowly, leaving time to see both players'
        // results.
        scoreAnimator.setStartDelay(mGame.isMulti() ? 1000 : 750);
        scoreAnimator.setDuration(mGame.isMulti() ? 750 : 500);
        scoreAnimator.start();
    }

    private int getQuestionScore(int timeLeft) {
        // For example, 13 seconds left gives 3, which becomes 13 points below. 8 seconds left
        // gives -2, which becomes 10 points. 15 seconds left gives 5, which becomes 15 points.
        int questionScore = timeLeft - (Constants.TIME_PER_QUESTION - Constants.MAX_TIME_BONUS);
        // Once the time lifeline has restarted the clock, any remaining time would earn bonus
        // again, so the bonus is dropped and only the base score remains.
        if (hasUsedTimeBonusThisQuestion) {
            questionScore = 0;
        }

        if (questionScore <= Constants.MAX_TIME_BONUS) {
            if (questionScore > 0) {
                questionScore += Constants.SCORE_PER_QUESTION;
            }
            else {
                questionScore = Constants.SCORE_PER_QUESTION;
            }
        }
        else {
            questionScore = Constants.SCORE_PER_QUESTION + Constants.MAX_TIME_BONUS;
        }

        return questionScore;
    }

    private void playAnswerSound(boolean correct) {
        if (!mVisible) {
            return;
        }

        int soundId = correct ? mSoundCorrectId : mSoundWrongId;
        if (soundEnabled()) {
            mSound.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * Reports the game with a type code: S for normal, M for head-to-head, V for survival.
     * Survival counts the questions actually answered and sends no score; the opponent score goes
     * only with head-to-head. Gson writes these nulls, and a null result, as JSON null.
     */
    private void sendGameInfo(String result) {
        JsonObject json = new JsonObject();
        json.addProperty("type", mGame.isNormal() ? "S" : mGame.isMulti() ? "M" : "V");
        json.addProperty("categoryId", mGame.getCategory().getId());
        json.addProperty("questionCount", mGame.isSurvival() ? mYou.getCorrectCount() + mYou.getWrongCount() : mGame.getQuestionCount());
        json.addProperty("correctCount", mYou.getCorrectCount());
        json.addProperty("wrongCount", mYou.getWrongCount());
        json.addProperty("score", mGame.isSurvival() ? null : mYou.getScore());
        json.addProperty("scoreOpponent", mGame.isMulti() ? mOpponent.getScore() : null);
        json.addProperty("result", result);

        String url = mApiUrl + "/v1/games?deviceId=" + mDeviceId + "&token=" + mToken;
        Ion.with(getApplicationContext()).load(url)
                .setJsonObjectBody(json)
                .asJsonObject();
    }

    private boolean soundEnabled() {
        return (mSoundEnabled && mVisible);
    }

    /**
     * The handler is null after onDestroy, and then no ad is requested.
     */
    private void loadAd() {
        if (mHandler != null) {
            mHandler.post(loadAdTask);
        }
    }

    /**
     * Builds an interstitial request in which the listed devices receive test ads, with the
     * consent extras for the AdMob adapter.
     */
    private void requestNewInterstitial() {
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("B13868A68FE8AD17A71B793D511AAF5A")
                .addTestDevice("3EBBB98E4CB468B1FAEF20D435E476D3")
                .addTestDevice("04CCAFA2B81255A72D9F5D2E5253C628")
                .addTestDevice("16C01BFB5BE2EBF07B2335DF6D009215")
                .addTestDevice("891DD4B162C6CDEEE471A3165959717A");

        Bundle extras = getAdsBundle();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest adRequest = builder.build();

        mInterstitialAd.loadAd(adRequest);
    }

    private void loadRewardedAd() {
        // Skipped when a video is already loaded, so repeated calls do not start a second load.
        if (mRewardedAd != null && !mRewardedAd.isLoaded()) {
            AdRequest.Builder builder = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B13868A68FE8AD17A71B793D511AAF5A")
                    .addTestDevice("3EBBB98E4CB468B1FAEF20D435E476D3")
                    .addTestDevice("04CCAFA2B81255A72D9F5D2E5253C628")
                    .addTestDevice("16C01BFB5BE2EBF07B2335DF6D009215")
                    .addTestDevice("891DD4B162C6CDEEE471A3165959717A");

            Bundle extras = getAdsBundle();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            AdRequest adRequest = builder.build();

            mRewardedAd.loadAd(adRequest, null);
        }
    }

    public Bundle getAdsBundle() {
        Bundle extras = new Bundle();
        // The "npa" extra set to "1" asks AdMob for non-personalized ads; every consent status
        // other than PERSONALIZED, unknown included, gets it.
        if (mConsentStatus != ConsentStatus.PERSONALIZED) {
            extras.putString("npa", "1");
            Log.d("GameActivity", "Will show non-personalized ads");
        }
        return extras;
    }

    /**
     * Shows a loaded interstitial at fixed points: in normal and head-to-head when the question
     * number equals half the question count (10 gives 5, 7 gives 3), in survival on every tenth
     * question with no wrong answer. Returning true tells setupNextQuestion to stop, since the
     * close listener continues the game and requests the next ad.
     */
    private boolean showAd() {
        if (mDisplayAds && mInterstitialAd != null && mInterstitialAd.isLoaded() &&
                (
                        (!mGame.isSurvival() && mGame.getQuestionNumber() == mGame.getQuestionCount() / 2)
                        || (mGame.isSurvival() && mYou.getWrongCount() == 0 && mGame.getQuestionNumber() % 10 == 0)
                )) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    setupNextQuestion(false);
                    requestNewInterstitial();
                }
            });

            mInterstitialAd.show();
            return true;
        }
        return false;
    }

    /**
     * Offers a second chance only in survival, once per game, and after at least four correct
     * answers. With ads on, the video must already be loaded. Returning true means the dialog,
     * which cannot be cancelled, decides whether the game resumes or ends.
     */
    private boolean showRewardedVideoDialog() {
        if (!mGame.isSurvival() || mGameResumed || mYou.getCorrectCount() < 4) {
            return false;
        }

        if (mDisplayAds && !mRewardedAd.isLoaded())
            return false;

        new AlertDialog.Builder(this)
                .setTitle("Keep Playing?")
                .setMessage("Try this question again and continue your game by watching a video advertisement!")
                .setPositiveButton("Play Video", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With ads turned off the second chance is granted without a video.
                        if (!mDisplayAds) {
                            resumeGame();
                            return;
                        }

                        if (mRewardedAd != null && mRewardedAd.isLoaded()) {
                            RewardedAdCallback callback = new RewardedAdCallback() {
                                @Override
                                public void onRewardedAdOpened() {
                                    mRewardedAdFinished = false;
                                }

                                @Override
                                public void onRewardedAdClosed() {
                                    // The reward callback sets this flag before the video closes,
                                    // so closing early ends the game and watching to the reward
                                    // resumes it.
                                    if (mRewardedAdFinished) {
                                        resumeGame();
                                    }
                                    else {
                                        endGame();
                                    }
                                }

                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    mRewardedAdFinished = true;
                                }

                                @Override
                                public void onRewardedAdFailedToShow(int errorCode) {
                                    endGame();
                                }
                            };

                            mRewardedAd.show(GameActivity.this, callback);
                        }
                        else {
                            endGame();
                        }
                    }
                })
                .setNeutralButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        endGame();
                    }
                })
                .setCancelable(false).show();

        return true;
    }

    /**
     * Caches the signed-in player's all-time public wins leaderboard score in the application. A
     * negative cached value means it has not been fetched yet, and the success listener is tied to
     * this activity's lifecycle.
     */
    public void setPlayWins() {
        if (((QuizApplication) getApplication()).getPlayWinCount() >= 0) {
            // Already set
            return;
        }

        if (!isSignedIn()) {
            return;
        }

        Games.getLeaderboardsClient(GameActivity.this, GoogleSignIn.getLastSignedInAccount(this))
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_wins), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        if (Utils.isScoreResultValid(leaderboardScoreAnnotatedData)) {
                            ((QuizApplication) getApplication()).setPlayWinCount((int) leaderboardScoreAnnotatedData.get().getRawScore());
                        }
                    }
                });
    }
}
