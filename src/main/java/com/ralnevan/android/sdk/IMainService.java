/*
 * Defines a Binder interface for a remote service whose calls are keyed by a cpId string, along
 * with the two halves that carry each call across processes. MainServiceStub.asInterface turns an
 * IBinder into an IMainService: a caller in the same process gets the stub itself, and any other
 * caller gets a MainServiceProxy. The proxy writes the interface token and the arguments into a
 * Parcel and sends them under one transaction code per method. The stub's onTransact checks the
 * token, reads the arguments back in the same order, calls the abstract method a subclass
 * implements, and writes the result. Both sides must agree on codes, argument order and encodings,
 * so any change must be made on both sides.
 */
package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes a cpId string and may throw RemoteException. On the proxy side this comes
 * from a failed transact or from an exception the stub recorded in the reply.
 */
public interface IMainService extends IInterface {
	
	/**
	 * Local-side IPC implementation stub class.
	 */
	abstract class MainServiceStub extends Binder implements IMainService {
		/**
		 * Construct the stub and attach it to the interface.
		 */
		public MainServiceStub() {
			// Registering this object under the descriptor makes queryLocalInterface on this same
			// binder return it. That is how asInterface skips parcelling for in-process callers.
			attachInterface(this, "com.ralnevan.android.sdk.IMainService");
		}

		/**
		 * Cast an IBinder object into an IMainService interface, generating a
		 * proxy if needed.
		 */
		public static IMainService asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy wrapped around nothing.
			if (obj == null) {
				return null;
			}

			// queryLocalInterface returns an object only when the binder lives in this process and
			// was attached under the same descriptor. For a binder from another process it returns
			// null, so a proxy is built below.
			IInterface iin = obj
					.queryLocalInterface("com.ralnevan.android.sdk.IMainService");
			if (((iin != null) && (iin instanceof IMainService))) {
				return ((IMainService) iin);
			}
			return new IMainService.MainServiceStub.MainServiceProxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Dispatches one incoming call by its code. Each case must read fields in exactly the
		 * order the matching proxy method wrote them, because a Parcel carries no field names.
		 * Returning true tells the framework the code was handled.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query. It carries no token, so
			// no enforceInterface check is made here.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.ralnevan.android.sdk.IMainService");
				return true;
			}

			case TRANSACTION_registerCpId: {
				// enforceInterface reads the token the proxy wrote first and throws if it is not
				// this descriptor. A parcel meant for another interface is therefore rejected
				// before any argument is read.
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				String _arg1 = data.readString();
				// The callback arrives as a raw binder and is wrapped back into a listener. The
				// proxy writes a null binder when it had no callback.
				IRegisterCpIdListener _arg2 = IRegisterCpIdListener.RegisterCpIdListenerStub.asInterface(data
						.readStrongBinder());
				this.registerCpId(_arg0, _arg1, _arg2);
				// writeNoException writes the header that the proxy's readException expects. It
				// comes first even for void methods.
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_changeCpId: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				IRegisterCpIdListener _arg3 = IRegisterCpIdListener.RegisterCpIdListenerStub.asInterface(data
						.readStrongBinder());
				this.changeCpId(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getUserKey: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				String _result = this.getUserKey(_arg0);
				reply.writeNoException();
				// The result string follows the no-exception header, matching the proxy's
				// readException and then readString.
				reply.writeString(_result);
				return true;
			}

			case TRANSACTION_setUserKey: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				String _arg1 = data.readString();
				ISetUserKeyListener _arg2 = ISetUserKeyListener.SetUserKeyListenerStub.asInterface(data
						.readStrongBinder());
				this.setUserKey(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isDeliveringNotifications: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _result = this.isDeliveringNotifications(_arg0);
				reply.writeNoException();
				// Booleans travel as the int 1 or 0, and the proxy turns any nonzero value back
				// into true.
				reply.writeInt((_result) ? (1) : (0));
				return true;
			}

			case TRANSACTION_setNotificationsDelivery: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				// Any nonzero int decodes as true, mirroring the 1 or 0 the proxy writes.
				boolean _arg1 = (0 != data.readInt());
				this.setNotificationsDelivery(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isTrackingLocation: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _result = this.isTrackingLocation(_arg0);
				reply.writeNoException();
				reply.writeInt((_result) ? (1) : (0));
				return true;
			}

			case TRANSACTION_setLocationTracking: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				// The frequency is read after the flag because the proxy writes cpId, then the
				// flag, then the frequency. Swapping these reads would feed the flag into the
				// frequency.
				int _arg2 = data.readInt();
				this.setLocationTracking(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getLocationTrackingFrequency: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				int _result = this.getLocationTrackingFrequency(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			case TRANSACTION_setLocationTrackingFrequency: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				// Unlike the plain setters, this one returns a boolean, written as 1 or 0 after
				// the no-exception header.
				boolean _result = this.setLocationTrackingFrequency(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt((_result) ? (1) : (0));
				return true;
			}

			case TRANSACTION_isUsingGps: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _result = this.isUsingGps(_arg0);
				reply.writeNoException();
				reply.writeInt((_result) ? (1) : (0));
				return true;
			}

			case TRANSACTION_setGpsUsage: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				this.setGpsUsage(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getGpsUsageFrequency: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				int _result = this.getGpsUsageFrequency(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			case TRANSACTION_setGpsUsageFrequency: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				boolean _result = this.setGpsUsageFrequency(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt((_result) ? (1) : (0));
				return true;
			}

			case TRANSACTION_isSendingAppStatistics: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _result = this.isSendingAppStatistics(_arg0);
				reply.writeNoException();
				reply.writeInt((_result) ? (1) : (0));
				return true;
			}

			case TRANSACTION_setAppStatisticsSending: {
				data.enforceInterface("com.ralnevan.android.sdk.IMainService");

				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				this.setAppStatisticsSending(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}

			// Any code not matched above goes to Binder's default handling, which covers the
			// framework's own codes and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy implementation, used when the IMainService interface is used on
		 * a remote object (a different process).
		 */
		private static class MainServiceProxy implements
				IMainService {
			/**
			 * Binder of the remote service; every proxy call is sent through its transact.
			 */
			private IBinder mRemote;

			MainServiceProxy(IBinder remote) {
				mRemote = remote;
			}

			/**
			 * Returns the remote binder rather than this proxy, so handing the interface on to
			 * another process passes along the original service reference.
			 */
			public IBinder asBinder() {
				return mRemote;
			}

			public void registerCpId(String cpId, String packageName,
					IRegisterCpIdListener callback) throws RemoteException {
				// Parcels come from a shared pool and must be recycled. The finally block returns
				// both of them even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					// The token must be written first, because the stub's enforceInterface reads
					// it before any argument.
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeString(packageName);
					// A null callback is sent as a null binder, so the receiving side reads back
					// null instead of a listener.
					_data.writeStrongBinder((callback != null) ? (callback
							.asBinder()) : (null));

					// Perform the IPC.
					mRemote.transact(TRANSACTION_registerCpId, _data, _reply, 0);

					// With flags 0, transact blocks until the stub has written its reply.
					// readException then rethrows any exception recorded there, and it must run
					// before any result is read because the header sits in front of the results.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void changeCpId(String oldCpId, String cpId,
					String packageName, IRegisterCpIdListener callback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");
					_data.writeString(oldCpId);
					_data.writeString(cpId);
					_data.writeString(packageName);
					_data.writeStrongBinder((callback != null) ? callback
							.asBinder() : null);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_changeCpId, _data, _reply, 0);

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getUserKey(String cpId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_getUserKey, _data, _reply, 0);

					_reply.readException();
					// The string is read only after readException has consumed the header; a null
					// written by the stub comes back as null.
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setUserKey(String cpId, String userKey,
					ISetUserKeyListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeString(userKey);
					_data
							.writeStrongBinder((listener != null) ? (listener
									.asBinder()) : (null));

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setUserKey, _data, _reply, 0);

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isDeliveringNotifications(String cpId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_isDeliveringNotifications, _data,
							_reply, 0);

					_reply.readException();
					// The boolean arrives as an int: 1 from the stub becomes true and 0 becomes
					// false.
					int result0 = _reply.readInt();
					return result0 != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setNotificationsDelivery(String cpId,
					boolean deliveryNotifications) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					// The flag is sent as 1 or 0, which the stub's 0 != readInt() turns back into
					// a boolean.
					_data.writeInt((deliveryNotifications) ? (1) : (0));

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setNotificationsDelivery, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isTrackingLocation(String cpId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_isTrackingLocation, _data, _reply,
							0);
					_reply.readException();
					int result0 = _reply.readInt();
					return result0 != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setLocationTracking(String cpId,
					boolean trackingLocation, int locationTrackingFrequency)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeInt((trackingLocation) ? (1) : (0));
					// Order matters here: cpId, then the flag, then the frequency, which is the
					// order the stub reads them in.
					_data.writeInt(locationTrackingFrequency);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setLocationTracking, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getLocationTrackingFrequency(String cpId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_getLocationTrackingFrequency,
							_data, _reply, 0);
					_reply.readException();
					// The frequency comes back unchanged as an int; this layer applies no unit or
					// range to it.
					int result0 = _reply.readInt();
					return result0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean setLocationTrackingFrequency(String cpId,
					int locationTrackingFrequency) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeInt(locationTrackingFrequency);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setLocationTrackingFrequency, _data,
							_reply, 0);
					_reply.readException();
					int result0 = _reply.readInt();
					return result0 != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isUsingGps(String cpId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_isUsingGps, _data, _reply, 0);
					_reply.readException();
					int result0 = _reply.readInt();
					return result0 != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setGpsUsage(String cpId, boolean useGps)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeInt((useGps) ? (1) : (0));

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setGpsUsage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getGpsUsageFrequency(String cpId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_getGpsUsageFrequency, _data,
							_reply, 0);
					_reply.readException();
					int result0 = _reply.readInt();
					return result0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean setGpsUsageFrequency(String cpId, int frequency)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeInt(frequency);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setGpsUsageFrequency, _data,
							_reply, 0);
					_reply.readException();
					int result0 = _reply.readInt();
					return result0 != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isSendingAppStatistics(String cpId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);

					// Perform the IPC.
					mRemote.transact(TRANSACTION_isSendingAppStatistics, _data,
							_reply, 0);
					_reply.readException();
					int result0 = _reply.readInt();
					return result0 != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setAppStatisticsSending(String cpId,
					boolean sendAppStatistics) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken("com.ralnevan.android.sdk.IMainService");

					_data.writeString(cpId);
					_data.writeInt((sendAppStatistics) ? (1) : (0));

					// Perform the IPC.
					mRemote.transact(TRANSACTION_setAppStatisticsSending, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		// Transaction codes, one per interface method.
		static final int TRANSACTION_registerCpId = (Binder.FIRST_CALL_TRANSACTION + 0);

		/**
		 * Codes count up from Binder.FIRST_CALL_TRANSACTION, which is 1, so registerCpId is 1,
		 * changeCpId is 2 and setAppStatisticsSending is 16. Renumbering or reordering them breaks
		 * calls between sides built with different numbering.
		 */
		static final int TRANSACTION_changeCpId = (Binder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_getUserKey = (Binder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_setUserKey = (Binder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_isDeliveringNotifications = (Binder.FIRST_CALL_TRANSACTION + 4);

		static final int TRANSACTION_setNotificationsDelivery = (Binder.FIRST_CALL_TRANSACTION + 5);

		static final int TRANSACTION_isTrackingLocation = (Binder.FIRST_CALL_TRANSACTION + 6);

		static final int TRANSACTION_setLocationTracking = (Binder.FIRST_CALL_TRANSACTION + 7);

		static final int TRANSACTION_getLocationTrackingFrequency = (Binder.FIRST_CALL_TRANSACTION + 8);

		static final int TRANSACTION_setLocationTrackingFrequency = (Binder.FIRST_CALL_TRANSACTION + 9);

		static final int TRANSACTION_isUsingGps = (Binder.FIRST_CALL_TRANSACTION + 10);

		static final int TRANSACTION_setGpsUsage = (Binder.FIRST_CALL_TRANSACTION + 11);

		static final int TRANSACTION_getGpsUsageFrequency = (Binder.FIRST_CALL_TRANSACTION + 12);

		static final int TRANSACTION_setGpsUsageFrequency = (Binder.FIRST_CALL_TRANSACTION + 13);

		static final int TRANSACTION_isSendingAppStatistics = (Binder.FIRST_CALL_TRANSACTION + 14);

		static final int TRANSACTION_setAppStatisticsSending = (Binder.FIRST_CALL_TRANSACTION + 15);
	}

	/**
	 * Registers cpId for packageName. The outcome is reported through the callback, not a
	 * return value.
	 */
	public void registerCpId(String cpId, String packageName,
			IRegisterCpIdListener callback) throws RemoteException;

	/**
	 * Sends the old and new cpId plus the package name, with the callback passed as a binder. As
	 * with registerCpId, nothing is returned directly.
	 */
	public void changeCpId(String oldCpId, String cpId,
			String packageName, IRegisterCpIdListener callback)
			throws RemoteException;

	/**
	 * Returns the string the implementation produced, carried back in the reply parcel.
	 */
	public String getUserKey(String cpId) throws RemoteException;

	/**
	 * Any outcome reaches the caller only through the listener; the call itself returns nothing.
	 */
	public void setUserKey(String cpId, String userKey,
			ISetUserKeyListener listener) throws RemoteException;

	public boolean isDeliveringNotifications(String cpId)
			throws RemoteException;

	public void setNotificationsDelivery(String cpId,
			boolean deliveryNotifications) throws RemoteException;

	public boolean isTrackingLocation(String cpId)
			throws RemoteException;

	/**
	 * Sets the flag and the frequency in one call. setLocationTrackingFrequency, by contrast,
	 * sends only the frequency and returns a boolean.
	 */
	public void setLocationTracking(String cpId,
			boolean trackingLocation, int locationTrackingFrequency)
			throws RemoteException;

	public int getLocationTrackingFrequency(String cpId)
			throws RemoteException;

	public boolean setLocationTrackingFrequency(String cpId,
			int locationTrackingFrequency) throws RemoteException;

	public boolean isUsingGps(String cpId) throws RemoteException;

	public void setGpsUsage(String cpId, boolean useGps)
			throws RemoteException;

	public int getGpsUsageFrequency(String cpId) throws RemoteException;

	/**
	 * Returns the implementation's boolean as received; the proxy sends the frequency without
	 * checking it.
	 */
	public boolean setGpsUsageFrequency(String cpId, int frequency)
			throws RemoteException;

	public boolean isSendingAppStatistics(String cpId)
			throws RemoteException;

	public void setAppStatisticsSending(String cpId,
			boolean sendAppStatistics) throws RemoteException;
}
