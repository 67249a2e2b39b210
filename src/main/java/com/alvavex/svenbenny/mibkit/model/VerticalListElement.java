/*
 * A value object for one entry of an issue's vertical list: it compares and hashes by all four
 * strings, and it is Parcelable so lists of it can travel between components.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One vertical of issue.xml: link is its folder under verticals/, name its title, label the
 * vertical-id of its vertical.xml, overlay the link of the overlay shown over it (or null).
 */
public class VerticalListElement implements Parcelable {

	public String link;
	public String name;
	public String label;
	public String overlay;

	/**
	 * Leaves overlay null for a vertical shown without an overlay.
	 */
	public VerticalListElement(String link, String name, String label) {
		this(link, name, label, null);
	}

	public VerticalListElement(String link, String name, String label, String overlay) {
		this.link = link;
		this.name = name;
		this.label = label;
		this.overlay = overlay;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VerticalListElement other = (VerticalListElement) o;
		// TextUtils.equals counts two nulls as equal, so missing fields that line up still match;
		// overlay is compared too, so the same vertical with and without an overlay differs.
		return TextUtils.equals(link, other.link) && TextUtils.equals(name, other.name)
				&& TextUtils.equals(label, other.label) && TextUtils.equals(overlay, other.overlay);
	}

	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, with null counted as 0, so equal
		// elements hash alike and work as map keys or set members.
		int result = link != null ? link.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (label != null ? label.hashCode() : 0);
		return 31 * result + (overlay != null ? overlay.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "[link: " + link + ", name: " + name + ", label: " + label + ", overlay: " + overlay + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(link);
		dest.writeString(name);
		dest.writeString(label);
		dest.writeString(overlay);
	}

	public static final Parcelable.Creator<VerticalListElement> CREATOR = new Parcelable.Creator<VerticalListElement>() {
		public VerticalListElement createFromParcel(Parcel in) {
			// The arguments are read left to right, matching the link, name, label, overlay order
			// written above.
			return new VerticalListElement(in.readString(), in.readString(), in.readString(), in.readString());
		}

		public VerticalListElement[] newArray(int size) {
			return new VerticalListElement[size];
		}
	};
}
