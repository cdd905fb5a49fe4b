package com.ralnevan.android.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface. The descriptor string must be identical in the stub, the proxy and
 * every peer, or enforceInterface rejects the call.
 */
public interface IRegisterCpIdListener extends IInterface {
    void onCpIdRegistered(String cpId) throws RemoteException;

    public static abstract class RegisterCpIdListenerStub extends Binder implements IRegisterCpIdListener {
        public RegisterCpIdListenerStub() {
            attachInterface(this, "com.ralnevan.android.sdk.IRegisterCpIdListener");
        }

        public static IRegisterCpIdListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.ralnevan.android.sdk.IRegisterCpIdListener");
            // A null local interface means the binder lives in another process, so calls are
            // marshalled through a proxy. A local object is returned as is and its calls skip
            // parceling.
            if (local == null || !(local instanceof IRegisterCpIdListener)) {
                return new RegisterCpIdListenerProxy(binder);
            }
            return (IRegisterCpIdListener) local;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Code 1 must match the code the proxy sends, and the string is read in the order
                // the proxy wrote it.
                case 1:
                    data.enforceInterface("com.ralnevan.android.sdk.IRegisterCpIdListener");
                    onCpIdRegistered(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.ralnevan.android.sdk.IRegisterCpIdListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class RegisterCpIdListenerProxy implements IRegisterCpIdListener {
            private IBinder remote;

            RegisterCpIdListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onCpIdRegistered(String cpId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ralnevan.android.sdk.IRegisterCpIdListener");
                    data.writeString(cpId);
                    // Flags 0 make this a two-way call that waits for the remote, so readException
                    // can rethrow a remote failure.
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
