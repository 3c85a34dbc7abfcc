// Stand-in for the pro app's licence service (ILicenseService), which is another program: this one
// always refuses. Every checkLicense answers dontAllow; no key, setting or date changes that.
package com.lorvivio.android.everclippro;

import android.os.RemoteException;

public class LicenseServiceStandIn extends ILicenseService.Stub {

    @Override
    public void checkLicense(int version, String installerPackageName, ILicenseHandler handler)
            throws RemoteException {
        if (handler != null) {
            handler.dontAllow(0);
        }
    }
}
