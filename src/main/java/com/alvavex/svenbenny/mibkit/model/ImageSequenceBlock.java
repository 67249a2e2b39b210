/*
 * Holds the settings of an image sequence block, carries them through a Parcel, and builds an
 * ImageSequenceView from them. createView copies the frame paths, reverses the copy when asked,
 * and passes the frames to the view with the rate, swipe, tap, loop, end-frame, autoplay and
 * preload settings. startFrame, hideControls and startDelay are parceled but are not passed to the
 * view.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;
import java.util.Collections;

public class ImageSequenceBlock extends AbstractBlockItem
{

	public boolean swipeEnabled;
	public int startFrame = 0;
	public boolean autoPlay = false;
	public boolean loopPlayback = false;
	public boolean tapToAdvance = false;
	public boolean hideControls = false;
	public int startDelay = 0;
	public int framesPerSecond = 0;
	public int endFrame = 0;
	public boolean reversed = false;
	public ArrayList<String> imagePaths = new ArrayList<String>();
	public boolean preload = true;


	/**
	 * The field order here must match writeToParcel exactly; the frame list is read back as a list
	 * of strings.
	 */
	private ImageSequenceBlock(final Parcel source)
	{
		uri = source.readParcelable(Uri.class.getClassLoader());
		startFrame = source.readInt();
		autoPlay = (source.readByte() > 0) ? true : false;
		loopPlayback = (source.readByte() > 0) ? true : false;
		tapToAdvance = (source.readByte() > 0) ? true : false;
		hideControls = (source.readByte() > 0) ? true : false;
		startDelay = source.readInt();
		swipeEnabled = (source.readByte() > 0) ? true : false;
		framesPerSecond = source.readInt();
		endFrame = source.readInt();
		reversed = (source.readByte() > 0) ? true : false;
		imagePaths = source.readArrayList(String.class.getClassLoader());
		preload = (source.readByte() > 0) ? true : false;
	}

	public ImageSequenceBlock()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeInt(startFrame);
		dest.writeByte((byte) (autoPlay ? 1 : 0));
		dest.writeByte((byte) (loopPlayback ? 1 : 0));
		dest.writeByte((byte) (tapToAdvance ? 1 : 0));
		dest.writeByte((byte) (hideControls ? 1 : 0));
		dest.writeInt(startDelay);
		dest.writeByte((byte) (swipeEnabled ? 1 : 0));
		dest.writeInt(framesPerSecond);
		dest.writeInt(endFrame);
		dest.writeByte((byte) (reversed ? 1 : 0));
		// The list is written after the flags and ints above and before preload, the same position
		// the constructor reads it from.
		dest.writeList(imagePaths);
		dest.writeByte((byte) (preload ? 1 : 0));
	}

	public static final Parcelable.Creator<ImageSequenceBlock> CREATOR = new Parcelable.Creator<ImageSequenceBlock>()
	{
		@Override
		public ImageSequenceBlock createFromParcel(Parcel source)
		{
			return new ImageSequenceBlock(source);
		}

		@Override
		public ImageSequenceBlock[] newArray(int size)
		{
			return new ImageSequenceBlock[size];
		}
	};

	@Override
	public View createView(final Context context)
	{
		// Reversing a copy leaves imagePaths untouched, so calling createView again does not flip
		// the order back. For example, [a, b, c] becomes [c, b, a] only in the view.
		ArrayList<String> frames = new ArrayList<String>(imagePaths);
		if (reversed)
			Collections.reverse(frames);

		// The array is sized to the list, so toArray fills it directly, and an empty path list
		// gives an empty array.
		return new ImageSequenceView(frames.toArray(new String[frames.size()]), framesPerSecond, context, swipeEnabled, tapToAdvance, loopPlayback, endFrame, autoPlay, preload);
	}
}
