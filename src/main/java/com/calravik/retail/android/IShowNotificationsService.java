package com.calravik.retail.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder of the PlotBackgroundService for action com.calravik.retail.android.plot.ShowNotifications:
 * the app hands back the notifications it chose to show out of all that fired. Written as aidl
 * would make it, interface token and one call.
 */
public interface IShowNotificationsService extends IInterface
{
	void showNotifications(List<FilterableNotification> notifications, List<FilterableNotification> allNotifications)
			throws RemoteException;

	abstract class Stub extends Binder implements IShowNotificationsService
	{
		static final String DESCRIPTOR = "com.calravik.retail.android.IShowNotificationsService";
		static final int TRANSACTION_showNotifications = IBinder.FIRST_CALL_TRANSACTION;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code == TRANSACTION_showNotifications)
			{
				data.enforceInterface(DESCRIPTOR);
				List<FilterableNotification> notifications = data.createTypedArrayList(FilterableNotification.CREATOR);
				List<FilterableNotification> allNotifications = data.createTypedArrayList(FilterableNotification.CREATOR);
				showNotifications(notifications, allNotifications);
				reply.writeNoException();
				return true;
			}
			if (code == INTERFACE_TRANSACTION)
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
