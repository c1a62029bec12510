/*
 * Holds app-wide settings as static constants: build and status flags, server endpoints, quiz
 * sizing and scoring, the skill rank range and opponent success rates.
 */
package com.dorsalix.dorsalix.model;

public class Constants {

    public static final Boolean IS_RELEASE            = true;

    public static final String STATUS_SUCCESS         = "SUCCESS";
    public static final String STATUS_ERROR           = "ERROR";

    public static final int SWITCH_QUESTION_DELAY_SINGLE = 2500;
    public static final int SWITCH_QUESTION_DELAY_MULTI  = 3000;

    public static final String API_URL_PROD           = "http://api.example/quiz/api";
    public static final String API_URL_DEV            = "http://api.example/quiz/api-dev";

    public static final String CONTACT_EMAIL          = "contact@mail.example";

    /**
     * TIME_PER_QUESTION is the starting value of Game.timeLeft.
     */
    public static final int QUESTION_COUNT            = 10;
    public static final int TIME_PER_QUESTION         = 15;
    public static final int SCORE_PER_QUESTION        = 10;
    public static final int MAX_TIME_BONUS            = 5;
    public static final int MAX_SURVIVAL_QUESTIONS    = 100;

    /**
     * Opponent.randomDifficulty has a case for each rank from MIN_SKILL_RANK to MAX_SKILL_RANK;
     * any other rank falls to its default mix.
     */
    public static final int DEFAULT_SKILL_RANK        = 3;
    public static final int MIN_SKILL_RANK            = 1;
    public static final int MAX_SKILL_RANK            = 10;

    /**
     * Opponent.setSuccessRate maps DIFFICULTY_1 to DIFFICULTY_6 onto these six values in order.
     */
    public static final int SUCCESS_RATE_1            = 30; // Opponents normal success rates when answering questions correctly.
    public static final int SUCCESS_RATE_2            = 40;
    public static final int SUCCESS_RATE_3            = 50;
    public static final int SUCCESS_RATE_4            = 60;
    public static final int SUCCESS_RATE_5            = 70;
    public static final int SUCCESS_RATE_6            = 80;

    public static final int MAX_SIGN_IN_CANCELLED_COUNT =  2;
}
