package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

/**
 * A PDF page shown as an image (PdfPageLoader renders it). pageNumber is 1-based, 0 is the first
 * page too. A shared asset PDF serves several verticals, so its pages are cached by vertical id.
 */
public class PdfBlock extends AbstractBlockItem {

	public int pageNumber;
	public int type;
	public int animationCount;
	public int x;
	public int y;
	public int height;
	public int width;
	public String verticalId;
	public boolean sharedAsset;

	public PdfBlock() {
	}

	/**
	 * A number; null or other text gives 0.
	 */
	public static int parseType(String value) {
		return ImageBlock.parseType(value);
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
		dest.writeInt(pageNumber);
		dest.writeInt(type);
		dest.writeInt(animationCount);
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(height);
		dest.writeInt(width);
		dest.writeString(verticalId);
		dest.writeByte((byte) (sharedAsset ? 1 : 0));
	}

	private PdfBlock(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		pageNumber = in.readInt();
		type = in.readInt();
		animationCount = in.readInt();
		x = in.readInt();
		y = in.readInt();
		height = in.readInt();
		width = in.readInt();
		verticalId = in.readString();
		sharedAsset = in.readByte() > 0;
	}

	public static final Parcelable.Creator<PdfBlock> CREATOR = new Parcelable.Creator<PdfBlock>() {
		public PdfBlock createFromParcel(Parcel in) {
			return new PdfBlock(in);
		}

		public PdfBlock[] newArray(int size) {
			return new PdfBlock[size];
		}
	};
}
