package com.lorvivio.android.everclip;

import android.os.Environment;

/**
 * Folders the app reads and writes on external storage.
 */
public class AppAPI {

	// downloaded and shared files are kept here
	public static final String CACHE_PATH = Environment.getExternalStorageDirectory() + "/EverClip/.cache/";

	// the folder the download watch observes
	public static final String DOWNLOAD_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
}
