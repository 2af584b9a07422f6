/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: IInAppBillingService.aidl (only the calls this app makes)
 */
package com.android.vending.billing;

/**
 * Binder interface with two calls. Each call takes an API version plus strings and returns a
 * Bundle. Callers get an implementation through Stub.asInterface.
 */
public interface IInAppBillingService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IInAppBillingService {
        /**
         * The proxy writes this descriptor as the interface token before every call, and
         * enforceInterface checks it on the receiving side, so both ends must use the same string.
         * It is also the key that queryLocalInterface looks up.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // attachInterface registers this object under DESCRIPTOR. That lets asInterface,
            // running in the same process, return this object directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.vending.billing.IInAppBillingService interface,
         * generating a proxy if needed.
         */
        public static com.android.vending.billing.IInAppBillingService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the registered
            // implementation and calls skip parceling. Otherwise it returns null, and a Proxy
            // wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.android.vending.billing.IInAppBillingService))) {
                return ((com.android.vending.billing.IInAppBillingService) iin);
            }
            return new com.android.vending.billing.IInAppBillingService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Each case reads its arguments in exactly the order the Proxy wrote them: the int
            // first, then the strings. Reading them in a different order would shift every value
            // into the wrong parameter.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // INTERFACE_TRANSACTION answers a descriptor query so a caller can check which
                    // interface this binder implements.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    // enforceInterface compares the token from writeInterfaceToken with the
                    // descriptor and throws SecurityException if they differ.
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    android.os.Bundle _result = this.getBuyIntent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    // writeNoException goes first so the proxy's readException finds the status
                    // marker before it reads the bundle.
                    reply.writeNoException();
                    writeBundle(reply, _result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    android.os.Bundle _result = this.getPurchases(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    writeBundle(reply, _result);
                    return true;
                }
                default: {
                    // Codes other than the two calls go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * A leading int marks whether a bundle follows: 1 followed by the bundle's contents, or 0
         * alone for null. readBundle in Proxy reads the same layout.
         */
        private static void writeBundle(android.os.Parcel reply, android.os.Bundle _result) {
            if ((_result != null)) {
                reply.writeInt(1);
                _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        /**
         * Client side for a binder in another process. Each method packs its arguments into pooled
         * Parcels, makes a blocking transact call and unpacks the reply.
         */
        private static class Proxy implements com.android.vending.billing.IInAppBillingService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException {
                // Parcels come from a pool through obtain and go back through recycle in the
                // finally block, so they are returned even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(sku);
                    _data.writeString(type);
                    _data.writeString(developerPayload);
                    // Flag 0 makes this a blocking call that waits for the reply. If the remote
                    // process fails, the call throws RemoteException.
                    mRemote.transact(Stub.TRANSACTION_getBuyIntent, _data, _reply, 0);
                    // readException rethrows any exception the remote side wrote in place of
                    // writeNoException, before the bundle is read.
                    _reply.readException();
                    _result = readBundle(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    _data.writeString(continuationToken);
                    mRemote.transact(Stub.TRANSACTION_getPurchases, _data, _reply, 0);
                    _reply.readException();
                    _result = readBundle(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            private static android.os.Bundle readBundle(android.os.Parcel _reply) {
                // A flag of 1 means a bundle follows and is read; a flag of 0 yields null.
                if ((0 != _reply.readInt())) {
                    return android.os.Bundle.CREATOR.createFromParcel(_reply);
                }
                return null;
            }
        }

        /**
         * Both sides must agree on these offsets from FIRST_CALL_TRANSACTION. Offset 2 makes
         * getBuyIntent the third call code and offset 3 makes getPurchases the fourth.
         */
        static final int TRANSACTION_getBuyIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPurchases = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException;

    public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException;
}
