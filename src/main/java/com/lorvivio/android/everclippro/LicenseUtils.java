/*
 * Runs a premium license check for an activity, limited by a stored timestamp. checkPremium starts
 * a LicenseHelper setup. destroy disposes the helper and clears the activity, after which
 * checkPremium cannot run because it needs the activity's context.
 */
package com.lorvivio.android.everclippro;

import android.app.Activity;
import android.content.Context;

import com.lorvivio.android.everclip.Prefs;

public class LicenseUtils extends Prefs {

	LicenseHelper mHelper;
	Activity mActivity;
	
	static final String TAG = "LicenseUtils";
	
	public LicenseUtils(Activity activity) {
		mActivity = activity;
	}
	
	public void checkPremium() {
		checkPremium(false);
	}
	
	public void checkPremium(boolean check) {
		Context c = mActivity.getApplicationContext();		
		
		long currTime = System.currentTimeMillis();
		// Passing true skips the three-day limit and checks at once.
		if (!check) {
			long lastTime = getPremiumCheckTime(c);
			// check at most every three days
			if (currTime - lastTime < 1000 * 60 * 60 * 24 * 3)
				return;
		}
		
		// Stored before setup starts, so a setup that fails still delays the next unforced check
		// by three days, 259,200,000 ms.
		setPremiumCheckTime(c, currTime);
	
		mHelper = new LicenseHelper(c);
		mHelper.enableDebugLogging(false);
		mHelper.startSetup();
	}
	
	public void destroy() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		mActivity = null;
	}

}
