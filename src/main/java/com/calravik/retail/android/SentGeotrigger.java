/*
 * Pairs a Geotrigger with a time and parcels both flat: the trigger's four strings, then the long.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geotrigger that was handled, and when.
 */
public final class SentGeotrigger implements Parcelable
{
	private final Geotrigger item;
	private final long sentAt;

	public SentGeotrigger(Geotrigger item, long sentAt)
	{
		this.item = item;
		this.sentAt = sentAt;
	}

	public Geotrigger getGeotrigger()
	{
		return item;
	}

	/** Milliseconds since 1970. */
	public long getSentAt()
	{
		return sentAt;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The trigger's strings are written inline, with no class name, so the reader must rebuild
		// it through Geotrigger.CREATOR.
		item.writeToParcel(dest, flags);
		dest.writeLong(sentAt);
	}

	public static final Creator<SentGeotrigger> CREATOR = new Creator<SentGeotrigger>()
	{
		@Override
		public SentGeotrigger createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the four strings are read before the
			// long, matching the write order.
			return new SentGeotrigger(Geotrigger.CREATOR.createFromParcel(in), in.readLong());
		}

		@Override
		public SentGeotrigger[] newArray(int size)
		{
			return new SentGeotrigger[size];
		}
	};
}
