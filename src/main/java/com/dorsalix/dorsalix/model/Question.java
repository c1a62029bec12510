/*
 * Holds a question as the API describes it: text, image URL and attribution, difficulty, the
 * correct answer's id and the answers. It also keeps two pieces of play state, the loaded Bitmap
 * and the position the player picked. The correct answer is matched by comparing answerId with
 * Answer.getAnswerId. answeredIndex, in contrast, indexes the answers array, so the two are not
 * interchangeable. Every field but the image is parcelled, so a question rebuilt from a parcel
 * reports hasImage() false until setImage is called again.
 */
package com.dorsalix.dorsalix.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A quiz question with its answers. The loaded image is kept in memory only and is not parcelled.
 */
public class Question implements Parcelable {
    private int questionId;
    private String questionText;
    private String imageUrl;
    private String imageAttribution;
    private int difficulty;
    /**
     * The id of the correct answer, not its position.
     */
    private int answerId;
    private Answer[] answers;
    /**
     * Not written to the parcel; it is null after unparcelling.
     */
    private Bitmap image;
    /**
     * The position the player picked, -1 until answered.
     */
    private int answeredIndex = -1;

    public Question(int questionId, String questionText, String imageUrl, String imageAttribution,
                    int difficulty, int answerId, Answer[] answers) {
        this.questionId = questionId;
        this.questionText = questionText;
        this.imageUrl = imageUrl;
        this.imageAttribution = imageAttribution;
        this.difficulty = difficulty;
        this.answerId = answerId;
        this.answers = answers;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageAttribution() {
        return imageAttribution;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getAnswerId() {
        return answerId;
    }

    public Answer[] getAnswers() {
        return answers;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * True only after setImage has been given a non-null bitmap.
     */
    public boolean hasImage() {
        return image != null;
    }

    public int getAnsweredIndex() {
        return answeredIndex;
    }

    public void setAnsweredIndex(int answeredIndex) {
        this.answeredIndex = answeredIndex;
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
        dest.writeInt(this.questionId);
        dest.writeString(this.questionText);
        dest.writeString(this.imageUrl);
        dest.writeString(this.imageAttribution);
        dest.writeInt(this.difficulty);
        dest.writeInt(this.answerId);
        // writeTypedArray writes the array length and then each answer through
        // Answer.writeToParcel. createTypedArray in the constructor below reads it back with
        // Answer.CREATOR.
        dest.writeTypedArray(this.answers, flags);
        dest.writeInt(this.answeredIndex);
    }

    /**
     * Field order must mirror writeToParcel exactly, including answers before answeredIndex.
     */
    protected Question(Parcel in) {
        this.questionId = in.readInt();
        this.questionText = in.readString();
        this.imageUrl = in.readString();
        this.imageAttribution = in.readString();
        this.difficulty = in.readInt();
        this.answerId = in.readInt();
        this.answers = in.createTypedArray(Answer.CREATOR);
        this.answeredIndex = in.readInt();
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
