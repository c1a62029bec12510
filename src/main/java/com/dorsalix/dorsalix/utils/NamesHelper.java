/*
 * Supplies display names: either the first word of a given full name, or a random pick from one of
 * two fixed lists of twenty names chosen by gender.
 */
package com.dorsalix.dorsalix.utils;

import com.dorsalix.dorsalix.model.Opponent;

public class NamesHelper {
    private static final String[] MALE_NAMES = {
            "Adam", "Ben", "Carlos", "Daniel", "Ethan", "Felix", "George", "Hugo", "Ivan", "Jack",
            "Kevin", "Leo", "Marco", "Nathan", "Oscar", "Peter", "Ryan", "Sam", "Tom", "Victor"
    };
    private static final String[] FEMALE_NAMES = {
            "Anna", "Bella", "Chloe", "Diana", "Emma", "Fiona", "Grace", "Hannah", "Isla", "Julia",
            "Kate", "Laura", "Mia", "Nina", "Olivia", "Paula", "Rosa", "Sara", "Tina", "Zoe"
    };

    /**
     * The first word of a full name, so "Alex Player" gives "Alex".
     */
    public static String getFirstName(String fullName) {
        if (fullName == null) {
            return null;
        }
        // Trimming first keeps leading spaces from producing an empty first word. A blank name
        // still returns the empty string.
        return fullName.trim().split("\\s+")[0];
    }

    public static String getRandomName(Opponent.Gender gender) {
        // Any value other than FEMALE, including null, uses the male list.
        String[] names = gender == Opponent.Gender.FEMALE ? FEMALE_NAMES : MALE_NAMES;
        return names[Utils.randInt(0, names.length - 1)];
    }
}
