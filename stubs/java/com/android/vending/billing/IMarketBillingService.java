/*
 * Stand-in for the Android Market's billing interface (com.android.vending, in-app billing API
 * version 1), which can't be had here: the binder interface the market's billing service answers
 * on, in the form AIDL gives it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    public static abstract class Stub extends Binder implements IMarketBillingService {
        public Stub() {
            attachInterface(this, "com.android.vending.billing.IMarketBillingService");
        }

        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
            if (local == null || !(local instanceof IMarketBillingService)) {
                return new Proxy(binder);
            }
            return (IMarketBillingService) local;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.android.vending.billing.IMarketBillingService");
                    Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Bundle response = sendBillingRequest(request);
                    reply.writeNoException();
                    if (response != null) {
                        reply.writeInt(1);
                        response.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.android.vending.billing.IMarketBillingService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMarketBillingService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
