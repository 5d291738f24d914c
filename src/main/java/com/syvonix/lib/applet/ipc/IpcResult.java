package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The answer of a call across the host app's and the applet's processes. Written as aidl makes it from IpcResult.aidl
 * (which the other .aidl files import), with the nested IpcCallback that AIDL can't declare.
 */
public interface IpcResult extends IInterface {

    void onSuccess(String result) throws RemoteException;

    void onFailure(int code, String message) throws RemoteException;

    /** An answer that can also be cancelled. */
    abstract class IpcCallback extends Stub {
        public abstract void onCancel();
    }

    /** The answering side: calls from the other process come in through [onTransact]. */
    abstract class Stub extends Binder implements IpcResult {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IpcResult";
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** [obj] itself when it is in this process, else a proxy that calls it across. */
        public static IpcResult asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IpcResult ? (IpcResult) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_onSuccess && code != TRANSACTION_onFailure) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_onSuccess) onSuccess(data.readString());
            else onFailure(data.readInt(), data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IpcResult {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(result);
                call(TRANSACTION_onSuccess, data);
            }

            @Override
            public void onFailure(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(code);
                data.writeString(message);
                call(TRANSACTION_onFailure, data);
            }

            private void call(int transaction, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(transaction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
