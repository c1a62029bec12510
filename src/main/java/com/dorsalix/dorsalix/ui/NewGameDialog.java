/*
 * Runs a two-step picker in a dialog: the player first taps a category in a grid, which swaps the
 * grid for a game-setup panel tinted in that category's colours, then picks one of three game
 * types and presses Play to launch GameActivity. The chosen game type is kept in mGameType and the
 * category in mCategory, and both travel to the game as intent extras. The last game type is saved
 * to preferences when a game starts and re-selected the next time the dialog opens. Back steps
 * from the setup panel to the grid, or closes the dialog from the grid; closing without starting a
 * game asks the activity for confetti.
 */
package com.dorsalix.dorsalix.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Category;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.utils.PrefUtils;
import com.dorsalix.dorsalix.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import mehdi.sakout.fancybuttons.FancyButton;

public class NewGameDialog extends DialogFragment {
    /**
     * Set in onAttach only when the host context is an Activity, and cast to MainActivity in
     * several places, so the dialog needs a MainActivity host.
     */
    private Activity mActivity;
    private RelativeLayout mCategoryLayout;
    private GridView mCategoryGridview;
    private RelativeLayout mGameLayout;
    private RelativeLayout mCategoryHeader;
    private TextView mCategoryName;
    private ImageView mCategoryImage;
    private TextView mGameDescLabel;
    private FancyButton mBtnHeadsUp;
    private FancyButton mBtnNormal;
    private FancyButton mBtnSurvival;
    private FancyButton mBtnPlay;
    private FancyButton mBtnRemoveAds;
    private ImageView mCheck1;
    private ImageView mCheck2;
    private ImageView mCheck3;

    /**
     * Defaults to MULTI, and only the game-type button listeners change it, so Play still sends a
     * valid type if no saved type gets restored.
     */
    private GameType mGameType = GameType.MULTI;
    private Category mCategory;
    /**
     * True only once Play has been pressed, which tells onDismiss to skip the confetti;
     * onViewCreated resets it to false.
     */
    private Boolean mStartingGame;

    static NewGameDialog newInstance() {
        return new NewGameDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_new_game_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mCategoryLayout = view.findViewById(R.id.layoutCategory);
        mCategoryGridview = view.findViewById(R.id.gvCategoryList);
        mGameLayout = view.findViewById(R.id.layoutGame);
        mCategoryHeader = view.findViewById(R.id.layoutCategoryHeader);
        mCategoryName = view.findViewById(R.id.lblCategoryName);
        mCategoryImage = view.findViewById(R.id.imgCategory);
        mGameDescLabel = view.findViewById(R.id.lblGameDesc);
        mBtnNormal = view.findViewById(R.id.btnNormal);
        mBtnSurvival = view.findViewById(R.id.btnSurvival);
        mBtnHeadsUp = view.findViewById(R.id.btnHeadsUp);
        mBtnPlay = view.findViewById(R.id.btnPlay);
        mBtnRemoveAds = view.findViewById(R.id.btnRemoveAds);

        // hide the "Remove Ads" button
        // if the activity says it shouldn't be shown
        if (!((MainActivity)mActivity).getRemoveAdsVisible()) {
            mBtnRemoveAds.setVisibility(View.GONE);
        }

        mCheck1 = view.findViewById(R.id.imgCheck1);
        mCheck2 = view.findViewById(R.id.imgCheck2);
        mCheck3 = view.findViewById(R.id.imgCheck3);

        // bring checkmarks to front
        if (Build.VERSION.SDK_INT >= 21) {
            // View.setZ exists only from API 21, so older devices fall back to reordering the
            // checkmarks within their parent.
            mCheck1.setZ(99);
            mCheck2.setZ(99);
            mCheck3.setZ(99);
        } else {
            mCheck1.bringToFront();
            mCheck2.bringToFront();
            mCheck3.bringToFront();
        }

        mStartingGame = false;

        // Listeners must be attached before the restore below, because callOnClick runs whatever
        // listener is set at that moment; in the other order the restore would do nothing.
        showCategories();
        setButtonListeners();

        // Reads back the name stored by startGame through mGameType.name(); if it matches none of
        // the three types, no checkmark is shown and mGameType keeps its MULTI default.
        GameType lastGameType = GameType.getGameTypeFromString(PrefUtils.getLastGameType(getContext()));

        // Restore the last selected game type
        if (lastGameType == GameType.MULTI) {
            // Simulates a tap, so the checkmark, mGameType and the description label all update
            // through the same path as a real click.
            mBtnHeadsUp.callOnClick();
        } else if (lastGameType == GameType.NORMAL) {
            mBtnNormal.callOnClick();
        } else if (lastGameType == GameType.SURVIVAL) {
            mBtnSurvival.callOnClick();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);

        if(dialog.getWindow() != null) {
            // Title removal must be requested before the dialog's content is set, which
            // DialogFragment does after this method returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();

        // Any dismissal except the one started by Play (Back, outside touch, Remove Ads) ends with
        // confetti on the host activity.
        if (activity != null && !mStartingGame) {
            ((MainActivity) activity).startConfetti();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            mActivity = (Activity) context;
    }

    private void selectCategory(Category category) {
        // Inactive categories ignore the tap, so the grid stays on screen and mCategory keeps its
        // previous value.
        if (!category.isActive()) {
            return;
        }

        mCategory = category;
        mCategoryLayout.setVisibility(View.GONE);

        // The category supplies colour resource ids, which are turned into ARGB ints here so they
        // can be shaded.
        int textColor = ResourcesCompat.getColor(getResources(), category.getTextColor(), null);
        int backgroundColor = ResourcesCompat.getColor(getResources(), category.getBackgroundColor(), null);
        // Lighter and darker shades of the category background are derived with factor 0.6: the
        // lighter one is the pressed colour of the type buttons, and the darker one serves for
        // their borders, the pressed Play button and the checkmark tint.
        int lightBackgroundColor = Utils.lightenColor(backgroundColor, 0.6f);
        int darkBackgroundColor = Utils.darkenColor(backgroundColor, 0.6f);

        mCategoryHeader.setBackgroundColor(backgroundColor);
        mCategoryName.setText(category.getName());
        mCategoryName.setTextColor(textColor);
        mCategoryImage.setImageDrawable(ContextCompat.getDrawable(mActivity, category.getImage()));

        // Update game button colors to match category
        mBtnHeadsUp.setBorderColor(darkBackgroundColor);
        mBtnHeadsUp.setFocusBackgroundColor(lightBackgroundColor);
        mBtnNormal.setBorderColor(darkBackgroundColor);
        mBtnNormal.setFocusBackgroundColor(lightBackgroundColor);
        mBtnSurvival.setBorderColor(darkBackgroundColor);
        mBtnSurvival.setFocusBackgroundColor(lightBackgroundColor);

        // Update play button colors to match category
        mBtnPlay.setBackgroundColor(backgroundColor);
        mBtnPlay.setFocusBackgroundColor(darkBackgroundColor);
        mBtnPlay.setTextColor(textColor);

        // Update checkmark colors to match category
        mCheck1.setColorFilter(darkBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        mCheck2.setColorFilter(darkBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        mCheck3.setColorFilter(darkBackgroundColor, PorterDuff.Mode.SRC_ATOP);

        // The setup panel becomes visible only here, after mCategory is set, so Play can only be
        // pressed with a category chosen.
        mGameLayout.setVisibility(View.VISIBLE);
    }

    private void setButtonListeners() {
        mBtnHeadsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheck1.setVisibility(View.VISIBLE);
                mCheck2.setVisibility(View.INVISIBLE);
                mCheck3.setVisibility(View.INVISIBLE);
                // Each of the three type listeners shows exactly one checkmark (1 = heads-up, 2 =
                // normal, 3 = survival), records the type and sets the matching description.
                mGameType = GameType.MULTI;
                mGameDescLabel.setText(getResources().getString(R.string.game_desc_heads_up));
            }
        });

        mBtnNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheck1.setVisibility(View.INVISIBLE);
                mCheck2.setVisibility(View.VISIBLE);
                mCheck3.setVisibility(View.INVISIBLE);
                mGameType = GameType.NORMAL;
                mGameDescLabel.setText(getResources().getString(R.string.game_desc_normal));
            }
        });

        mBtnSurvival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheck1.setVisibility(View.INVISIBLE);
                mCheck2.setVisibility(View.INVISIBLE);
                mCheck3.setVisibility(View.VISIBLE);
                mGameType = GameType.SURVIVAL;
                mGameDescLabel.setText(getResources().getString(R.string.game_desc_survival));
            }
        });

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });

        mBtnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the activity takes over; mStartingGame is still
                // false, so onDismiss also triggers confetti.
                dismiss();
                ((MainActivity) mActivity).removeAds();
            }
        });
    }

    private void showCategories() {
        // The adapter is built from Category.values() in enum order, which is why a clicked grid
        // position can be mapped straight back through Category.values() below.
        CategoryList adapter = new CategoryList(mActivity, new ArrayList<>(Arrays.asList(Category.values())));
        mCategoryGridview.setAdapter(adapter);
        mCategoryGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectCategory(Category.values()[position]);
            }
        });

        // Replaces the dialog's default Back handling, which would close it even when the setup
        // panel is showing.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the key release; for example, Back pressed on the setup panel hides
                // it and shows the grid again, and a second Back on the grid dismisses the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mGameLayout.getVisibility() == View.VISIBLE) {
                        mGameLayout.setVisibility(View.GONE);
                        mCategoryLayout.setVisibility(View.VISIBLE);
                        return true;
                    }
                    dismiss();
                }
                // Every key event is reported as handled, including the Back press itself, so the
                // dialog's own Back handling never runs.
                return true;
            }
        });

        mCategoryLayout.setVisibility(View.VISIBLE);
    }

    private void startGame() {
        getDialog().dismiss();
        // The flag must be true before onDismiss runs so that launching a game does not also fire
        // confetti.
        mStartingGame = true;

        // Stored as the enum name so onViewCreated can turn it back into a GameType on the next
        // opening.
        PrefUtils.setLastGameType(getContext(), mGameType.name());

        Intent gameIntent = new Intent(mActivity, GameActivity.class);
        gameIntent.putExtra("gameType", mGameType.name());
        gameIntent.putExtra("categoryId", mCategory.getId());
        // The new activity slides in from below while the current one stays in place.
        Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_up,R.anim.hold).toBundle();
        mActivity.startActivity(gameIntent, bndlAnimation);
    }
}
