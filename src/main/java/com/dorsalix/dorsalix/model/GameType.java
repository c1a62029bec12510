/*
 * Names the game modes MULTI, NORMAL and SURVIVAL, and parses a mode name back into a mode.
 */
package com.dorsalix.dorsalix.model;

public enum GameType {
    MULTI,
    NORMAL,
    SURVIVAL;

    /**
     * Matching is case-sensitive, so "multi" or any unknown string gives NORMAL; a null str
     * throws.
     */
    public static GameType getGameTypeFromString(String str) {
        return str.equals(MULTI.name()) ? MULTI : str.equals(SURVIVAL.name()) ? SURVIVAL : NORMAL;
    }

}
