package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification of a trigger that fired inside a fence, before it is shown; the app may filter it.
 */
public final class FilterableNotification implements Parcelable
{
	private final String id;
	private final String fenceId;
	private final String message;
	private final String data;

	public FilterableNotification(String id, String fenceId, String message, String data)
	{
		this.id = id;
		this.fenceId = fenceId;
		this.message = message;
		this.data = data;
	}

	/** The id of the trigger. */
	public String getId()
	{
		return id;
	}

	public String getFenceId()
	{
		return fenceId;
	}

	public String getMessage()
	{
		return message;
	}

	/** A web address, an app link or empty. */
	public String getData()
	{
		return data;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(id);
		dest.writeString(fenceId);
		dest.writeString(message);
		dest.writeString(data);
	}

	public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>()
	{
		@Override
		public FilterableNotification createFromParcel(Parcel in)
		{
			return new FilterableNotification(in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public FilterableNotification[] newArray(int size)
		{
			return new FilterableNotification[size];
		}
	};
}
