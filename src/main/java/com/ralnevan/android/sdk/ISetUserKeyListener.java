package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface. onUserKeySet uses transaction 1 and onUserKeyRegistered uses 2; stub and
 * proxy must keep this numbering and the field order in step.
 */
public interface ISetUserKeyListener extends IInterface {
    void onUserKeyRegistered(String userKey, boolean registered, String message) throws RemoteException;

    void onUserKeySet(String userKey) throws RemoteException;

    public static abstract class SetUserKeyListenerStub extends Binder implements ISetUserKeyListener {
        public SetUserKeyListenerStub() {
            attachInterface(this, "com.ralnevan.android.sdk.ISetUserKeyListener");
        }

        public static ISetUserKeyListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.ralnevan.android.sdk.ISetUserKeyListener");
            // Only a non-null local object of this type is used directly. Any other binder is
            // wrapped in a proxy.
            if (local == null || !(local instanceof ISetUserKeyListener)) {
                return new SetUserKeyListenerProxy(binder);
            }
            return (ISetUserKeyListener) local;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.ralnevan.android.sdk.ISetUserKeyListener");
                    onUserKeySet(data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.ralnevan.android.sdk.ISetUserKeyListener");
                    // Java evaluates arguments left to right, so the reads follow the write order:
                    // string, int, string. Any nonzero int is taken as true.
                    onUserKeyRegistered(data.readString(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.ralnevan.android.sdk.ISetUserKeyListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class SetUserKeyListenerProxy implements ISetUserKeyListener {
            private IBinder remote;

            SetUserKeyListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onUserKeyRegistered(String userKey, boolean registered, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.sdk.ISetUserKeyListener");
                    data.writeString(userKey);
                    // The boolean travels as an int: true is written as 1 and false as 0.
                    data.writeInt(registered ? 1 : 0);
                    data.writeString(message);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onUserKeySet(String userKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.sdk.ISetUserKeyListener");
                    data.writeString(userKey);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
