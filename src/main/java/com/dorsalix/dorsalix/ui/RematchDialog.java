/*
 * Shows a simulated rematch request against a computer opponent in an alert dialog. onCreateDialog
 * reads the opponent and category from the arguments, then queues timed tasks on a Handler: a
 * "requesting" message, then either acceptance, which later launches a multiplayer GameActivity,
 * or rejection. Either outcome is reported to the host, which must implement RematchListener.
 * Dismissing the dialog removes every pending task so none runs afterwards.
 */
package com.dorsalix.dorsalix.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.dorsalix.dorsalix.R;
import com.dorsalix.dorsalix.model.Constants;
import com.dorsalix.dorsalix.model.GameType;
import com.dorsalix.dorsalix.utils.Utils;

public class RematchDialog extends DialogFragment {
    private Activity mActivity;
    private Handler mHandler;
    private String mOpponentName;
    /**
     * Its initial 1 is always overwritten in onCreateDialog, where a missing argument yields 0.
     */
    private int mCategoryId = 1;
    private int mAvatarResourceId;
    private int mOpponentDifficulty;
    private TextView mMessageLabel;
    private ProgressWheel mProgressWheel;

    public Runnable requestRematchTask = new Runnable() {
        @Override
        public void run() {
            mMessageLabel.setText("Requesting rematch...");
        }
    };

    public Runnable rematchAcceptedTask = new Runnable() {
        @Override
        public void run() {
            mMessageLabel.setText("Rematch accepted!");
            // The game starts 1500 ms after the acceptance message, giving the player time to read
            // it.
            mHandler.postDelayed(startRematch,1500);

        }
    };

    public Runnable rematchRejectedTask = new Runnable() {
        @Override
        public void run() {
            mMessageLabel.setText("Rematch rejected.");
            mProgressWheel.setVisibility(View.GONE);
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setText("Ok");
            ((RematchListener)mActivity).onFinishRematchRequest(false);
        }
    };

    public Runnable startRematch = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(mActivity, GameActivity.class);
            intent.putExtra("questionCount", Constants.QUESTION_COUNT);
            intent.putExtra("opponentName", mOpponentName);
            intent.putExtra("opponentAvatarResourceId", mAvatarResourceId);
            intent.putExtra("opponentDifficulty", mOpponentDifficulty);
            intent.putExtra("gameType", GameType.MULTI.name());
            intent.putExtra("categoryId", mCategoryId);
            Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_in_up,R.anim.hold).toBundle();
            mActivity.startActivity(intent, bndlAnimation);
            ((RematchListener)mActivity).onFinishRematchRequest(true);
            getDialog().dismiss();
        }
    };

    /**
     * Values go into the arguments Bundle so they survive the fragment being recreated;
     * onCreateDialog reads them back under the same keys.
     */
    static RematchDialog newInstance(String opponentName, int avatarResourceId, int opponentDifficulty, int categoryId) {
        RematchDialog dialog = new RematchDialog();

        Bundle args = new Bundle();
        args.putString("opponentName", opponentName);
        args.putInt("opponentAvatarResourceId", avatarResourceId);
        args.putInt("opponentDifficulty", opponentDifficulty);
        args.putInt("categoryId", categoryId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mOpponentName = getArguments().getString("opponentName", "Unknown");
        mAvatarResourceId = getArguments().getInt("opponentAvatarResourceId", 0);
        mOpponentDifficulty = getArguments().getInt("opponentDifficulty", 0);
        mCategoryId = getArguments().getInt("categoryId", 0);

        // Cancel only dismisses the dialog; onDismiss then removes the pending tasks so no
        // acceptance or rejection follows.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss();}
                });

        View view = mActivity.getLayoutInflater().inflate(R.layout.fragment_rematch_dialog, null);
        mMessageLabel = view.findViewById(R.id.lblMessage);
        mProgressWheel = view.findViewById(R.id.progress_wheel);

        // Created here on the thread running onCreateDialog, so the queued tasks run on that same
        // thread.
        mHandler = new Handler();

        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                // Button colours can only be changed once the dialog is shown, because the buttons
                // are not reachable through getButton before then.
                button.setTextColor(ContextCompat.getColor(mActivity, R.color.wrong_label));
                button.invalidate();
            }
        });

        mMessageLabel.setText("Contacting " + mOpponentName + "...");
        // All delays count from this moment, so the 1500 ms request message always comes before
        // the 3000–4000 ms outcome.
        mHandler.postDelayed(requestRematchTask, 1500);

        // Randomly decide whether the opponent accepts the rematch
        if (Utils.randInt(1, 3) >= 2) {
            mHandler.postDelayed(rematchAcceptedTask, Utils.randInt(3000, 4000));
        } else {
            mHandler.postDelayed(rematchRejectedTask, Utils.randInt(3000, 4000));
        }

        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Cancel all pending tasks
        if (mHandler != null) {
            // Removing the callbacks stops them from updating views or launching a game after the
            // dialog is gone, including a startRematch already queued by acceptance.
            mHandler.removeCallbacks(requestRematchTask);
            mHandler.removeCallbacks(rematchAcceptedTask);
            mHandler.removeCallbacks(rematchRejectedTask);
            mHandler.removeCallbacks(startRematch);
            mHandler.removeMessages(0);
            // Nulling the handler makes a second dismissal skip this block.
            mHandler = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * The host activity must implement this, since the rejection and start tasks cast mActivity to
     * it without checking.
     */
    public interface RematchListener {
        void onFinishRematchRequest(Boolean isRematchAccepted);
    }
}
