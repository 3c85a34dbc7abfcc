/*
 * Wraps the default shared preferences in typed getters and setters, so callers never handle key
 * strings or defaults. Every setter writes with commit, which saves synchronously before it
 * returns. Several values are app state rather than settings: the last clip uid, the stored
 * version code that isOnUpgrade compares, the next interstitial time, and the notebook and tag
 * caches that AppHelper parses.
 */
package com.lorvivio.android.everclip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Settings and small app state in the default shared preferences. The setting keys and defaults are
 * the ones SettingActivity writes.
 */
public class Prefs {

	static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	// premium access, as the last licence check stored it
	public static boolean hasPremiumAccess(Context c) {
		return prefs(c).getBoolean("premium_access", false);
	}

	public static void setPremiumAccess(Context c, boolean premium) {
		prefs(c).edit().putBoolean("premium_access", premium).commit();
	}

	public static int getItemLimit(Context c) {
		try {
			// The limit is stored as a string and parsed here. A non-numeric value such as "abc"
			// falls back to 100.
			return Integer.parseInt(prefs(c).getString("clipboard_item_limit", "100"));
		} catch (NumberFormatException e) {
			return 100;
		}
	}

	public static boolean isAutoPreview(Context c) {
		return prefs(c).getBoolean("auto_preview", true);
	}

	public static boolean isHelpMessages(Context c) {
		return prefs(c).getBoolean("help_messages", true);
	}

	public static boolean isMonitorClipboard(Context c) {
		return prefs(c).getBoolean("clipboard_monitor", true);
	}

	public static boolean isClipboardActions(Context c) {
		return prefs(c).getBoolean("clipboard_actions", true);
	}

	public static boolean isMonitorDownload(Context c) {
		return prefs(c).getBoolean("clipboard_monitor_download", false);
	}

	public static boolean isHideClipboardIcon(Context c) {
		return prefs(c).getBoolean("clipboard_hide_icon", false);
	}

	public static String getApplicationLanguage(Context c) {
		return prefs(c).getString("application_language", "");
	}

	public static String getLastClipUid(Context c) {
		return prefs(c).getString("last_clip_uid", null);
	}

	public static void setLastClipUid(Context c, String uid) {
		prefs(c).edit().putString("last_clip_uid", uid).commit();
	}

	/**
	 * True once when the installed version code differs from the stored one, which is then stored.
	 */
	public static boolean isOnUpgrade(Context c) {
		int version = 0;
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package's own info can't be found, no upgrade is reported and nothing is
			// stored.
			return false;
		}
		// A first install also counts as an upgrade, because the default 0 differs from any real
		// version code. For example, stored 0 and installed 12 returns true and stores 12, and the
		// next call returns false.
		if (prefs(c).getInt("version_code", 0) == version)
			return false;
		prefs(c).edit().putInt("version_code", version).commit();
		return true;
	}

	public static boolean showInterstitial(Context c) {
		// With no stored time, the default 0 is always in the past, so the first check returns
		// true. The stored value is an absolute time in milliseconds, compared with the current
		// clock.
		return System.currentTimeMillis() >= prefs(c).getLong("next_interstitial_time", 0);
	}

	public static void setNextInterstitialShowTime(Context c, long time) {
		prefs(c).edit().putLong("next_interstitial_time", time).commit();
	}

	// guid of the notebook the last note went to
	public static String getCurrentNotebooks(Context c) {
		return prefs(c).getString("evernote_current_notebook", null);
	}

	public static void setCurrentNotebook(Context c, String guid) {
		prefs(c).edit().putString("evernote_current_notebook", guid).commit();
	}

	// "guid,name,isDefault;..."
	public static String getEvernoteNotebooks(Context c) {
		return prefs(c).getString("evernote_notebooks", null);
	}

	/**
	 * Passing null removes the key, which is how AppHelper.logoutSession clears the cache; the
	 * getter then returns null.
	 */
	public static void setEvernoteNotebooks(Context c, String notebooks) {
		prefs(c).edit().putString("evernote_notebooks", notebooks).commit();
	}

	// "guid,name;..."
	public static String getEvernoteTags(Context c) {
		return prefs(c).getString("evernote_tags", null);
	}

	public static void setEvernoteTags(Context c, String tags) {
		prefs(c).edit().putString("evernote_tags", tags).commit();
	}

	public static String getLastSavedTags(Context c) {
		// Unlike the caches, this defaults to an empty string, so callers need no null check.
		return prefs(c).getString("evernote_last_tags", "");
	}

	public static void setLastSavedTags(Context c, String tags) {
		prefs(c).edit().putString("evernote_last_tags", tags).commit();
	}

	public static long getPremiumCheckTime(Context c) {
		// Returns 0 when no check time has been stored.
		return prefs(c).getLong("premium_check_time", 0);
	}

	public static void setPremiumCheckTime(Context c, long time) {
		prefs(c).edit().putLong("premium_check_time", time).commit();
	}
}
