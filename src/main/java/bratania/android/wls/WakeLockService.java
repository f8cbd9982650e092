/*
 * Carries calls on this interface across processes over Android binder IPC. On the client side, a
 * Proxy writes the interface token and any argument into a Parcel and calls transact() with a
 * TRANSACTION_ code. On the service side, the Stub's onTransact() checks the token, reads the
 * argument and calls the service's own implementation of the method. The Stub then writes an
 * exception header followed by the result, and the Proxy reads them back in that order. The Proxy
 * and the Stub share DESCRIPTOR and the transaction codes, and both must write and read each value
 * in the same order.
 */
package bratania.android.wls;

/**
 * The interface that a client of a {@link WakeLockService2} talks to, through the binder which
 * the service returns from {@code onBind()}: it registers event listeners and reads the service's
 * status and options.
 */
public interface WakeLockService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class WakeLockServiceStub extends android.os.Binder implements bratania.android.wls.WakeLockService {


        /** Construct the stub and attach it to the interface. */
        public WakeLockServiceStub() {
            // Ties this binder to DESCRIPTOR, so that queryLocalInterface() on it returns this
            // object; asInterface() depends on that to skip the Proxy when it is called in the
            // service's own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an bratania.android.wls.WakeLockService interface,
         * generating a proxy if needed.
         */
        public static bratania.android.wls.WakeLockService asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface, so callers of asInterface() must check the
            // result before using it.
            if ((obj == null)) {
                return null;
            }
            // A binder of this process is the stub itself, so calls go straight to it; only a
            // remote binder gets wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also rejects a local object that is attached under the same
            // descriptor but does not implement this interface; such a binder falls through to a
            // Proxy.
            if (((iin != null) && (iin instanceof bratania.android.wls.WakeLockService))) {
                return ((bratania.android.wls.WakeLockService) iin);
            }
            // A new Proxy is built on each call for a remote binder, so two calls with the same
            // binder return distinct objects that share one asBinder().
            return new bratania.android.wls.WakeLockService.WakeLockServiceStub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the binder, so a local caller that gets the Stub from
            // asInterface() calls its methods directly, with no parceling.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case reads its arguments in the same order that the matching Proxy method wrote
            // them, after the interface token.
            switch (code) {
                // This is the framework's own query for the interface name; it carries no token,
                // so the case answers without enforceInterface().
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerEventListener: {
                    // Reads the token that the Proxy wrote with writeInterfaceToken(); a token
                    // other than DESCRIPTOR makes this throw a SecurityException before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    bratania.android.wls.IWakeLockServiceEventListener _arg0;
                    // A null strong binder becomes a null listener here, the same as the Proxy
                    // sends for a null listener.
                    _arg0 = bratania.android.wls.IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder());
                    this.registerEventListener(_arg0);
                    // The no-exception header has to come first: the Proxy's readException() reads
                    // it before it reads any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    bratania.android.wls.IWakeLockServiceEventListener _arg0;
                    _arg0 = bratania.android.wls.IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterEventListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // getStatus takes no key, so after the token the reply carries only the header
                    // and one int.
                    int _result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getBoolean: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getBoolean(data.readString());
                    reply.writeNoException();
                    // A boolean travels as an int; the Proxy treats any nonzero value as true, so
                    // 1 decodes to true and 0 to false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getInt: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getInt(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLong: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getLong(data.readString());
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getFloat: {
                    data.enforceInterface(DESCRIPTOR);
                    float _result = this.getFloat(data.readString());
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_getDouble: {
                    data.enforceInterface(DESCRIPTOR);
                    double _result = this.getDouble(data.readString());
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getCharSequence: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.CharSequence _result = this.getCharSequence(data.readString());
                    reply.writeNoException();
                    // The same presence flag as for the Bundle: 0 means null, 1 means a value
                    // follows.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // TextUtils writes the text in the form that
                        // TextUtils.CHAR_SEQUENCE_CREATOR reads back on the Proxy side.
                        android.text.TextUtils.writeToParcel(_result, reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getString: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getString(data.readString());
                    reply.writeNoException();
                    // No presence flag is needed here, because Parcel.writeString() encodes null
                    // itself and readString() returns it as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBundle: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle _result = this.getBundle(data.readString());
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // The Bundle writes its own contents after the flag; the Proxy reads them
                        // with Bundle.CREATOR only when the flag is nonzero.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not matched above go to Binder.onTransact(), which handles the framework's
            // standard codes and returns false for any other code.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side end for a binder in another process. Each method writes the token and any
         * key, sends the call synchronously and rethrows an exception that the Stub wrote. It then
         * reads the result in the order the Stub wrote it.
         */
        private static class Proxy implements bratania.android.wls.WakeLockService {
            /**
             * The remote binder; every method of the Proxy goes through it, and asBinder() hands
             * it out unchanged.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returning the remote binder, not this object, means that passing the Proxy on to
                // another call passes along the service's own binder.
                return mRemote;
            }

            @Override
            public void registerEventListener(bratania.android.wls.IWakeLockServiceEventListener listener) throws android.os.RemoteException {
                // Both parcels come from a pool, and the finally block returns them even when
                // transact() throws a RemoteException.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener travels as its binder; the service calls it back through it.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Flags 0 makes this a two-way call: the thread blocks until the service has
                    // run the method and filled _reply.
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_registerEventListener, _data, _reply, 0);
                    // Rethrows here, in the caller's thread, an exception that the service's
                    // method raised and the Stub wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterEventListener(bratania.android.wls.IWakeLockServiceEventListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener is encoded the same way as for registering, so the service gets
                    // the same binder that it received when the listener was registered.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_unregisterEventListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No key is written, matching the Stub's getStatus case, which reads nothing
                    // after the token.
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getBoolean(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The key follows the token, where the Stub's getBoolean case reads it with
                    // readString().
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getBoolean, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true; the Stub writes 1 or 0.
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getInt(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getInt, _data, _reply, 0);
                    _reply.readException();
                    // The result is the int that follows the header, as the Stub's getInt case
                    // wrote it.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getLong(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getLong, _data, _reply, 0);
                    _reply.readException();
                    // readLong() pairs with the Stub's writeLong(); a different read call would
                    // take the wrong number of bytes from the reply.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getFloat(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getFloat, _data, _reply, 0);
                    _reply.readException();
                    // readFloat() pairs with the Stub's writeFloat().
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public double getDouble(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getDouble, _data, _reply, 0);
                    _reply.readException();
                    // readDouble() pairs with the Stub's writeDouble().
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.CharSequence getCharSequence(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getCharSequence, _data, _reply, 0);
                    _reply.readException();
                    // Must stay in step with the presence flag the Stub writes before the text.
                    if ((0 != _reply.readInt())) {
                        // Rebuilds the text from what TextUtils.writeToParcel() put into the reply
                        // on the Stub side.
                        return android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(_reply);
                    }
                    // A zero flag means the service returned null, and no text follows in the
                    // reply.
                    return null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getString(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getString, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service's method returned null, since writeString()
                    // encoded it that way.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle getBundle(java.lang.String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(WakeLockServiceStub.TRANSACTION_getBundle, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        // Reads the Bundle that the Stub wrote after a flag of 1; a flag of 0
                        // means null was returned.
                        return android.os.Bundle.CREATOR.createFromParcel(_reply);
                    }
                    return null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes count up from FIRST_CALL_TRANSACTION by their index; the Proxy and the Stub
         * both use these constants. Inserting a method in the middle renumbers all the methods
         * after it, so a Proxy and a Stub built with different numberings would run the wrong
         * method.
         */
        static final int TRANSACTION_registerEventListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterEventListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getBoolean = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getInt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getLong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getFloat = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getDouble = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getCharSequence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getBundle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    }// WakeLockServiceStub

    /**
     * Registers a listener, which gets the service's status at once, then its status changes and
     * messages.
     *
     * @param listener the listener.
     * @throws android.os.RemoteException
     */
    public void registerEventListener(bratania.android.wls.IWakeLockServiceEventListener listener) throws android.os.RemoteException;

    /**
     * Unregisters a listener, which was registered by {@link #registerEventListener(IWakeLockServiceEventListener)}.
     *
     * @param listener the listener.
     * @throws android.os.RemoteException
     */
    public void unregisterEventListener(bratania.android.wls.IWakeLockServiceEventListener listener) throws android.os.RemoteException;

    /**
     * Gets the service's status: whether some task is running or pending, or none.
     *
     * @return the service's status.
     * @throws android.os.RemoteException
     */
    public int getStatus() throws android.os.RemoteException;

    /**
     * Reads a {@code boolean} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public boolean getBoolean(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads an {@code int} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public int getInt(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads a {@code long} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public long getLong(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads a {@code float} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public float getFloat(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads a {@code double} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public double getDouble(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads a {@link CharSequence} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public java.lang.CharSequence getCharSequence(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads a {@link String} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public java.lang.String getString(java.lang.String key) throws android.os.RemoteException;

    /**
     * Reads a {@link android.os.Bundle} option of the service.
     *
     * @param key the option's key.
     * @return the option's value.
     * @throws android.os.RemoteException
     */
    public android.os.Bundle getBundle(java.lang.String key) throws android.os.RemoteException;


    /**
     * Serves both as the token that writeInterfaceToken() and enforceInterface() compare and as
     * the key for attachInterface() and queryLocalInterface(), so the two sides must share it.
     */
    static final java.lang.String DESCRIPTOR = "bratania.android.wls.WakeLockService";


}
