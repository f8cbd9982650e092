/*
 * Defines a one-way Binder callback through which a service reports an integer status and forwards
 * Message objects to listeners that may live in other processes. Stub.asInterface returns the
 * local object when the binder is in the same process, and otherwise wraps it in Proxy. Proxy
 * packs each call into a Parcel tagged with DESCRIPTOR, and Stub.onTransact reads that Parcel back
 * in the same order before calling the implementation. Both calls are sent with FLAG_ONEWAY, so
 * the caller never waits and no reply is written.
 */
package bratania.android.wls;

public interface IWakeLockServiceEventListener extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements bratania.android.wls.IWakeLockServiceEventListener {


        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it, so in-process callers skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an bratania.android.wls.IWakeLockServiceEventListener interface,
         * generating a proxy if needed.
         */
        public static bratania.android.wls.IWakeLockServiceEventListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means obj is a Stub in this process; for a remote binder the
            // lookup returns null and a Proxy is built instead.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof bratania.android.wls.IWakeLockServiceEventListener))) {
                return ((bratania.android.wls.IWakeLockServiceEventListener) iin);
            }
            return new bratania.android.wls.IWakeLockServiceEventListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query, so the other side can check which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    // Checks the token written by writeInterfaceToken; a parcel from a different
                    // interface fails here before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStatusChanged(_arg0);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Message _arg0;
                    // A leading int flags null: 0 means no Message follows, and any other value
                    // means one was written, matching Proxy.onMessage.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Message.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onMessage(_arg0);
                    return true;
                }
            }
            // Codes that are not recognised go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements bratania.android.wls.IWakeLockServiceEventListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onStatusChanged(int status) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    // With a null reply and FLAG_ONEWAY, the call returns without waiting for the
                    // listener. The finally block recycles the Parcel even if transact throws.
                    mRemote.transact(Stub.TRANSACTION_onStatusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(android.os.Message message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Both sides must derive the same codes. For example, onMessage is FIRST_CALL_TRANSACTION
         * + 1, and changing either offset on only one side would route calls to the wrong case.
         */
        static final int TRANSACTION_onStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Runs when the service changes its status.
     *
     * @param status the service's current status.
     * @throws android.os.RemoteException
     */
    public void onStatusChanged(int status) throws android.os.RemoteException;

    /**
     * Runs when the service sends a message to its listeners.
     *
     * @param message the message, which was sent from the service.
     * @throws android.os.RemoteException
     */
    public void onMessage(android.os.Message message) throws android.os.RemoteException;


    /**
     * Client and service must use this identical string, or enforceInterface rejects the call.
     */
    static final java.lang.String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceEventListener";


}
