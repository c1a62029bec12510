/*
 * Holds the state of one quiz round: its mode, category and question array, plus the progress
 * flags and counters that callers read and update through plain getters and setters. Nothing here
 * enforces an order of calls. The current question is read by indexing questions with
 * currentQuestionIndex, so questions must be set first. The whole state is carried between Android
 * components as a Parcelable, with enums stored by ordinal and questions written as a typed array
 * through Question.CREATOR.
 */
package com.dorsalix.dorsalix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Game implements Parcelable {
    private GameType gameType = GameType.NORMAL;
    private Category category = null;
    private Question[] questions;
    /**
     * Not derived from questions: no constructor sets it, so it stays 0 until setQuestionCount is
     * called and may differ from questions.length.
     */
    private int questionCount;
    /**
     * Starts at Constants.TIME_PER_QUESTION, which is 15. Only setTimeLeft changes it; the class
     * itself never counts down.
     */
    private int timeLeft = Constants.TIME_PER_QUESTION;
    private boolean readyToStart = false;
    private boolean started = false;
    private boolean expectingAnswer = false;
    private int currentQuestionIndex = 0;
    /**
     * Starts at -1, which is not a valid array index, until setCorrectAnswerIndex stores one.
     */
    private int correctAnswerIndex = -1;
    private boolean gameResultSaved = false;

    public Game() {
    }

    public Game(GameType gameType) {
        this.gameType = gameType;
    }

    public Game(GameType gameType, Category category, Question[] questions) {
        this.gameType = gameType;
        this.category = category;
        this.questions = questions;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public boolean isReadyToStart() {
        return readyToStart;
    }

    public void setReadyToStart(boolean readyToStart) {
        this.readyToStart = readyToStart;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isExpectingAnswer() {
        return expectingAnswer;
    }

    public void setExpectingAnswer(boolean expectingAnswer) {
        this.expectingAnswer = expectingAnswer;
    }

    public int getCurrentQuestionIndex() {
        return currentQuestionIndex;
    }

    public void setCurrentQuestionIndex(int currentQuestionIndex) {
        this.currentQuestionIndex = currentQuestionIndex;
    }

    public int getCorrectAnswerIndex() {
        return correctAnswerIndex;
    }

    public void setCorrectAnswerIndex(int correctAnswerIndex) {
        this.correctAnswerIndex = correctAnswerIndex;
    }

    public boolean isGameResultSaved() {
        return gameResultSaved;
    }

    public void setGameResultSaved(boolean gameResultSaved) {
        this.gameResultSaved = gameResultSaved;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public boolean isMulti() {
        return getGameType() == GameType.MULTI;
    }
    public boolean isNormal() {
        return getGameType() == GameType.NORMAL;
    }
    public boolean isSurvival() {
        return getGameType() == GameType.SURVIVAL;
    }

    /**
     * Turns the 0-based index into a 1-based number for display, so index 0 gives 1.
     */
    public int getQuestionNumber() {
        return currentQuestionIndex + 1;
    }

    /**
     * Throws if questions is null or if currentQuestionIndex is outside 0 to length-1, since no
     * bounds are checked here.
     */
    public Question getCurrentQuestion() {
        return questions[currentQuestionIndex];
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
        // Fields are written in a fixed order that Game(Parcel) reads back exactly, so adding or
        // moving a field needs the same change in both places. Enums are written as ordinals with
        // -1 for null, so reordering GameType or Category constants alters what a parcel decodes
        // to.
        dest.writeInt(this.gameType == null ? -1 : this.gameType.ordinal());
        dest.writeInt(this.category != null ? this.category.ordinal() : -1);
        dest.writeTypedArray(this.questions, flags);
        dest.writeInt(this.questionCount);
        dest.writeInt(this.timeLeft);
        dest.writeByte(this.readyToStart ? (byte) 1 : (byte) 0);
        dest.writeByte(this.started ? (byte) 1 : (byte) 0);
        dest.writeByte(this.expectingAnswer ? (byte) 1 : (byte) 0);
        dest.writeInt(this.currentQuestionIndex);
        dest.writeInt(this.correctAnswerIndex);
        dest.writeByte(this.gameResultSaved ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel step by step. An ordinal of -1 restores null; any other value picks
     * values()[ordinal].
     */
    protected Game(Parcel in) {
        int tmpGameType = in.readInt();
        this.gameType = tmpGameType == -1 ? null : GameType.values()[tmpGameType];
        int tmpCategory = in.readInt();
        this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];
        this.questions = in.createTypedArray(Question.CREATOR);
        this.questionCount = in.readInt();
        this.timeLeft = in.readInt();
        this.readyToStart = in.readByte() != 0;
        this.started = in.readByte() != 0;
        this.expectingAnswer = in.readByte() != 0;
        this.currentQuestionIndex = in.readInt();
        this.correctAnswerIndex = in.readInt();
        this.gameResultSaved = in.readByte() != 0;
    }

    /**
     * Android uses this creator to rebuild a Game from a parcel and to allocate typed arrays of
     * it.
     */
    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel source) {
            return new Game(source);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
