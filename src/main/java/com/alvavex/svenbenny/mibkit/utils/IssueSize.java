/*
 * Holds a width and height pair that can be passed through an Android Parcel.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class IssueSize implements Parcelable {

    public int width = 0;
    public int height = 0;

    /** A creator factory for the parcelable interface */
    public static final Creator<IssueSize> CREATOR = new Creator<IssueSize>() {

        @Override
        public IssueSize[] newArray(final int size) {
            return new IssueSize[size];
        }

        @Override
        public IssueSize createFromParcel(final Parcel in) {
            return new IssueSize(in);
        }
    };

    public IssueSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads width then height, the same order writeToParcel writes them; changing either order
     * alone would swap the two values.
     */
    private IssueSize(final Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only two ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }
}
