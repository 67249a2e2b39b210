/*
 * Holds popup settings: type, transition, modal, closeOnTouch and autoClose flags, title and
 * subtitle. The static parsers turn configuration text into enum values and return null for
 * anything unrecognised. For parceling, MibUtils.writeEnum writes each enum. The constructor then
 * reads a byte and, when it is above 0, a constant name for valueOf, so writeEnum's output must
 * follow that layout.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MibUtils;

public class PopupInfo implements Parcelable {

    public enum PopupType {
        STANDARD,
        MODAL
    }

    /**
     * Null until set, and null whenever parsePopupType does not recognise the text.
     */
    public PopupType type = null;

    public enum PopupTransitionType {
        DEFAULT,
        NONE,
        ZOOM,
        FLIP
    }

    public PopupTransitionType transition = null;

    public boolean modal = false;

    public boolean closeOnTouch = false;

    public boolean autoClose = false;

    public String title = null;

    public String subtitle;

    public PopupInfo() {
    }

    /**
     * Accepts only the digits "0" and "1". A name such as "modal" returns null.
     */
    public static PopupType parsePopupType(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("0"))
                return PopupType.STANDARD;
            else if (value.equalsIgnoreCase("1"))
                return PopupType.MODAL;
        }
        return null;
    }

    /**
     * Matches names case-insensitively, so "Zoom" gives ZOOM. Any other text, and null, gives
     * null.
     */
    public static PopupTransitionType parseTransitionType(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("default"))
                return PopupTransitionType.DEFAULT;
            else if (value.equalsIgnoreCase("none"))
                return PopupTransitionType.NONE;
            else if (value.equalsIgnoreCase("zoom"))
                return PopupTransitionType.ZOOM;
            else if (value.equalsIgnoreCase("flip"))
                return PopupTransitionType.FLIP;
        }
        return null;
    }

    // Parcelable
    // ----------------------------------------------------------------------------------------

    public final static Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>() {
        @Override
        public PopupInfo createFromParcel(Parcel source) {
            return new PopupInfo(source);
        }

        @Override
        public PopupInfo[] newArray(int size) {
            return new PopupInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the private constructor.
        MibUtils.writeEnum(type, parcel);
        MibUtils.writeEnum(transition, parcel);
        parcel.writeByte((byte) (modal ? 1 : 0));
        parcel.writeByte((byte) (closeOnTouch ? 1 : 0));
        parcel.writeByte((byte) (autoClose ? 1 : 0));
        parcel.writeString(title);
        parcel.writeString(subtitle);
    }

    private PopupInfo(Parcel parcel) {
        // valueOf throws IllegalArgumentException if the parceled name matches no constant.
        type = parcel.readByte() > 0 ? PopupType.valueOf(parcel.readString()) : null;
        transition = parcel.readByte() > 0 ? PopupTransitionType.valueOf(parcel.readString()) : null;
        modal = parcel.readByte() > 0;
        closeOnTouch = parcel.readByte() > 0;
        autoClose = parcel.readByte() > 0;
        title = parcel.readString();
        subtitle = parcel.readString();
    }
}
