/*
 * Holds a piece of text with start and end indices; the setters store values as given, with no
 * check that they fit the text or each other.
 */
package com.cydalin.vlogit.data;

public class TextSpan {
    private String text;
    private int startIndex;
    private int endIndex;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setEndIndex(int index) {
        this.endIndex = index;
    }

    public void setStartIndex(int index) {
        this.startIndex = index;
    }

}
