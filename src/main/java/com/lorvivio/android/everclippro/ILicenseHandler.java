/*
 * Defines a Binder interface through which a license check reports its outcome: allow and
 * dontAllow each carry an int reason, applicationError an int error code. Stub is the receiving
 * side: a subclass implements the three methods, and onTransact unpacks each incoming call and
 * invokes them. Proxy is the sending side and packs the interface token and the int into a Parcel
 * sent one-way. asInterface chooses between them, so callers use the same interface whether the
 * object is in their process or another.
 */
package com.lorvivio.android.everclippro;

public interface ILicenseHandler extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.lorvivio.android.everclippro.ILicenseHandler
    {
        /**
         * Must be identical on both sides: it is written as the token of every call, checked
         * before dispatch, and used to find the local object in queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "com.lorvivio.android.everclippro.ILicenseHandler";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under the descriptor, which lets asInterface return it
            // directly instead of wrapping it in a Proxy when it is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.lorvivio.android.everclippro.ILicenseHandler interface,
         * generating a proxy if needed.
         */
        public static com.lorvivio.android.everclippro.ILicenseHandler asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A same-process binder yields the stub itself, so calls run directly without a
            // Parcel; otherwise a Proxy marshals each call.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.lorvivio.android.everclippro.ILicenseHandler))) {
                return ((com.lorvivio.android.everclippro.ILicenseHandler)iin);
            }
            return new com.lorvivio.android.everclippro.ILicenseHandler.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_allow:
                {
                    // enforceInterface throws SecurityException if the token differs from the
                    // descriptor, so a call meant for another interface never reaches allow.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    // No reply is written, matching the one-way sends.
                    this.allow(_arg0);
                    return true;
                }
                case TRANSACTION_dontAllow:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.dontAllow(_arg0);
                    return true;
                }
                case TRANSACTION_applicationError:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.applicationError(_arg0);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.lorvivio.android.everclippro.ILicenseHandler
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void allow(int reason) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reason);
                    // FLAG_ONEWAY with a null reply: transact returns without waiting for the
                    // receiver to run allow, and nothing the receiver's allow throws comes back
                    // here.
                    mRemote.transact(Stub.TRANSACTION_allow, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // Recycled in finally, so the Parcel goes back to the pool even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }
            @Override public void dontAllow(int reason) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reason);
                    mRemote.transact(Stub.TRANSACTION_dontAllow, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void applicationError(int errorCode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    mRemote.transact(Stub.TRANSACTION_applicationError, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Sender and receiver must use the same
         * numbering, so reordering these misroutes calls between sides that differ.
         */
        static final int TRANSACTION_allow = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_dontAllow = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_applicationError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }
    public void allow(int reason) throws android.os.RemoteException;
    public void dontAllow(int reason) throws android.os.RemoteException;
    public void applicationError(int errorCode) throws android.os.RemoteException;
}
