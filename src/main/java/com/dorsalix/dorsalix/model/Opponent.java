/*
 * Models a computer opponent as a Player with a gender, an avatar resource and a difficulty. The
 * difficulty drives two derived values, kept together by setSuccessRate: the base percent chance
 * of answering correctly and a weighted table of how many seconds the answer takes. Both
 * constructors and setDifficulty call setSuccessRate so that these stay in step with the
 * difficulty. getAnswerIndex then combines the rate with per-question factors to pick a correct or
 * wrong index. Parcelable support extends the Player parcel with this class's fields.
 */
package com.dorsalix.dorsalix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsalix.dorsalix.utils.Utils;

public class Opponent extends Player {
    public enum Gender {
        MALE,
        FEMALE
    }
    private Gender gender;
    private int avatarResourceId;
    public enum Difficulty {
        DIFFICULTY_1,
        DIFFICULTY_2,
        DIFFICULTY_3,
        DIFFICULTY_4,
        DIFFICULTY_5,
        DIFFICULTY_6
    }
    /**
     * Defaults to DIFFICULTY_3. Field initializers run before the constructor body, so the
     * no-argument constructor's setSuccessRate sees this value and yields a rate of 50.
     */
    private Difficulty difficulty = Difficulty.DIFFICULTY_3;
    private boolean answerDisplayed = false;
    private RandomCollection<Integer> timeToAnswer; // Randomly choose time Opponent takes to answer once answer is displayed.
    private int successRate; // Success rate Opponent uses to determine correct answer.

    public Opponent() {
        super("Unknown");
        setSuccessRate();
    }

    /**
     * A null difficulty makes the switch in setSuccessRate throw.
     */
    public Opponent(String name, Difficulty difficulty) {
        super(name);
        this.difficulty = difficulty;
        setSuccessRate();
    }


    public Gender getGender() {
        return gender;
    }
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getAvatarResourceId() {
        return avatarResourceId;
    }
    public void setAvatarResourceId(int avatarResourceId) {
        this.avatarResourceId = avatarResourceId;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }
    /**
     * Recomputes both the success rate and the timing table, replacing any rate that was restored
     * from a parcel.
     */
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
        setSuccessRate();
    }

    public boolean getAnswerDisplayed() {
        return answerDisplayed;
    }
    public void setAnswerDisplayed(boolean answerDisplayed) {
        this.answerDisplayed = answerDisplayed;
    }

    /**
     * Draws a whole number of seconds from 1 to 14, weighted by the table that setSuccessRate
     * built.
     */
    public int getRandomTimeToAnswer() {
        return timeToAnswer.next();
    }

    public Gender getRandomGender() {
        return Utils.randInt(1, 5) == 1 ? Gender.FEMALE : Gender.MALE;
    }

    /**
     * Maps a skill rank to a small pool of difficulties and picks one of its slots at random. Odd
     * ranks give two adjacent levels. Even ranks repeat the higher level, so rank 4 gives {2, 3,
     * 3} and level 3 fills two of the three slots.
     */
    public static Difficulty randomDifficulty(int skillRank) {
        Difficulty[] difficultyArray;
        switch (skillRank) {
            case 1:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2};
                break;
            case 2:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_2};
                break;
            case 3:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3};
                break;
            case 4:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_3};
                break;
            case 5:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_4};
                break;
            case 6:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_3, Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_4};
                break;
            case 7:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_5};
                break;
            case 8:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_4, Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_5};
                break;
            case 9:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6};
                break;
            case 10:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_5, Difficulty.DIFFICULTY_6, Difficulty.DIFFICULTY_6};
                break;
            // Ranks outside 1 to 10, such as 0 or 11, pick from DIFFICULTY_1 to DIFFICULTY_3.
            default:
                difficultyArray = new Difficulty[]{Difficulty.DIFFICULTY_1, Difficulty.DIFFICULTY_2, Difficulty.DIFFICULTY_3};
                break;
        }

        // Passing the bounds 0 and length-1 lets any slot of the chosen pool be picked.
        return difficultyArray[Utils.randInt(0, difficultyArray.length - 1)];
    }

    /**
     * Must run whenever difficulty changes: it sets successRate and also replaces timeToAnswer
     * with a new table.
     */
    private void setSuccessRate() {
        // Set how frequently computer opponent can actually choose the correct answer the first time.
        switch (difficulty) {
            // DIFFICULTY_n maps to SUCCESS_RATE_n, so the rates rise from 30 to 80 in steps of 10.
            case DIFFICULTY_1:
                successRate = Constants.SUCCESS_RATE_1;
                break;
            case DIFFICULTY_2:
                successRate = Constants.SUCCESS_RATE_2;
                break;
            case DIFFICULTY_3:
                successRate = Constants.SUCCESS_RATE_3;
                break;
            case DIFFICULTY_4:
                successRate = Constants.SUCCESS_RATE_4;
                break;
            case DIFFICULTY_5:
                successRate = Constants.SUCCESS_RATE_5;
                break;
            case DIFFICULTY_6:
                successRate = Constants.SUCCESS_RATE_6;
                break;
        }

        // Set % chance opponent will answer in X seconds.
        timeToAnswer = new RandomCollection<>();
        // The weights in each table add up to 1.0 over seconds 1 to 14. DIFFICULTY_5 and
        // DIFFICULTY_6 put 0.80 on the first five seconds. The default table, used by levels 1 to
        // 4, puts 0.60 on seconds 3 to 5.
        switch (difficulty) {
            case DIFFICULTY_5:
            case DIFFICULTY_6:
                timeToAnswer.add(0.20, 1);
                timeToAnswer.add(0.15, 2);
                timeToAnswer.add(0.15, 3);
                timeToAnswer.add(0.15, 4);
                timeToAnswer.add(0.15, 5);
                timeToAnswer.add(0.10, 6);
                timeToAnswer.add(0.04, 7);
                timeToAnswer.add(0.02, 8);
                timeToAnswer.add(0.01, 9);
                timeToAnswer.add(0.01, 10);
                timeToAnswer.add(0.005, 11);
                timeToAnswer.add(0.005, 12);
                timeToAnswer.add(0.005, 13);
                timeToAnswer.add(0.005, 14);
                break;
            default:
                timeToAnswer.add(0.04, 1);
                timeToAnswer.add(0.05, 2);
                timeToAnswer.add(0.20, 3);
                timeToAnswer.add(0.20, 4);
                timeToAnswer.add(0.20, 5);
                timeToAnswer.add(0.12, 6);
                timeToAnswer.add(0.06, 7);
                timeToAnswer.add(0.06, 8);
                timeToAnswer.add(0.02, 9);
                timeToAnswer.add(0.01, 10);
                timeToAnswer.add(0.01, 11);
                timeToAnswer.add(0.01, 12);
                timeToAnswer.add(0.01, 13);
                timeToAnswer.add(0.01, 14);
                break;
        }
    }

    public int getSuccessRate() {
        return successRate;
    }

    // Picks the opponent's answer index, correct with a probability derived from the success rate.
    public int getAnswerIndex(int correctAnswerIndex, float questionDifficulty, boolean hasImage, boolean isWinning) {
            // Adjust success rate by the question's difficulty.
            int success = Math.round(successRate + (10 - questionDifficulty - 5) * 5);

            // Example: successRate 50 with questionDifficulty 3 gives round(50 + 2*5) = 60. Each
            // difficulty level above 5 costs 5 points.
            if (hasImage) {
                // Image questions add 10 points and a winning opponent loses 10, so the two
                // adjustments cancel when both apply.
                success += 10;
            }

            if (isWinning) {
                success -= 10;
            }

            // Max success rate is 95%
            if (success > 95) {
                success = 95;
            }

            // Floors the chance at 5 so that even the worst case keeps some chance. For example,
            // rate 30 with questionDifficulty 10 while winning gives 30 - 25 - 10 = -5, which is
            // raised to 5.
            if (success < 5) {
                success = 5;
            }

            // The draw is compared strictly against success, so with success at 60 only drawn
            // values below 60 count as a correct answer.
            boolean succeeded = Utils.randInt(0, 100) < success;
            if (succeeded) {
                return correctAnswerIndex;
            } else {
                // On a wrong pick, the slots from correctAnswerIndex up are shifted up by one, so
                // the result is one of the three other indexes and never correctAnswerIndex.
                int[] wrongIndexes = new int[3];
                for (int i = 0; i < 3; i++) {
                    // For example, correctAnswerIndex 1 gives wrongIndexes {0, 2, 3}, and
                    // correctAnswerIndex 3 gives {0, 1, 2}. This assumes four answer slots indexed
                    // 0 to 3.
                    wrongIndexes[i] = ((i >= correctAnswerIndex) ? i + 1 : i);
                }

                return wrongIndexes[Utils.randInt(0, 2)];
            }
    }

    // ---------------------------------------------------------------------------------------------
    // Parcelable related stuff
    // ---------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Player's fields come first, matching super(in) being read first in Opponent(Parcel).
        // timeToAnswer is not written, because the reading constructor rebuilds it from
        // difficulty.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeInt(this.avatarResourceId);
        // Enums are written as ordinals with -1 for null, so reordering Gender or Difficulty
        // changes how a parcel decodes.
        dest.writeInt(this.difficulty == null ? -1 : this.difficulty.ordinal());
        dest.writeInt(this.successRate);
        dest.writeByte(this.answerDisplayed ? (byte) 1 : (byte) 0);
    }

    protected Opponent(Parcel in) {
        super(in);
        int tmpGender = in.readInt();
        this.gender = tmpGender == -1 ? null : Gender.values()[tmpGender];
        this.avatarResourceId = in.readInt();
        int tmpDifficulty = in.readInt();
        this.difficulty = tmpDifficulty == -1 ? null : Difficulty.values()[tmpDifficulty];
        // Rebuilds the answer timing from the difficulty; successRate is then restored as stored
        // rather than recomputed.
        setSuccessRate();
        this.successRate = in.readInt();
        this.answerDisplayed = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild an Opponent, including its Player part, from a parcel and allocate
     * Opponent arrays.
     */
    public static final Parcelable.Creator<Opponent> CREATOR = new Parcelable.Creator<Opponent>() {
        @Override
        public Opponent createFromParcel(Parcel source) {
            return new Opponent(source);
        }

        @Override
        public Opponent[] newArray(int size) {
            return new Opponent[size];
        }
    };
}
