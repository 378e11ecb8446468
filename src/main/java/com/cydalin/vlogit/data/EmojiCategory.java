/*
 * Pairs the emoji array for one numbered category with the drawable used as its icon.
 */
package com.cydalin.vlogit.data;

import com.cydalin.vlogit.R;

import java.util.Arrays;
import java.util.List;

public class EmojiCategory {
    private Emoji[] emojis;
    private int iconRes;

    public EmojiCategory(int category, int icon) {
        // The emojis are loaded once, when the category is built, from Utils.getEmojisByType.
        this.emojis = Utils.getEmojisByType(category);
        this.iconRes = icon;
    }

    public static List<EmojiCategory> getDefaultCategories() {
        // Builds seven new categories, numbered 1 to 7, on every call; Arrays.asList returns a
        // fixed-size list, so add or remove throws.
        return Arrays.asList(new EmojiCategory[]{new EmojiCategory(1, R.drawable.emoji_people), new EmojiCategory(2, R.drawable.emoji_nature), new EmojiCategory(3, R.drawable.emoji_food), new EmojiCategory(4, R.drawable.emoji_celebration), new EmojiCategory(5, R.drawable.emoji_activity), new EmojiCategory(6, R.drawable.emoji_place), new EmojiCategory(7, R.drawable.emoji_symbol)});
    }

    public Emoji[] getEmojis() {
        return this.emojis;
    }

    public int getIconRes() {
        return this.iconRes;
    }
}
