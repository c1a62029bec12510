/*
 * Holds one game side's name, running score, correct and wrong counts, and per-question state:
 * whether it has answered and which answer it picked. All of these are plain getters and setters
 * with no checks. The Parcelable part writes the six fields in a fixed order, and the Parcel
 * constructor reads them back in that same order.
 */
package com.dorsalix.dorsalix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One side of a game: the player or, through Opponent, the computer. Passed to the summary as a
 * Parcelable.
 */
public class Player implements Parcelable {
    private String name;
    private int score = 0;
    private int correctCount = 0;
    private int wrongCount = 0;
    private boolean hasAnswered = false;
    /**
     * -1 while no answer has been picked for the current question.
     */
    private int lastAnswer = -1;

    /**
     * Leaves name null. The other fields keep their initial values: zero counts, not answered,
     * lastAnswer -1.
     */
    public Player() {
    }

    public Player(String name) {
        this.name = name;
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

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public boolean getHasAnswered() {
        return hasAnswered;
    }

    public void setHasAnswered(boolean hasAnswered) {
        this.hasAnswered = hasAnswered;
    }

    public int getLastAnswer() {
        return lastAnswer;
    }

    public void setLastAnswer(int lastAnswer) {
        this.lastAnswer = lastAnswer;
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
        dest.writeString(this.name);
        dest.writeInt(this.score);
        dest.writeInt(this.correctCount);
        dest.writeInt(this.wrongCount);
        // The boolean is stored as one byte, 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        dest.writeByte(this.hasAnswered ? (byte) 1 : (byte) 0);
        dest.writeInt(this.lastAnswer);
    }

    /**
     * Reads must follow writeToParcel field for field. A new field has to be added at the same
     * position in both, or every later value is read from the wrong slot.
     */
    protected Player(Parcel in) {
        this.name = in.readString();
        this.score = in.readInt();
        this.correctCount = in.readInt();
        this.wrongCount = in.readInt();
        this.hasAnswered = in.readByte() != 0;
        this.lastAnswer = in.readInt();
    }

    public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel source) {
            return new Player(source);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
