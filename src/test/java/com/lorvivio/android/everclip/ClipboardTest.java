package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.service.ClipboardMonitorV11;
import com.lorvivio.android.everclip.service.TextExpanderService;
import com.lorvivio.android.everclip.ui.ClipboardActivity;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.everclip.ui.SettingActivity;
import com.lorvivio.android.everclip.ui.UpgradeActivity;
import com.lorvivio.android.everclip.ui.fragment.ClipboardList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The clipboard picker, the clip list's context menu and the text expander. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
	static final String SIG3 = "Best regards,\nYour Name\nSent with EverClip";
	Application app;
	ClipboardMonitorV11 mon;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.reset();
	}

	String clipboard() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	void monitor() {
		mon = Robolectric.buildService(ClipboardMonitorV11.class).create().get();
	}

	/** The monitor let the last clipboard change pass without capturing it, and the flag is spent. */
	void notCaptured() {
		assertFalse(AppVar.pauseForTextExpander);
		assertEquals(0L, MonitorTest.field(mon, "mLastClipChangedTime"));
	}

	@Test
	public void pickerCopiesAClipWithoutCapturingItAndCloses() throws Exception {
		monitor();
		ClipboardActivity a = Robolectric.buildActivity(ClipboardActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(android.R.id.list);
		Host.until(() -> grid.getAdapter().getCount() == 4);
		((EditText) a.findViewById(R.id.query)).setText("regards");
		Host.until(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		assertEquals(SIG3, clipboard());
		notCaptured();
		Host.idle();
		assertEquals(app.getString(R.string.msg_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pickerSearchClearsAndLimitBannerOpensUpgrade() throws Exception {
		ClipboardActivity a = Robolectric.buildActivity(ClipboardActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(android.R.id.list);
		((EditText) a.findViewById(R.id.query)).setText("milk");
		Host.until(() -> grid.getAdapter().getCount() == 1);
		a.findViewById(R.id.search_close).performClick();
		Host.until(() -> grid.getAdapter().getCount() == 4);
		a.findViewById(R.id.limit).performClick();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Builds the fragment's context menu for the clip with this title and picks the entry. */
	boolean pick(ClipboardList f, String clipTitle, int entry) {
		ListView lv = f.getListView();
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv, 0, Clip.getClipBy(app, Clip._TITLE, clipTitle, false).id);
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		f.onCreateContextMenu(menu, lv, info);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(app.getText(entry))) {
				return f.onContextItemSelected(new RoboMenuItem(menu.getItem(i).getItemId()) {
					@Override
					public ContextMenu.ContextMenuInfo getMenuInfo() {
						return info;
					}
				});
			}
		}
		return false;
	}

	@Test
	public void clipListContextMenuOpensDeletesAndCopies() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ClipboardList f = new ClipboardList();
		home.getSupportFragmentManager().beginTransaction().replace(R.id.clipboard_fragment, f).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		Host.until(() -> f.getListAdapter().getCount() == 4);
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		assertFalse(pick(f, "Welcome to EverClip", R.string.menu_open_in_browser));
		assertTrue(pick(f, "Example link", R.string.menu_open_in_browser));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com", view.getDataString());
		assertTrue(pick(f, "Shopping list", R.string.menu_copy_title));
		assertEquals("Shopping list", clipboard());
		assertTrue(pick(f, "Shopping list", R.string.menu_copy_content));
		assertEquals("- Milk\n- Bread\n- Coffee", clipboard());
		Host.idle();
		assertEquals(app.getString(R.string.msg_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
		assertTrue(pick(f, "Shopping list", R.string.menu_delete));
		Host.until(() -> f.getListAdapter().getCount() == 3);
		assertNull(Clip.getClipBy(app, Clip._TITLE, "Shopping list", false));
	}

	AccessibilityNodeInfo type(TextExpanderService s, String text) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setEditable(true);
		node.setText(text);
		node.setTextSelection(text.length(), text.length());
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
		((ShadowAccessibilityRecord) Shadow.extract(e)).setSourceNode(node);
		s.onAccessibilityEvent(e);
		return node;
	}

	@Test
	public void textExpanderReplacesAnAbbreviationThroughAnUncapturedPaste() throws Exception {
		monitor();
		TextExpanderService s = Robolectric.buildService(TextExpanderService.class).create().get();
		ShadowAccessibilityNodeInfo node = shadowOf(type(s, "hello sig3"));
		assertEquals(SIG3, clipboard());
		notCaptured();
		assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_SET_SELECTION, AccessibilityNodeInfo.ACTION_PASTE), node.getPerformedActions());
		Bundle args = node.getPerformedActionsWithArgs().get(0).second;
		assertEquals(6, args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT));
		assertEquals(10, args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));

		// an expansion while the monitor is off does not drop the first copy once it is on again
		mon.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clipboard_monitor", false).commit();
		type(s, "see sig3");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clipboard_monitor", true).commit();
		monitor();
		String text = "Parcel locker 5512 at the station";
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
		Host.until(() -> Clip.getClipByUid(app, String.valueOf(text.hashCode()), false) != null);
	}

	@Test
	public void textExpanderLeavesFieldsAloneWhileEditingOrWithoutAnAbbreviation() {
		TextExpanderService s = Robolectric.buildService(TextExpanderService.class).create().get();
		assertTrue(shadowOf(type(s, "hello sig")).getPerformedActions().isEmpty());
		AppVar.editing = true;
		assertTrue(shadowOf(type(s, "hello sig3")).getPerformedActions().isEmpty());
		assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
	}

	@Test
	public void textExpanderCheckboxMirrorsTheService() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		CheckBoxPreference box = (CheckBoxPreference) c.get().findPreference("text_expander");
		assertFalse(box.isChecked());
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.lorvivio.android.everclip/com.lorvivio.android.everclip.service.TextExpanderService");
		c.pause().resume();
		assertTrue(box.isChecked());
	}
}
