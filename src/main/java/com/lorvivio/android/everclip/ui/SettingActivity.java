/*
 * Builds the settings screen in code as one PreferenceScreen of categories whose items store
 * values under fixed keys and react to changes. The clipboard items start, stop or restart the
 * clipboard monitor through AppHelper, the text expander item sends the user to the system
 * accessibility settings, and the Evernote items log in or out and refresh a cached copy of
 * notebooks and tags. The login label and the refresh item's enabled state follow the session
 * through updateLogin, which runs at build time, after each login click and when the OAuth
 * activity returns. A refresh fires two async calls whose callbacks share two flags and one
 * progress dialog, which closes only once both calls have reported.
 */
package com.lorvivio.android.everclip.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.actionbarsherlock.view.MenuItem;
import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.transport.TTransportException;
import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.util.AndroidUtils;

import java.util.List;

public class SettingActivity extends AbstractPreferenceActivity {

	/**
	 * Built once in onCreate from the application context; every login check in this class reads
	 * it.
	 */
	private EvernoteSession											mEvernoteSession;
	/**
	 * Login/logout item; updateLogin swaps its title and summary to match the session.
	 */
	private PreferenceScreen										mPrefLogin;
	/**
	 * Refresh item for notebooks and tags, enabled by updateLogin only while the session is logged
	 * in.
	 */
	private PreferenceScreen										mUpdateDataScreen;

	/**
	 * Created only on Jelly Bean or later, so it stays null below that; initAccessibilitySetting
	 * checks for this.
	 */
	private CheckBoxPreference										mTextExpander;

	/**
	 * Progress dialog of the current refresh; the refresh callbacks dismiss it and onDestroy
	 * clears it.
	 */
	protected ProgressDialog										mBusy;

	/**
	 * Set by the notebook and tag callbacks of updateEvernoteData and reset to false at the start
	 * of each refresh; the dialog closes only when both are true. For example, if tags answer
	 * first, dismissTag becomes true but dismissNotebook is still false, so the dialog stays until
	 * the notebook callback sets its flag.
	 */
	boolean															dismissNotebook	= false;
	boolean															dismissTag		= false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context c = getApplicationContext();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mEvernoteSession = AppHelper.setupSession(c);

		PreferenceManager prefManager = getPreferenceManager();
		// The root screen is filled in full before setPreferenceScreen, which has to come before
		// the setDependency calls at the end.
		PreferenceScreen root = prefManager.createPreferenceScreen(this);

		PreferenceCategory prefCategory = new PreferenceCategory(this);
		prefCategory.setTitle(R.string.preference_settings);
		root.addPreference(prefCategory);

		// item limit
		ListPreference itemLimitPref = new ListPreference(this);
		itemLimitPref.setKey("clipboard_item_limit");
		// Entries and values come from the same array, so the label shown is exactly the string
		// stored under clipboard_item_limit.
		itemLimitPref.setEntries(R.array.clipboard_item_limit_values);
		itemLimitPref.setEntryValues(R.array.clipboard_item_limit_values);
		itemLimitPref.setDialogTitle(R.string.preference_item_limit);
		itemLimitPref.setTitle(R.string.preference_item_limit);
		itemLimitPref.setSummary(R.string.preference_item_limit_summary);
		// Stored as a string, since ListPreference saves its entry values as strings.
		itemLimitPref.setDefaultValue("100");
		prefCategory.addPreference(itemLimitPref);
		// Returning false rejects the change, so for users without premium access the stored limit
		// stays as it was and only a toast is shown.
		itemLimitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// premium users only
				boolean canProceed = true;
				if (!Prefs.hasPremiumAccess(c)) {
					AndroidUtils.showToast(c, R.string.limit_item_limit);
					canProceed = false;
				}
				return canProceed;
			}
		});

		prefCategory = new PreferenceCategory(this);
		prefCategory.setTitle(R.string.preference_web_clipper);
		root.addPreference(prefCategory);

		if (true) {
			CheckBoxPreference pref = new CheckBoxPreference(this);
			pref.setKey("auto_preview");
			pref.setTitle(R.string.preference_auto_preview);
			pref.setSummary(R.string.preference_auto_preview_summary);
			pref.setDefaultValue(true);
			prefCategory.addPreference(pref);
		}

		if (true) {
			CheckBoxPreference pref = new CheckBoxPreference(this);
			pref.setKey("help_messages");
			pref.setTitle(R.string.preference_help_messages);
			pref.setSummary(R.string.preference_help_messages_summary);
			pref.setDefaultValue(true);
			prefCategory.addPreference(pref);
		}

		// The text expander section exists only on Jelly Bean or later; below that mTextExpander
		// stays null.
		if (AndroidUtils.isJellyBean()) {

			prefCategory = new PreferenceCategory(this);
			prefCategory.setTitle(R.string.preference_snippet);
			root.addPreference(prefCategory);

			mTextExpander = new CheckBoxPreference(this);
			mTextExpander.setKey("text_expander");
			mTextExpander.setTitle(R.string.preference_text_expander);
			mTextExpander.setSummary(R.string.preference_text_expander_summary);
			mTextExpander.setDefaultValue(false);
			// The listener never stores the real state itself: returning true lets the box flip at
			// once, and the actual state is read back through initAccessibilitySetting on cancel
			// and in onResume after the user returns from the accessibility settings.
			mTextExpander.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean on = (Boolean) newValue;
					// Turning on first shows an explanation dialog; turning off goes straight to
					// the system accessibility settings.
					if (on) {
						new AlertDialog.Builder(SettingActivity.this)
								.setMessage(R.string.preference_text_expander_dialog_message)
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel resets the box to the actual accessibility state,
										// undoing the check the listener already accepted.
										initAccessibilitySetting();
										dialog.dismiss();
									}

								})
								.setPositiveButton(R.string.preference_text_expander_dialog_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
									}
								})
								.create().show();
					} else {
						startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
					}
					return true;
				}
			});
			prefCategory.addPreference(mTextExpander);

		}

		prefCategory = new PreferenceCategory(this);
		prefCategory.setTitle(R.string.preference_clipboard);
		root.addPreference(prefCategory);

		// clipboard monitor
		if (true) {
			CheckBoxPreference pref = new CheckBoxPreference(this);
			pref.setKey("clipboard_monitor");
			pref.setTitle(R.string.preference_clipboard_monitor);
			pref.setSummary(R.string.preference_clipboard_monitor_summary);
			pref.setDefaultValue(true);
			// Starts or stops the clipboard monitor to match the new box state; the quick action,
			// download and hide-icon boxes depend on this key.
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean value = (Boolean) newValue;
					if (value) {
						AppHelper.startClipboardMonitor(SettingActivity.this);
					} else {
						AppHelper.stopClipboardMonitor(SettingActivity.this);
					}
					return true;
				}
			});
			prefCategory.addPreference(pref);
		}

		// clipboard quick action
		CheckBoxPreference clipboardActionsPref = null;
		// Quick actions are offered only on Honeycomb or later, so this stays null otherwise and
		// its dependency is skipped at the end.
		if (AndroidUtils.isHoneycomb()) {
			clipboardActionsPref = new CheckBoxPreference(this);
			clipboardActionsPref.setKey("clipboard_actions");
			clipboardActionsPref.setTitle(R.string.preference_clipboard_actions);
			clipboardActionsPref.setSummary(R.string.preference_clipboard_actions_summary);
			clipboardActionsPref.setDefaultValue(true);
			// Any change of this box restarts the monitor by a stop followed by a start; the
			// download and hide-icon boxes below use the same pattern.
			clipboardActionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					AppHelper.stopClipboardMonitor(SettingActivity.this);
					AppHelper.startClipboardMonitor(SettingActivity.this);
					return true;
				}
			});
			prefCategory.addPreference(clipboardActionsPref);
		}

		// clipboard download monitor
		CheckBoxPreference monitorDownloadPref = new CheckBoxPreference(this);
		monitorDownloadPref.setKey("clipboard_monitor_download");
		monitorDownloadPref.setTitle(R.string.preference_clipboard_monitor_download);
		monitorDownloadPref.setSummary(R.string.preference_clipboard_monitor_download_summary);
		monitorDownloadPref.setDefaultValue(false);
		monitorDownloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppHelper.stopClipboardMonitor(SettingActivity.this);
				AppHelper.startClipboardMonitor(SettingActivity.this);
				return true;
			}
		});
		prefCategory.addPreference(monitorDownloadPref);

		// hide icon
		CheckBoxPreference hideIconPref = new CheckBoxPreference(this);
		hideIconPref.setKey("clipboard_hide_icon");
		hideIconPref.setTitle(R.string.preference_clipboard_hide_icon);
		hideIconPref.setSummary(R.string.preference_clipboard_hide_icon_summary);
		hideIconPref.setDefaultValue(false);
		hideIconPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppHelper.stopClipboardMonitor(SettingActivity.this);
				AppHelper.startClipboardMonitor(SettingActivity.this);
				return true;
			}
		});
		prefCategory.addPreference(hideIconPref);

		prefCategory = new PreferenceCategory(this);
		prefCategory.setTitle(R.string.preference_evernote);
		root.addPreference(prefCategory);

		// Title and summary are left unset here; the updateLogin call after this section fills
		// them in.
		mPrefLogin = prefManager.createPreferenceScreen(this);
		mPrefLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				final Context c = getApplicationContext();
				// Logged in: log out, clear the app-side session data and relabel at once. A
				// failed logout only prints the trace and leaves the labels unchanged.
				if (mEvernoteSession.isLoggedIn()) {
					try {
						mEvernoteSession.logOut(c);
						AppHelper.logoutSession(c);
						updateLogin();
					} catch (InvalidAuthenticationException e) {
						e.printStackTrace();
					}
				} else {
					// authenticate starts the OAuth activity, so updateLogin here still sees the
					// old state; the labels change when onActivityResult handles
					// REQUEST_CODE_OAUTH.
					mEvernoteSession.authenticate(SettingActivity.this);
					updateLogin();
				}
				return false;
			}
		});
		prefCategory.addPreference(mPrefLogin);
		mUpdateDataScreen = prefManager.createPreferenceScreen(this);
		mUpdateDataScreen.setTitle(R.string.preference_evernote_update_notebooks_and_tags);
		mUpdateDataScreen.setSummary(R.string.preference_evernote_update_notebooks_and_tags_summary);
		mUpdateDataScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// The item is disabled while logged out, so the authenticate branch runs only if
				// the session reports logged out while the item is still enabled.
				if (mEvernoteSession.isLoggedIn()) {
					updateEvernoteData();
				} else {
					mEvernoteSession.authenticate(SettingActivity.this);
				}
				return false;
			}
		});
		prefCategory.addPreference(mUpdateDataScreen);

		updateLogin();

		String version = AndroidUtils.getVersionName(c);
		prefCategory = new PreferenceCategory(this);
		// Falls back to "?" when the version name cannot be read.
		prefCategory.setTitle("EverClip " + (version == null ? "?" : version));
		root.addPreference(prefCategory);

		// language
		ListPreference listPref = new ListPreference(this);
		listPref.setKey("application_language");
		listPref.setEntries(R.array.application_language_labels);
		listPref.setEntryValues(R.array.application_language_values);
		listPref.setDialogTitle(R.string.preference_application_language_title);
		listPref.setTitle(R.string.preference_application_language_title);
		// Empty default; the listener accepts every choice, so any selected entry is stored.
		listPref.setDefaultValue("");
		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				return true;
			}
		});
		prefCategory.addPreference(listPref);

		// import export
		PreferenceScreen prefScr = prefManager.createPreferenceScreen(this);
		prefScr.setTitle(R.string.preference_import_export);

		PreferenceScreen importPrefScr = prefManager.createPreferenceScreen(this);
		importPrefScr.setTitle(R.string.txt_import);
		importPrefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference pref) {
				startActivity(new Intent(SettingActivity.this, ImportActivity.class));
				return false;
			}
		});
		prefScr.addPreference(importPrefScr);

		PreferenceScreen exportPrefScr = prefManager.createPreferenceScreen(this);
		exportPrefScr.setTitle(R.string.txt_export);
		exportPrefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference pref) {
				startActivity(new Intent(SettingActivity.this, ExportActivity.class));
				return false;
			}
		});
		prefScr.addPreference(exportPrefScr);
		prefCategory.addPreference(prefScr);

		// premium
		prefScr = prefManager.createPreferenceScreen(this);
		prefScr.setTitle(R.string.preference_premium);
		// With premium access, opens the settings activity of the pro package by its component
		// name, and any failure to start it, such as that package being absent, is swallowed
		// silently; without premium access, opens UpgradeActivity.
		prefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (Prefs.hasPremiumAccess(c)) {
					try {
						startActivity(new Intent().setComponent(ComponentName.unflattenFromString("com.lorvivio.android.everclippro/.SettingsActivity")));
					} catch (Exception ignored) {

					}
				} else {
					startActivity(new Intent(SettingActivity.this, UpgradeActivity.class));
				}
				return false;
			}
		});
		prefCategory.addPreference(prefScr);

		prefScr = prefManager.createPreferenceScreen(this);
		prefScr.setTitle(R.string.preference_say_thank);
		prefScr.setSummary(R.string.preference_say_thank_summary);
		if (AndroidUtils.isHoneycomb()) {
			prefScr.setIcon(R.drawable.ic_pref_store);
		}
		prefScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				try {
					// Opens the store page through the market scheme; if no app handles it, the
					// ActivityNotFoundException message is shown as a toast.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorvivio.android.everclip")));
				} catch (ActivityNotFoundException e) {
					AndroidUtils.showToast(SettingActivity.this, e.getLocalizedMessage());
				}
				return false;
			}
		});
		prefCategory.addPreference(prefScr);

		// setup root preference screen
		setPreferenceScreen(root);

		// Dependencies are set only after setPreferenceScreen, because setDependency looks the key
		// up in the attached hierarchy and throws if it is not found; each of these boxes is then
		// disabled while clipboard_monitor is off.
		if (clipboardActionsPref != null) {
			clipboardActionsPref.setDependency("clipboard_monitor");
		}

		monitorDownloadPref.setDependency("clipboard_monitor");
		hideIconPref.setDependency("clipboard_monitor");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the OAuth request is handled here; any other code gets only the superclass
		// handling.
		switch (requestCode) {
		// Evernote OAuth login
		case EvernoteSession.REQUEST_CODE_OAUTH:
			updateLogin();
			// Runs whether or not login succeeded; updateEvernoteData clears both caches when the
			// session is still logged out.
			updateEvernoteData();
			break;
		}
	}

	/**
	 * Syncs the login item and the refresh item with the session; call it after any change to the
	 * login state.
	 */
	private void updateLogin() {
		if (mEvernoteSession.isLoggedIn()) {
			mPrefLogin.setTitle(R.string.preference_evernote_logout);
			mPrefLogin.setSummary(R.string.preference_evernote_logout_summary);
			mUpdateDataScreen.setEnabled(true);
		} else {
			mPrefLogin.setTitle(R.string.preference_evernote_login);
			mPrefLogin.setSummary(R.string.preference_evernote_login_summary);
			mUpdateDataScreen.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The up button closes the screen; every other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Caches notebooks and tags as strings. Entries are joined by ";" and fields by ",". Notebooks
	 * are stored as "guid,name,isDefault" and tags as "guid,name", e.g. two notebooks give
	 * "g1,Work,true;g2,Home,false". An empty list stores an empty string. When logged out, both
	 * caches are set to null. Names are URI-encoded, so a "," or ";" in one stays in its field.
	 */
	private void updateEvernoteData() {
		final Context c = getApplicationContext();
		if (!mEvernoteSession.isLoggedIn()) {
			Prefs.setEvernoteTags(c, null);
			Prefs.setEvernoteNotebooks(c, null);
		} else {

			// Both flags start false for each refresh, so the dialog again waits for both replies.
			dismissNotebook = false;
			dismissTag = false;
			// Indeterminate and cancelable, so the user can close it while the calls continue; the
			// callbacks then find it not showing and skip dismissing.
			mBusy = ProgressDialog.show(SettingActivity.this, null, getText(R.string.msg_loading_data), true, true);
			try {
				AsyncNoteStoreClient client = mEvernoteSession.getClientFactory().createNoteStoreClient();
				// Both list calls are issued back to back and may answer in either order; each
				// callback sets its own flag and dismisses the dialog only when the other flag is
				// already set.
				client.listNotebooks(new OnClientCallback<List<Notebook>>() {
					@Override
					public void onSuccess(List<Notebook> data) {
						final Context c = getApplicationContext();

						StringBuilder sb = new StringBuilder();
						boolean first = true;
						for (Notebook notebook : data) {
							if (first) {
								first = false;
							} else {
								sb.append(";");
							}
							// Guid and default flag are written as they are; only the name is
							// encoded.
							sb.append(notebook.getGuid()).append(",").append(Uri.encode(notebook.getName())).append(",").append(notebook.isDefaultNotebook() ? "true" : "false");
						}

						Prefs.setEvernoteNotebooks(c, sb.toString());

						dismissNotebook = true;
						if (mBusy != null && mBusy.isShowing() && dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
					}

					@Override
					public void onException(Exception exception) {

						// The flag is set on failure too, so a failed notebook call cannot keep
						// the dialog open; the cached notebooks keep their previous value.
						dismissNotebook = true;
						if (mBusy != null && mBusy.isShowing() && dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
						AndroidUtils.showToast(c, exception.getLocalizedMessage());
					}
				});
				client.listTags(new OnClientCallback<List<Tag>>() {
					@Override
					public void onSuccess(List<Tag> data) {
						final Context c = getApplicationContext();

						StringBuilder sb = new StringBuilder();
						boolean first = true;
						for (Tag tag : data) {
							if (first) {
								first = false;
							} else {
								sb.append(";");
							}
							// A tag yields "guid,name", e.g. "g3,To%20do" for a tag named "To do".
							sb.append(tag.getGuid()).append(",").append(Uri.encode(tag.getName()));
						}

						Prefs.setEvernoteTags(c, sb.toString());

						dismissTag = true;
						if (mBusy != null && mBusy.isShowing() && dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
					}

					@Override
					public void onException(Exception exception) {
						// Sets its flag on failure as well; the cached tags are left unchanged.
						dismissTag = true;
						if (mBusy != null && mBusy.isShowing() && dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
						AndroidUtils.showToast(c, exception.getLocalizedMessage());
					}
				});
			} catch (TTransportException e) {
				e.printStackTrace();
				AndroidUtils.showToast(c, e.getLocalizedMessage());
				// Here the dialog is dismissed directly, without waiting on the flags.
				if (mBusy != null && mBusy.isShowing()) {
					mBusy.dismiss();
				}
			}
		}
	}

	/**
	 * Sets the text expander box to the value of AppHelper.isAccessibilitySettingsOn; does nothing
	 * below Jelly Bean, where the box does not exist.
	 */
	public void initAccessibilitySetting() {
		if (mTextExpander != null) {
			Context c = getApplicationContext();
			boolean isAccessibilitySettingsOn = AppHelper.isAccessibilitySettingsOn(c);
			mTextExpander.setChecked(isAccessibilitySettingsOn);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resyncs on every return, such as coming back from the system accessibility settings
		// opened by the text expander item.
		initAccessibilitySetting();
	}

	@Override
	public void onDestroy() {
		// Cleared so that Evernote callbacks arriving after destruction skip dismissing a dialog
		// of a dead activity. A dialog still showing is dismissed first, so that its window does
		// not leak.
		if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
		mBusy = null;
		super.onDestroy();
	}

}
