/*
 * Holds the layout, styling and content settings of one block and moves them through Android
 * parcels. The private Parcel constructor must read fields in exactly the order writeToParcel
 * writes them, because a parcel carries no field names. The optional transition Anchor is framed
 * by a presence byte, and the item list is read back with the AbstractBlockItem class loader.
 * Static parse methods map strings to the TYPE_ and alignment codes and return 0 when nothing
 * matches. Helper getters derive a prefixed popup key, a transition flag and a bounds check from
 * the public fields.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Block implements Parcelable {
	
	/*
	 * Constructor/Destructor
	 ************************************************************/
	
	public Block() {
		// title, scale, clickable, the position, scale and skew values, opacity and looping are
		// not set here, so they keep their Java field defaults of null, 0 or false.
		popupKey = null;
		type = TYPE_NONE;
		height = 0;
		width = 0;
		index = -1;
		marginLeft = 0;
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;
		snap = 0;
		pinTo = 0;
		verticalPinTo = 0;
		pinningEdge = 0;
		verticalPinningEdge = 0;
		popupInfo = null;
		backgroundColor = 0;
		zoom = 0;
		offset = 0;
		transition = null;
		// Starts as an empty list rather than null, so items can be added to a freshly built
		// Block; the field's own initializer is null.
		items = new ArrayList<AbstractBlockItem>();
	}
	
	/**
	 * Rebuilds a Block from a parcel. Any added, removed or reordered field must change this
	 * method and writeToParcel together, or every later read picks up the wrong bytes.
	 */
	private Block(Parcel in) {
		popupKey = in.readString();
		title = in.readString();
		type = in.readInt();
		height = in.readInt();
		width = in.readInt();
		index = in.readInt();
		marginLeft = in.readInt();
		marginTop = in.readInt();
		marginRight = in.readInt();
		marginBottom = in.readInt();
		snap = in.readInt();
		pinTo = in.readInt();
		verticalPinTo = in.readInt();
		pinningEdge = in.readInt();
		verticalPinningEdge = in.readInt();
		popupInfo = in.readParcelable(PopupInfo.class.getClassLoader());
		backgroundColor = in.readInt();
		scale = in.readFloat();
		// Booleans travel as one byte, and any value above 0 reads as true, matching the 1 or 0
		// written out.
		clickable = in.readByte() > 0 ? true : false;
		positionX = in.readInt();
		positionY = in.readInt();
		scaleX = in.readInt();
		scaleY = in.readInt();
		skewX = in.readInt();
		skewY = in.readInt();
		opacity = in.readInt();
		zoom = in.readInt();
		offset = in.readInt();
		looping = in.readByte() > 0 ? true : false;
		
		// use bytes as booleans for transition
		boolean transition = in.readByte() > 0 ? true : false;
		// A byte of 1 means offset, index and tag follow; 0 means nothing follows, and transition
		// stays null.
		if (transition) {
			this.transition = new Anchor();
			this.transition.offset = in.readInt();
			this.transition.index = in.readInt();
			this.transition.tag = in.readString();
		}
		// The class loader has to find the concrete item subclasses, such as AdBlock, for each
		// item to be recreated.
		items = in.readArrayList(AbstractBlockItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Parcelable requires this static CREATOR so the framework can rebuild single Blocks and Block
	 * arrays.
	 */
	public static final Parcelable.Creator<Block> CREATOR = new Parcelable.Creator<Block>() {
		
		public Block createFromParcel(Parcel in) {
			return new Block(in);
		}

		@Override
		public Block[] newArray(int size) {
			return new Block[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(popupKey);
		out.writeString(title);
		out.writeInt(type);
		out.writeInt(height);
		out.writeInt(width);
		out.writeInt(index);
		out.writeInt(marginLeft);
		out.writeInt(marginTop);
		out.writeInt(marginRight);
		out.writeInt(marginBottom);
		out.writeInt(snap);
		out.writeInt(pinTo);
		out.writeInt(verticalPinTo);
		out.writeInt(pinningEdge);
		out.writeInt(verticalPinningEdge);
		// writeParcelable also records the class name, and a null popupInfo is written and read
		// back as null.
		out.writeParcelable(popupInfo, flags);
		out.writeInt(backgroundColor);
		out.writeFloat(scale);
		out.writeByte((byte) (clickable ? 1 : 0));
		out.writeInt(positionX);
		out.writeInt(positionY);
		out.writeInt(scaleX);
		out.writeInt(scaleY);
		out.writeInt(skewX);
		out.writeInt(skewY);
		out.writeInt(opacity);
		out.writeInt(zoom);
		out.writeInt(offset);
		out.writeByte((byte) (looping ? 1 : 0));
		
		// use bytes as booleans for transition
		if (this.transition != null) {
			// This presence flag is the byte the constructor tests before it reads the three
			// Anchor fields.
			out.writeByte((byte) 1);
			out.writeInt(this.transition.offset);
			out.writeInt(this.transition.index);
			out.writeString(this.transition.tag);
		} else {
			out.writeByte((byte) 0);
		}
		// A null items list is written as a null marker and read back as null.
		out.writeList(items);
	}
	

	/*
	 * Block types
	 ************************************************************/

	final public static int TYPE_NONE = 0;
	final public static int TYPE_IMAGE = 1;
	final public static int TYPE_MEDIA = 2;
	final public static int TYPE_HTML = 3;
	final public static int TYPE_POPUP = 4;
	final public static int TYPE_SPACER = 5;
	final public static int TYPE_SLIDESHOW = 6;
	final public static int TYPE_IMAGESEQUENCE = 7;
	final public static int TYPE_AD = 8;

	
	/*
	 * Support values
	 ************************************************************/
	
	final public static int ALIGN_TOP = 1;
	final public static int ALIGN_INNER_TOP = 2;
	final public static int ALIGN_OUTER_TOP = 3;
	
	/**
	 * The horizontal codes reuse the values of the vertical ones, so ALIGN_TOP and ALIGN_LEFT are
	 * both 1; a stored value only has meaning together with the parser that produced it.
	 */
	final public static int ALIGN_LEFT = 1;
	final public static int ALIGN_OUTER_LEFT = 2;
	final public static int ALIGN_RIGHT = 3;
	final public static int ALIGN_OUTER_RIGHT = 4;
	final public static int ALIGN_HORIZONTAL_TOP = 5;
	final public static int ALIGN_HORIZONTAL_OUTER_TOP = 6;
	final public static int ALIGN_BOTTOM = 7;
	final public static int ALIGN_OUTER_BOTTOM = 8;
	
	/**
	 * Returns TYPE_NONE for null or unknown text. The first four names match regardless of case,
	 * but spacer, slideshow, imagesequence and ad must be lower case, so "Spacer" yields
	 * TYPE_NONE.
	 */
	public static int parseType(String orig) {
		int result = TYPE_NONE;
		if (orig != null) {
			if (orig.equalsIgnoreCase("image")) {
				result = TYPE_IMAGE;
			} else if (orig.equalsIgnoreCase("media")) {
				result = TYPE_MEDIA;
			} else if (orig.equalsIgnoreCase("html")) {
				result = TYPE_HTML;
			} else if (orig.equalsIgnoreCase("popup")) {
				result = TYPE_POPUP;
			} else if (orig.equals("spacer")) {
				result = TYPE_SPACER;
			} else if (orig.equals("slideshow")) {
				result = TYPE_SLIDESHOW;
			} else if (orig.equals("imagesequence")) {
				result = TYPE_IMAGESEQUENCE;
			} else if (orig.equals("ad")) {
				result = TYPE_AD;
			}
		}
		return result;
	}

	/**
	 * Matching ignores case; null or unknown text returns 0, which no ALIGN_ constant uses.
	 */
	public static int parseVerticalAlign(String orig) {
		int result = 0;
		if (orig != null) {
			if (orig.equalsIgnoreCase("top")) {
				result = ALIGN_TOP;
			} else if (orig.equalsIgnoreCase("inner-top")) {
				result = ALIGN_INNER_TOP;
			} else if (orig.equalsIgnoreCase("outer-top")) {
				result = ALIGN_OUTER_TOP;
			}
		}
		return result;
	}

	/**
	 * The same words give different codes than in the vertical parser: "top" yields
	 * ALIGN_HORIZONTAL_TOP, 5, not ALIGN_TOP, 1. Null or unknown text returns 0.
	 */
	public static int parseHorizontalAlign(String orig) {
		int result = 0;
		if (orig != null) {
			if (orig.equalsIgnoreCase("left")) {
				result = ALIGN_LEFT;
			} else if (orig.equalsIgnoreCase("outer-left")) {
				result = ALIGN_OUTER_LEFT;
			} else if (orig.equalsIgnoreCase("right")) {
				result = ALIGN_RIGHT;
			} else if (orig.equalsIgnoreCase("outer-right")) {
				result = ALIGN_OUTER_RIGHT;
			} else if (orig.equalsIgnoreCase("top")) {
				result = ALIGN_HORIZONTAL_TOP;
			} else if (orig.equalsIgnoreCase("outer-top")) {
				result = ALIGN_HORIZONTAL_OUTER_TOP;
			} else if (orig.equalsIgnoreCase("bottom")) {
				result = ALIGN_BOTTOM;
			} else if (orig.equalsIgnoreCase("outer-bottom")) {
				result = ALIGN_OUTER_BOTTOM;
			}
		}
		return result;
	}
	
	/**
	 * These codes form their own range from 1 to 5, separate from the ALIGN_ codes, and come from
	 * parseAlignment.
	 */
	final public static int HORIZONTAL_ALIGNMENT_LEFT = 1;
	final public static int HORIZONTAL_ALIGNMENT_RIGHT = 2;
	final public static int VERTICAL_ALIGNMENT_TOP = 3;
	final public static int VERTICAL_ALIGNMENT_BOTTOM = 4;
	final public static int ALIGNMENT_CENTER = 5;
	
	/**
	 * Case is ignored; null or unmatched text returns 0.
	 */
	public static int parseAlignment(String orig) {
		int result = 0;
		if (orig != null) {
			if (orig.equalsIgnoreCase("left")) {
				result = HORIZONTAL_ALIGNMENT_LEFT;
			} else if (orig.equalsIgnoreCase("right")) {
				result = HORIZONTAL_ALIGNMENT_RIGHT;
			} else if (orig.equalsIgnoreCase("top")) {
				result = VERTICAL_ALIGNMENT_TOP;
			} else if (orig.equalsIgnoreCase("bottom")) {
				result = VERTICAL_ALIGNMENT_BOTTOM;
			} else if (orig.equalsIgnoreCase("center")) {
				result = ALIGNMENT_CENTER;
			}
		}
		return result;
	}
	

	/*
	 * Members
	 ************************************************************/
	
	public String title = null;

	public String popupKey = null;

	public int type = TYPE_NONE;

	public int height;

	public int width;

	/**
	 * -1 is the unset value, set by both this initializer and the default constructor.
	 */
	public int index = -1;

	public int marginLeft;

	public int marginTop;

	public int marginRight;

	public int marginBottom;

	public int snap;

	public int pinTo;

	public int verticalPinTo;

	public int pinningEdge;

	public int verticalPinningEdge;

	public PopupInfo popupInfo;

	public int backgroundColor;
	
	public float scale;

	public boolean clickable;
	
	public int positionX;
	public int positionY;
	public int scaleX;
	public int scaleY;
	public int skewX;
	public int skewY;
	public int opacity;
	public int zoom;
	public int offset;
	
	// process positions
	public final boolean isOutOfBounds() {
		// True when a position lies past the width or height left after the margins. For example,
		// width 100 with margins of 10 and 20 leaves 70, so positionX 71 is out while 70 is in.
		// Negative positions are never reported.
		return (positionX > width - (marginLeft + marginRight)) || (positionY > height - (marginTop + marginBottom));
	}
	
	public boolean looping;
	
	// block transition
	public Anchor transition;
	
	// boolean shortcut
	public final boolean hasTransition() {
		// This is the same null test writeToParcel makes before it writes the Anchor.
		return transition != null;
	}

	/**
	 * Both constructors replace this null with a list.
	 */
	public ArrayList<AbstractBlockItem> items = null;
	
	/**
	 * Returns null whenever popupInfo is null, whatever popupKey holds. Otherwise it prefixes
	 * "pop:", so popupKey "intro" gives "pop:intro" and a null popupKey gives "pop:null".
	 */
	public final String getPopupKey() {
		String result = null;
		if (this.popupInfo != null) {
			StringBuilder sb = new StringBuilder("pop:");
			sb.append(this.popupKey);
			result = sb.toString();
		}
		return result;
	}

}
