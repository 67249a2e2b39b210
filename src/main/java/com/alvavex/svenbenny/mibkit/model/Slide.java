/*
 * Holds one slide: name, height, background colour, its blocks and a caption. It is written to and
 * read from a Parcel in one fixed order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Slide implements Parcelable {

    public String name;
    public int height, backgroundColor;
    public ArrayList<Block> blocks;
    public String caption;

    public Slide() {
        // Only the public constructor creates the list. The parcel constructor takes whatever
        // readArrayList returns.
        blocks = new ArrayList<Block>();
    }

    // Parcelable
    // ----------------------------------------------------------------------------------------
    public final static Parcelable.Creator<Slide> CREATOR = new Parcelable.Creator<Slide>() {
        @Override
        public Slide createFromParcel(Parcel source) {
            return new Slide(source);
        }

        @Override
        public Slide[] newArray(int size) {
            return new Slide[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeInt(height);
        parcel.writeInt(backgroundColor);
        // writeList writes each element by its own runtime type, so every block must be a type
        // that Parcel can write.
        parcel.writeList(blocks);
        parcel.writeString(caption);
    }

    private Slide(Parcel parcel) {
        name = parcel.readString();
        height = parcel.readInt();
        backgroundColor = parcel.readInt();
        // Elements are rebuilt with Block's class loader, in the position writeToParcel gave them.
        blocks = parcel.readArrayList(Block.class.getClassLoader());
        caption = parcel.readString();
    }
}
