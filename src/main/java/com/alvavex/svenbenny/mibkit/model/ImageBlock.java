/*
 * Describes one image block's type, animation count, position and size, and makes a bare ImageView
 * for it. The Parcelable pair writes uri and the six int fields, then reads them back in the same
 * order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

/**
 * An image of a block, placed at x/y with the given size (0 keeps the block's size). The image is
 * loaded into the view by BlockViewBuilder.
 */
public class ImageBlock extends AbstractBlockItem {

	public int type;
	public int animationCount;
	public int x;
	public int y;
	public int height;
	public int width;

	public ImageBlock() {
	}

	/**
	 * A number; null or other text gives 0.
	 */
	public static int parseType(String value) {
		try {
			// A null value returns 0 before any parsing; "3" gives 3, while text such as "abc"
			// throws NumberFormatException, which the catch turns into 0.
			return value != null ? Integer.parseInt(value) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public ImageView createImageView(Context context) {
		return new ImageView(context);
	}

	@Override
	public View createView(Context context) {
		return createImageView(context);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
		dest.writeInt(type);
		dest.writeInt(animationCount);
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(height);
		dest.writeInt(width);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering one side without
	 * the other swaps values such as x, y, height and width.
	 */
	private ImageBlock(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		type = in.readInt();
		animationCount = in.readInt();
		x = in.readInt();
		y = in.readInt();
		height = in.readInt();
		width = in.readInt();
	}

	public static final Parcelable.Creator<ImageBlock> CREATOR = new Parcelable.Creator<ImageBlock>() {
		public ImageBlock createFromParcel(Parcel in) {
			return new ImageBlock(in);
		}

		public ImageBlock[] newArray(int size) {
			return new ImageBlock[size];
		}
	};
}
