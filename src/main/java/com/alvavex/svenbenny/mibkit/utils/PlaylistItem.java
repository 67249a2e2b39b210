package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio item of an issue's playlist; selected means it repeats at its end. metaData is read
 * when the item joins a player and is not parcelled.
 */
public class PlaylistItem implements Parcelable {

	public Uri uri;
	public boolean selected;
	public MediaMetaData metaData;

	public PlaylistItem() {
	}

	private PlaylistItem(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		selected = in.readByte() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(uri, flags);
		out.writeByte((byte) (selected ? 1 : 0));
	}

	public static final Parcelable.Creator<PlaylistItem> CREATOR = new Parcelable.Creator<PlaylistItem>() {
		public PlaylistItem createFromParcel(Parcel in) {
			return new PlaylistItem(in);
		}

		public PlaylistItem[] newArray(int size) {
			return new PlaylistItem[size];
		}
	};
}
