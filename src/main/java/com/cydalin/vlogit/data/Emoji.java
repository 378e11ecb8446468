/*
 * Represents one emoji as an id, a modifier character and its text, and can be passed in an
 * Android Parcel.
 */
package com.cydalin.vlogit.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Emoji implements Parcelable {
    public static final Creator<Emoji> CREATOR = new Creator<Emoji>() {
        @Override
        public Emoji createFromParcel(Parcel in) {
            return new Emoji(in);
        }

        @Override
        public Emoji[] newArray(int size) {
            return new Emoji[size];
        }
    };
    private int id;
    private String text;
    private char modifier;

    public Emoji(int id, char modifier, String text) {
        this.id = id;
        this.modifier = modifier;
        this.text = text;
    }

    public static Emoji fromText(String text) {
        return new Emoji(0, (char) 0, text);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the text, so two emojis with the same text but different ids
        // or modifiers count as one in sets and maps.
        return (obj instanceof Emoji) && this.text.equals(((Emoji) obj).text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, modifier as an int, then text must match the reads in
        // Emoji(Parcel).
        dest.writeInt(this.id);
        dest.writeInt(this.modifier);
        dest.writeString(this.text);
    }

    public String getText() {
        return this.text;
    }

    public Emoji(Parcel src) {
        this.id = src.readInt();
        this.modifier = (char) src.readInt();
        this.text = src.readString();
    }
}
