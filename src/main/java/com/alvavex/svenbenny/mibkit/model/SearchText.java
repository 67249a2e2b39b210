/*
 * A Parcelable holder for the four strings of one search hit, so a hit can be passed between
 * Android components.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search hit: the vertical's path and name, the text found and its page.
 */
public class SearchText implements Parcelable {

	public String path;
	public String name;
	public String text;
	public String page;

	public SearchText(String path, String name, String text, String page) {
		this.path = path;
		this.name = name;
		this.text = text;
		this.page = page;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(name);
		dest.writeString(text);
		dest.writeString(page);
	}

	public static final Parcelable.Creator<SearchText> CREATOR = new Parcelable.Creator<SearchText>() {
		public SearchText createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the four readString calls match the path,
			// name, text, page order of writeToParcel; changing either order swaps the fields.
			return new SearchText(in.readString(), in.readString(), in.readString(), in.readString());
		}

		public SearchText[] newArray(int size) {
			return new SearchText[size];
		}
	};
}
