/*
 * Lists the quiz categories, each pairing a numeric id and display name with an active flag, a
 * drawable and two color resources. Callers look a category up by its id through getCategory. The
 * ids are set by hand and do not follow declaration order.
 */
package com.dorsalix.dorsalix.model;

import com.dorsalix.dorsalix.R;

public enum Category {

    /**
     * Ids do not follow declaration order (QUOTES is 6, SEASON_1 is 3). Game parcels a category by
     * ordinal, so reordering these constants changes what a parcel decodes to, while the ids stay
     * fixed.
     */
    ALL(1, "All", true, R.drawable.ic_all_category_icon, R.color.category_all_background, R.color.category_all_text),
    CHARACTERS(2, "Characters", true, R.drawable.ic_characters_category_icon, R.color.category_characters_background, R.color.category_characters_text),
    QUOTES(6, "Quotes", true, R.drawable.ic_quotes_category_icon, R.color.category_quotes_background, R.color.category_quotes_text),
    SEASON_1(3, "Season 1", true, R.drawable.ic_season_1_category_icon, R.color.category_season_1_background, R.color.category_season_1_text),
    SEASON_2(4, "Season 2", true, R.drawable.ic_season_2_category_icon, R.color.category_season_2_background, R.color.category_season_2_text),
    SEASON_3(5, "Season 3", true, R.drawable.ic_season_3_category_icon, R.color.category_season_3_background, R.color.category_season_3_text),
    SEASON_4(7, "Season 4", true, R.drawable.ic_season_4_category_icon, R.color.category_season_4_background, R.color.category_season_4_text);

    private final int id;
    private final String name;
    private final boolean active;
    private final int image;
    private final int backgroundColor;
    private final int textColor;

    Category(int id, String name, boolean active, int image, int backgroundColor, int textColor) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.image = image;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public int getImage() {
        return image;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Scans every constant for a matching id, so getCategory(6) returns QUOTES. An id that no
     * constant carries, such as 8, returns null, so callers must check the result.
     */
    public static Category getCategory(int id) {
        for (Category category: values()) {
            if (category.getId() == id) {
                return category;
            }
        }

        return null;
    }
}
