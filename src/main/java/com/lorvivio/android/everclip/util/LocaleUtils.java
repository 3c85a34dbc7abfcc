/*
 * Converts a Locale to a dash-joined string of three-letter language and country codes plus
 * variant and back, and wraps a Locale so it shows by its display name.
 */
package com.lorvivio.android.everclip.util;

import java.util.Locale;

public class LocaleUtils {
	
	public static final String LOCALE_DELIMITER = "-";
	
	public static String getLocaleString(Locale loc) {
		return loc == null ? null : loc.getISO3Language() + LOCALE_DELIMITER + loc.getISO3Country() + LOCALE_DELIMITER + loc.getVariant();
	}
	
	public static Locale getLocaleFromString(String str) {
		if (str == null)
			return null;
		// split drops trailing empty parts. English United States gives "eng-USA-", which splits
		// into two parts and becomes Locale("eng","USA"). More than three parts yields null.
		String[] arr = str.split(LOCALE_DELIMITER);
		Locale loc = null;
		if (arr.length == 1)
			loc = new Locale(arr[0]);
		else if (arr.length == 2)
			loc = new Locale(arr[0], arr[1]);
		else if (arr.length == 3)
			loc = new Locale(arr[0], arr[1], arr[2]);
		
		return loc;
	}

	
	public static class TTSLocale {
		public Locale mLocale;
		
		public TTSLocale(Locale locale) {
	        mLocale = locale;
		}
		
		@Override
		public String toString() {
			return mLocale.getDisplayName();
		}
	}
	
}
