/*
 * Pairs a name with an integer count; ignoreLevel accepts a level and changes neither field.
 */
package com.cydalin.vlogit.data;

public class CountedItem {
    private int count;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public void ignoreLevel(int level) {
    }

    public void setCount(int count) {
        this.count = count;
    }
}
