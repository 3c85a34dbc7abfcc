/*
 * startSetup binds the licence service by explicit component. When the connection arrives, the
 * service is asked to check the licence for this app's version code and installer, and its answer
 * comes back through mHandler, which writes premium access to Prefs. dispose unbinds only when the
 * bind succeeded. The result is stored rather than returned, so callers read
 * Prefs.hasPremiumAccess afterwards.
 */
package com.lorvivio.android.everclippro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorvivio.android.everclip.Prefs;

/**
 * Binds the pro app's licence service and stores its answer as premium access. Without the pro app
 * the bind fails or gives no binder, and premium access stays as it was (off by default).
 */
public class LicenseHelper {

	static final String TAG = "LicenseHelper";

	// the licence service of the pro app
	public static final ComponentName LICENSE_SERVICE = new ComponentName("com.lorvivio.android.everclippro",
			"com.lorvivio.android.everclippro.LicenseService");

	/**
	 * Holds the application context, so the helper keeps no activity alive while it is bound.
	 */
	Context mContext;
	boolean mDebugLog = false;
	boolean mBound = false;

	/**
	 * These calls come from the remote service on a binder thread, and each one writes the
	 * preference with commit.
	 */
	final ILicenseHandler.Stub mHandler = new ILicenseHandler.Stub() {
		@Override
		public void allow(int reason) {
			logDebug("allow " + reason);
			Prefs.setPremiumAccess(mContext, true);
		}

		@Override
		public void dontAllow(int reason) {
			logDebug("dontAllow " + reason);
			Prefs.setPremiumAccess(mContext, false);
		}

		@Override
		public void applicationError(int errorCode) {
			// An application error leaves the stored premium access unchanged.
			logDebug("applicationError " + errorCode);
		}
	};

	final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ILicenseService service = ILicenseService.Stub.asInterface(binder);
			// asInterface returns null for a null binder, which ends setup without a check.
			if (service == null) {
				logDebug("no licence service");
				return;
			}
			try {
				service.checkLicense(getVersionCode(), getInstaller(), mHandler);
			} catch (RemoteException e) {
				logDebug("checkLicense failed: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public LicenseHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup() {
		try {
			// bindService returns false when the component can't be found, and a SecurityException
			// is treated the same way. mBound records whether dispose must unbind.
			mBound = mContext.bindService(new Intent().setComponent(LICENSE_SERVICE), mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mBound = false;
		}
		logDebug("bound " + mBound);
	}

	public void dispose() {
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
	}

	int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, version code 0 is sent.
			return 0;
		}
	}

	String getInstaller() {
		// May be null when the installer is unknown.
		return mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
