/*
 * Defines a Binder interface for requesting a license check. checkLicense sends a version number,
 * an installer package name and an ILicenseHandler that receives the outcome. Stub receives and
 * dispatches the call, Proxy sends it one-way, and asInterface chooses between them by whether the
 * binder is local. The result therefore never returns through checkLicense itself, only through
 * later calls on the handler.
 */
package com.lorvivio.android.everclippro;

public interface ILicenseService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.lorvivio.android.everclippro.ILicenseService
    {
        private static final java.lang.String DESCRIPTOR = "com.lorvivio.android.everclippro.ILicenseService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.lorvivio.android.everclippro.ILicenseService interface,
         * generating a proxy if needed.
         */
        public static com.lorvivio.android.everclippro.ILicenseService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // Returns the local stub for a same-process binder; any other binder is wrapped in a
            // Proxy.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.lorvivio.android.everclippro.ILicenseService))) {
                return ((com.lorvivio.android.everclippro.ILicenseService)iin);
            }
            return new com.lorvivio.android.everclippro.ILicenseService.Stub.Proxy(obj);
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_checkLicense:
                {
                    // Reads in the order the Proxy writes: int, string, then binder. Changing the
                    // order on one side alone garbles the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    com.lorvivio.android.everclippro.ILicenseHandler _arg2;
                    // The handler arrives as a raw binder and is turned back into an
                    // ILicenseHandler, usually a Proxy, so the service's calls on it travel back
                    // to the caller; a null binder gives a null handler.
                    _arg2 = com.lorvivio.android.everclippro.ILicenseHandler.Stub.asInterface(data.readStrongBinder());
                    this.checkLicense(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.lorvivio.android.everclippro.ILicenseService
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
            @Override public void checkLicense(int version, java.lang.String installerPackageName, com.lorvivio.android.everclippro.ILicenseHandler handler) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeString(installerPackageName);
                    // A null handler is sent as a null binder rather than failing here.
                    _data.writeStrongBinder((((handler!=null))?(handler.asBinder()):(null)));
                    // One-way: this returns once the call is handed off, before the check has run.
                    mRemote.transact(Stub.TRANSACTION_checkLicense, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // Recycled in finally even if transact throws.
                    _data.recycle();
                }
            }
        }
        /**
         * Must match the code the Stub's switch expects; this interface has a single call.
         */
        static final int TRANSACTION_checkLicense = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    public void checkLicense(int version, java.lang.String installerPackageName, com.lorvivio.android.everclippro.ILicenseHandler handler) throws android.os.RemoteException;
}
