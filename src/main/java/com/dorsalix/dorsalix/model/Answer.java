/*
 * Holds one answer's id and text and lets it travel between components as a Parcelable. The parcel
 * holds the id first, then the text.
 */
package com.dorsalix.dorsalix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of a question's answers, as the API sends it.
 */
public class Answer implements Parcelable {
    private int answerId;
    private String answerText;

    public Answer(int answerId, String answerText) {
        this.answerId = answerId;
        this.answerText = answerText;
    }

    public int getAnswerId() {
        return answerId;
    }

    public String getAnswerText() {
        return answerText;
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
        // The order must match the Parcel constructor below. Reading the text before the id would
        // mix up the two values.
        dest.writeInt(this.answerId);
        dest.writeString(this.answerText);
    }

    protected Answer(Parcel in) {
        this.answerId = in.readInt();
        this.answerText = in.readString();
    }

    /**
     * Question rebuilds its answers array through this creator in createTypedArray, so it must
     * stay public and static with this name.
     */
    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel source) {
            return new Answer(source);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
}
