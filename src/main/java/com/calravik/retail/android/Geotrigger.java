package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A trigger that fired inside a fence for the app to handle, rather than a notification to show.
 */
public final class Geotrigger implements Parcelable
{
	private final String id;
	private final String fenceId;
	private final String message;
	private final String data;

	public Geotrigger(String id, String fenceId, String message, String data)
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

	public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>()
	{
		@Override
		public Geotrigger createFromParcel(Parcel in)
		{
			return new Geotrigger(in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public Geotrigger[] newArray(int size)
		{
			return new Geotrigger[size];
		}
	};
}
