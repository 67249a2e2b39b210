/*
 * Holds an ordered list of Slide objects and carries it through a Parcel with writeList and
 * readArrayList, so each element must be a type Parcel can write.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Deck implements Parcelable {
    public ArrayList<Slide> slides;

    public Deck() {
        this.slides = new ArrayList<>();
    }

    /**
     * Package-visible bridge that CREATOR uses to reach the private Parcel constructor.
     */
    Deck(Parcel parcel, byte unused) {
        this(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator() {
        @Override
        public final Deck createFromParcel(Parcel parcel) {
            return new Deck(parcel, (byte) 0);
        }

        @Override
        public final Deck[] newArray(int size) {
            return new Deck[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.slides);
    }

    private Deck(Parcel parcel) {
        // Slide's class loader lets readArrayList rebuild the elements.
        this.slides = parcel.readArrayList(Slide.class.getClassLoader());
    }
}
