/*
 * Builds the settings activity and works its preferences by their displayed titles, the way a user
 * taps them. It then reads the results from default shared preferences, from the services and
 * activities started, and from the Prefs helpers. pref() and find() search the preference tree by
 * title, click() performs the tap, and change() does what a list dialog's choice does. Monitor
 * restarts show up as stop and start requests for the monitor service once the ones from start-up
 * are cleared. The account test seeds a local store, completes the OAuth round trip through
 * activity results, and checks the notebook and tag caches after login, after a manual update and
 * after logout.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.edam.type.Notebook;
import com.lorvivio.android.everclip.service.ClipboardMonitorV11;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.everclip.ui.SettingActivity;
import com.lorvivio.android.everclip.ui.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Settings: stored preferences, item limit, monitor restarts, language, premium, rate; Evernote account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void homeMenuOpensSettingsWhoseEntriesAreStored() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onOptionsItemSelected(Host.menuItem(R.id.menu_settings));
		// Settings is started for a result, with request code 3, so the home screen gets the
		// result when it comes back.
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
		// Clears services started during setup, so the stop and start pairs read below come only
		// from these toggles.
		shadowOf(app).clearStartedServices();
		// The first three entries start out on and the last two off, so one tap leaves them at the
		// values given.
		toggle(s, R.string.preference_auto_preview, "auto_preview", false);
		toggle(s, R.string.preference_help_messages, "help_messages", false);
		toggle(s, R.string.preference_clipboard_actions, "clipboard_actions", false);
		toggle(s, R.string.preference_clipboard_monitor_download, "clipboard_monitor_download", true);
		toggle(s, R.string.preference_clipboard_hide_icon, "clipboard_hide_icon", true);
		// Three of the five toggles each restart the monitor as a stop followed by a start, and
		// they are read in that order.
		for (int i = 0; i < 3; i++) {
			monitor(shadowOf(app).getNextStoppedService());
			monitor(shadowOf(app).getNextStartedService());
		}
		toggle(s, R.string.preference_clipboard_monitor, "clipboard_monitor", false);
		// Turning the monitor off stops it without a restart and disables the hide-icon entry,
		// which needs the running monitor.
		monitor(shadowOf(app).getNextStoppedService());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(pref(s, R.string.preference_clipboard_hide_icon).isEnabled());
		toggle(s, R.string.preference_clipboard_monitor, "clipboard_monitor", true);
		monitor(shadowOf(app).getNextStartedService());
		// The language entry is a list, so its choice is made through change().
		assertTrue(change(pref(s, R.string.preference_application_language_title), "en"));
		assertEquals("en", prefs.getString("application_language", null));
	}

	@Test
	public void itemLimitNeedsPremium() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference limit = pref(s, R.string.preference_item_limit);
		// Without premium the listener refuses 500, shows a toast, and leaves both the entry and
		// the stored limit at 100.
		assertFalse(change(limit, "500"));
		Host.idle();
		assertEquals(app.getString(R.string.limit_item_limit), ShadowToast.getTextOfLatestToast());
		assertEquals("100", ((ListPreference) limit).getValue());
		assertEquals(100, Prefs.getItemLimit(app));
		Prefs.setPremiumAccess(app, true);
		// With premium access the same choice is accepted and read back as the item limit.
		assertTrue(change(limit, "500"));
		assertEquals(500, Prefs.getItemLimit(app));
	}

	@Test
	@Config(qualifiers = "fr")
	public void languageIsAppliedOnReturnFromSettings() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("fr", home.getResources().getConfiguration().locale.getLanguage());
		prefs.edit().putString("application_language", "en").commit();
		home.onOptionsItemSelected(Host.menuItem(R.id.menu_settings));
		// Sends RESULT_OK back to the home screen as if settings had closed. The stored "en" is
		// applied there, both to the activity and to the application's resources.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("en", home.getResources().getConfiguration().locale.getLanguage());
		assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void premiumAndRateEntriesOpenTheirScreens() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Without premium the entry opens the upgrade screen, and with it the entry opens the pro
		// package's settings activity.
		click(s, R.string.preference_premium);
		assertEquals(UpgradeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		Prefs.setPremiumAccess(app, true);
		click(s, R.string.preference_premium);
		assertEquals("com.lorvivio.android.everclippro.SettingsActivity",
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(s, R.string.preference_say_thank);
		Intent rate = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.lorvivio.android.everclip", rate.getDataString());
	}

	@Test
	public void evernoteLoginUpdatesCachesAndLogoutClearsThem() throws Exception {
		File store = new File(app.getFilesDir(), "evernote");
		store.mkdirs();
		// The names hold ";" and ",", so the caches must keep each name whole when stored and read
		// back.
		Files.write(new File(store, "tags.json").toPath(),
				"[{\"guid\":\"t1\",\"name\":\"work;late\"},{\"guid\":\"t2\",\"name\":\"home\"}]".getBytes("UTF-8"));
		Files.write(new File(store, "notebooks.json").toPath(),
				"[{\"guid\":\"n1\",\"name\":\"Bills; 2027, paid\",\"defaultNotebook\":true}]".getBytes("UTF-8"));
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference update = pref(s, R.string.preference_evernote_update_notebooks_and_tags);
		// The update entry stays disabled until an account is logged in.
		assertFalse(update.isEnabled());
		click(s, R.string.preference_evernote_login);
		IntentForResult auth = shadowOf(s).getNextStartedActivityForResult();
		// The login is started for a result, and the result is passed back below with the same
		// intent.
		assertEquals(14390, auth.requestCode);
		assertEquals(EvernoteOAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		// Builds the OAuth activity from the login intent before the result is sent back to
		// settings.
		Robolectric.buildActivity(EvernoteOAuthActivity.class, auth.intent).setup();
		shadowOf(s).receiveResult(auth.intent, Activity.RESULT_OK, null);
		assertTrue(update.isEnabled());
		caches();
		// Clears both caches so the check after the update shows that the update entry alone
		// refills them.
		Prefs.setEvernoteNotebooks(app, null);
		Prefs.setEvernoteTags(app, null);
		update.performClick(s.getPreferenceScreen());
		caches();
		// Logout clears both caches, disables the update entry and leaves the login entry in
		// place.
		click(s, R.string.preference_evernote_logout);
		assertNull(Prefs.getEvernoteNotebooks(app));
		assertNull(Prefs.getEvernoteTags(app));
		assertFalse(update.isEnabled());
		assertNotNull(pref(s, R.string.preference_evernote_login));
	}

	/** The store's one default notebook and two tags, read back whole from their caches, though the names hold "," and ";". */
	void caches() throws InterruptedException {
		// The caches fill in the background, so both are waited for before they are read.
		Host.until(() -> Prefs.getEvernoteNotebooks(app) != null && Prefs.getEvernoteTags(app) != null);
		List<Notebook> notebooks = AppHelper.getNotebooks(app);
		assertEquals(1, notebooks.size());
		assertEquals("n1 Bills; 2027, paid true", notebooks.get(0).getGuid() + " " + notebooks.get(0).getName() + " " + notebooks.get(0).isDefaultNotebook());
		assertEquals(Arrays.asList("work;late", "home"), AppHelper.getTags(app));
	}

	void toggle(PreferenceActivity a, int title, String key, boolean expected) {
		click(a, title);
		// Reading with the opposite value as default means a key that was never written fails the
		// check; the key is also the failure message.
		assertEquals(key, expected, prefs.getBoolean(key, !expected));
	}

	static void monitor(Intent service) {
		assertEquals(ClipboardMonitorV11.class.getName(), service.getComponent().getClassName());
	}

	/** The list preference's dialog path: the listener decides, then the value is set. */
	static boolean change(Preference p, String value) {
		// If the listener refuses, the value is not set, as when a list dialog's choice is
		// rejected.
		boolean ok = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		if (ok)
			((ListPreference) p).setValue(value);
		return ok;
	}

	static void click(PreferenceActivity a, int title) {
		pref(a, title).performClick(a.getPreferenceScreen());
	}

	static Preference pref(PreferenceActivity a, int title) {
		return find(a.getPreferenceScreen(), a.getString(title));
	}

	/**
	 * Searches depth-first into nested groups. String.valueOf turns a null title into "null" so
	 * the compare never throws. Returns null when no entry has the title.
	 */
	static Preference find(PreferenceGroup g, String title) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (title.equals(String.valueOf(p.getTitle())))
				return p;
			// p is reassigned to the nested result, so the group itself is returned only when it
			// carries the title.
			if (p instanceof PreferenceGroup && (p = find((PreferenceGroup) p, title)) != null)
				return p;
		}
		return null;
	}
}
