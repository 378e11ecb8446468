package com.cydalin.business.clipresource.bean;

import java.util.List;

/**
 * The config.json of an installed resource pack: its items with their file names relative to
 * the pack directory.
 */
public class ResourceProfile {

    public List<Item> items;

    public static class Item {
        public String name;

        /**
         * Shader file of a filter.
         */
        public String sh;

        public String icon;

        /**
         * Image of a sticker.
         */
        public String res;

        /**
         * Style file of a text style.
         */
        public String cfg;

        /**
         * Times the item was used; 0 marks it as new.
         */
        public int usedCount;
    }
}
