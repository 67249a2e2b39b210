/*
 * Holds an ordered list of blocks and parcels it as a single list.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Tower implements Parcelable {

    public ArrayList<Block> blocks;

    public Tower() {
        blocks = new ArrayList<Block>();
    }

    // Parcelable
    // ----------------------------------------------------------------------------------------
    public final static Parcelable.Creator<Tower> CREATOR = new Parcelable.Creator<Tower>() {
        @Override
        public Tower createFromParcel(Parcel source) {
            return new Tower(source);
        }

        @Override
        public Tower[] newArray(int size) {
            return new Tower[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeList writes each block by its own runtime type, so every element must be a type
        // that Parcel can write.
        parcel.writeList(blocks);
    }

    private Tower(Parcel parcel) {
        // The blocks are rebuilt in their original order with Block's class loader.
        blocks = parcel.readArrayList(Block.class.getClassLoader());
    }
}
