/*
 * Pairs a FilterableNotification with a time and parcels both flat: the notification's four
 * strings first, then the long.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification that was shown, and when.
 */
public final class SentNotification implements Parcelable
{
	private final FilterableNotification item;
	private final long sentAt;

	public SentNotification(FilterableNotification item, long sentAt)
	{
		this.item = item;
		this.sentAt = sentAt;
	}

	public FilterableNotification getNotification()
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
		// The notification is written inline, with no class name or length, so the reader must
		// know its layout.
		item.writeToParcel(dest, flags);
		dest.writeLong(sentAt);
	}

	public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>()
	{
		@Override
		public SentNotification createFromParcel(Parcel in)
		{
			// Arguments are evaluated left to right: the four strings are consumed before
			// readLong, in the same order writeToParcel used.
			return new SentNotification(FilterableNotification.CREATOR.createFromParcel(in), in.readLong());
		}

		@Override
		public SentNotification[] newArray(int size)
		{
			return new SentNotification[size];
		}
	};
}
