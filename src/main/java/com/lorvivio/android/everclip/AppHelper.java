/*
 * Gathers static helpers the screens and services call: local broadcasts that tell open lists a
 * clip arrived or the UI should refresh, starting and stopping the clipboard monitor service,
 * applying the language setting to resources, the feedback actions, and reading the notebook and
 * tag lists cached in Prefs. The caches are stored as delimited strings and parsed into new lists
 * on every call. logoutSession clears those caches and touches no session object.
 */
package com.lorvivio.android.everclip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.Notebook;
import com.lorvivio.android.everclip.service.ClipboardMonitorV11;
import com.lorvivio.android.everclip.service.TextExpanderService;
import com.lorvivio.android.everclip.ui.SaveToEvernoteActivity;
import com.lorvivio.android.everclip.util.LocaleUtils;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App-wide actions: list refreshes, the clipboard monitor, language, feedback and the Evernote
 * session with its cached notebooks and tags.
 */
public class AppHelper {

	/**
	 * Both actions go through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String ACTION_NEW_CLIP = "com.lorvivio.android.everclip.action.NEW_CLIP";
	public static final String ACTION_REFRESH_UI = "com.lorvivio.android.everclip.action.ACTION_REFRESH_UI";

	// file endings the download watch keeps: images, PDF, Word and PowerPoint
	public static final String[] CLIPBOARD_IMAGE_SUFFIXS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".pdf", ".doc",
			".docx", ".ppt", ".pptx" };

	public static final String SUPPORT_MAIL = "support@app-maker.example";

	public static void notifyNewClip(Context c) {
		LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(ACTION_NEW_CLIP));
	}

	public static void refreshUI(Context c) {
		LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(ACTION_REFRESH_UI));
	}

	/**
	 * Starting a service that already runs only delivers another start command to it, and stopping
	 * goes by component, so no handle is kept here.
	 */
	public static void startClipboardMonitor(Context c) {
		c.startService(new Intent(c, ClipboardMonitorV11.class));
	}

	public static void stopClipboardMonitor(Context c) {
		c.stopService(new Intent(c, ClipboardMonitorV11.class));
	}

	/**
	 * Applies the "application_language" setting; an empty value is the system's language.
	 */
	public static void changeToLanguage(Activity a) {
		// An empty setting falls back to the system configuration's locale rather than the app's
		// current one, so a language applied earlier is undone.
		String lang = Prefs.getApplicationLanguage(a);
		Locale locale = TextUtils.isEmpty(lang) ? Resources.getSystem().getConfiguration().locale
				: LocaleUtils.getLocaleFromString(lang);
		// The application's and the activity's Resources are both updated, since the activity can
		// hold its own Resources object. Each gets a copy of its configuration with only the
		// locale changed.
		for (Resources res : new Resources[] { a.getApplicationContext().getResources(), a.getResources() }) {
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	// rows of feedback_labels: 0 mail, 1 rate
	public static void doFeedback(Activity a, int item) {
		// Any item other than 0 or 1 does nothing.
		switch (item) {
		case 0:
			// The third argument is the app name and the version name joined by a space.
			ActivityUtils.sendMail(a, SUPPORT_MAIL, a.getString(R.string.app_name) + " " + AndroidUtils.getVersionName(a), null);
			break;
		case 1:
			ActivityUtils.startMarketApp(a, a.getPackageName());
			break;
		}
	}

	public static EvernoteSession setupSession(Context c) {
		return EvernoteSession.getInstance(c);
	}

	/**
	 * After this, getNotebooks and getTags return null until the caches are written again.
	 */
	public static void logoutSession(Context c) {
		Prefs.setEvernoteNotebooks(c, null);
		Prefs.setEvernoteTags(c, null);
		Prefs.setCurrentNotebook(c, null);
	}

	/**
	 * The cached notebooks, "guid,name,isDefault" joined by ";", names URI-encoded. Null when there is no cache.
	 */
	public static List<Notebook> getNotebooks(Context c) {
		String cache = Prefs.getEvernoteNotebooks(c);
		if (TextUtils.isEmpty(cache))
			return null;
		List<Notebook> notebooks = new ArrayList<Notebook>();
		// For example, "g1,My%20Book,true;g2,Work,false" yields two notebooks, and the first is
		// named "My Book" and marked default. The name is the text between the first and the last
		// comma. An entry with one comma, such as "g3,Only", has first == last and is skipped.
		// Boolean.parseBoolean gives false for anything other than "true", ignoring case.
		for (String entry : cache.split(";")) {
			int first = entry.indexOf(',');
			int last = entry.lastIndexOf(',');
			if (first < 0 || last == first)
				continue;
			Notebook notebook = new Notebook();
			notebook.setGuid(entry.substring(0, first));
			notebook.setName(Uri.decode(entry.substring(first + 1, last)));
			notebook.setDefaultNotebook(Boolean.parseBoolean(entry.substring(last + 1)));
			notebooks.add(notebook);
		}
		return notebooks;
	}

	/**
	 * The names of the cached tags, "guid,name" joined by ";", names URI-encoded. Null when there is no cache.
	 */
	public static List<String> getTags(Context c) {
		String cache = Prefs.getEvernoteTags(c);
		if (TextUtils.isEmpty(cache))
			return null;
		List<String> tags = new ArrayList<String>();
		// Only the text after the first comma is kept, so "g1,a%2Cb" gives "a,b". An entry with no
		// comma is dropped. An empty cache string returns null, not an empty list.
		for (String entry : cache.split(";")) {
			int first = entry.indexOf(',');
			if (first >= 0)
				tags.add(Uri.decode(entry.substring(first + 1)));
		}
		return tags;
	}

	// ClipperActivity handles request code 2
	public static void saveNote(Activity a, String title, String content, String stream, String link, boolean isHtml) {
		Intent intent = new Intent(a, SaveToEvernoteActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("stream", stream);
		intent.putExtra("link", link);
		intent.putExtra("isHtml", isHtml);
		// Request code 2 lets the calling activity recognise this result in onActivityResult.
		a.startActivityForResult(intent, 2);
	}

	public static boolean isAccessibilitySettingsOn(Context c) {
		ContentResolver cr = c.getContentResolver();
		// The master accessibility switch must be on, with value 1, before the list of enabled
		// services is checked.
		if (Settings.Secure.getInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1)
			return false;
		String services = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (TextUtils.isEmpty(services))
			return false;
		ComponentName expander = new ComponentName(c, TextExpanderService.class);
		// The setting is a colon-separated list of flattened component names. unflattenFromString
		// turns each entry back into a ComponentName and gives null for a malformed entry, which
		// never equals the expander.
		for (String service : services.split(":")) {
			if (expander.equals(ComponentName.unflattenFromString(service)))
				return true;
		}
		return false;
	}
}
