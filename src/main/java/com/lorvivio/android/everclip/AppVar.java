package com.lorvivio.android.everclip;

import android.content.Context;

import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.util.ItemFilter;

/**
 * State shared across the app's screens and services.
 */
public class AppVar {

	// the filter DashboardFragment sets and the clip lists read
	public static ItemFilter itemFilter = new ItemFilter();

	// makes the clipboard monitor skip the next clipboard change
	public static volatile boolean pauseForTextExpander = false;

	// set while a snippet is being edited, so the text expander waits
	public static volatile boolean editing = false;

	private static Context sContext;
	private static DbManager sDbManager;

	public static synchronized DbManager getSharedDbManager(Context c) {
		Context app = c.getApplicationContext();
		if (sDbManager == null || sContext != app) {
			sContext = app;
			sDbManager = DbManager.newInstance(app);
		}
		return sDbManager;
	}
}
