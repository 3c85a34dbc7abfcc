/*
 * Builds HomeActivity under Robolectric and checks what the home screen does with its clips:
 * starting the clipboard monitor service and the welcome screen, filtering the grid from drawer
 * rows and the search field, opening a clip, multi-select delete, the new and feedback menus, the
 * menu key and back. setUp calls Host.reset first because AppVar's static filter and flags survive
 * from one test to the next. The helpers read grid titles through its cursors and search the view
 * tree for visible text, and Host.until idles the main looper until a reload has reached the grid.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.service.ClipboardMonitorV11;
import com.lorvivio.android.everclip.ui.ClipperActivity;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.everclip.ui.WelcomeActivity;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen: monitor and welcome on start, filters, open, multi-select delete, menus. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clears filter and editing flags a previous test may have left in static fields, and
		// keeps external storage where AppAPI's fixed paths point.
		Host.reset();
	}

	@Test
	public void startRunsMonitorWhenOnAndWelcomeOnceAfterUpgrade() {
		// no licence check now, its service would show up as started
		Prefs.setPremiumCheckTime(app, System.currentTimeMillis());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With the monitor off, the first start starts no service but shows the welcome screen
		// with its change log.
		prefs.edit().putBoolean("clipboard_monitor", false).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(shadowOf(app).getNextStartedService());
		Intent welcome = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(welcome.getBooleanExtra("startChangeLog", false));

		// On the second start the monitor pref is on, so the service starts and welcome is not
		// shown again.
		prefs.edit().putBoolean("clipboard_monitor", true).commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(ClipboardMonitorV11.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void drawerRowsAndSearchFilterTheGrid() throws Exception {
		// One clip flagged as clipped with a recent timestamp, so it sorts first and is the only
		// row the clipped filter keeps.
		AppVar.getSharedDbManager(app).insertClip(Clip.CLIP_TYPE_TEXT, "Clipped one", "copied text", null, 1765000400000L, Clip.CLIPPED_TRUE);
		HomeActivity home = home();
		GridView grid = grid(home);
		ListView rows = StartApp.find(home.findViewById(R.id.dashboard_fragment), ListView.class);
		MenuDrawer drawer = StartApp.find(home.getWindow().getDecorView(), MenuDrawer.class);
		// Each index is the drawer row whose click yields that joined title list; row 0 runs last
		// and brings back all five clips.
		String[] want = { "Clipped one,Welcome to EverClip,Example link,sig3,Shopping list", "Clipped one",
				"Clipped one,Welcome to EverClip,Shopping list", "Example link", "sig3" };
		for (int row : new int[] { 1, 2, 3, 4, 0 }) {
			drawer.openMenu(false);
			rows.performItemClick(null, row, row);
			// Filtering reloads asynchronously, so the test waits for the joined titles instead of
			// checking at once.
			Host.until(() -> String.join(",", titles(grid)).equals(want[row]));
			assertFalse(home.isFinishing());
		}
		EditText query = (EditText) home.findViewById(R.id.query);
		// Search ignores case and matches body text: MILK finds only the shopping list, whose
		// title does not contain it.
		query.setText("MILK");
		Host.until(() -> titles(grid).equals(Arrays.asList("Shopping list")));
		query.setText("welcome");
		Host.until(() -> titles(grid).equals(Arrays.asList("Welcome to EverClip")));
		// The close control shows only while a query is set; clicking it clears the query,
		// restores all five clips and hides itself.
		View close = home.findViewById(R.id.search_close);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		Host.until(() -> grid.getCount() == 5);
		assertEquals(View.GONE, close.getVisibility());
	}

	@Test
	public void gridTapOpensTheClipInItsEditor() throws Exception {
		GridView grid = grid(home());
		// A fresh start holds four clips, so the wait ends once the grid has loaded them.
		Host.until(() -> grid.getCount() == 4);
		int pos = titles(grid).indexOf("Example link");
		// The row id is passed so the editor intent can be checked for the same clip_id and the
		// URL clip type.
		grid.performItemClick(null, pos, grid.getItemIdAtPosition(pos));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ClipperActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(grid.getItemIdAtPosition(pos), open.getLongExtra("clip_id", 0));
		assertEquals(Clip.CLIP_TYPE_URL, open.getIntExtra("clip_type", 0));
	}

	@Test
	public void longPressSelectsAndDeleteRemovesClipsAndFile() throws Exception {
		// A cache file linked to a clip, so the test can see that deleting the clip also removes
		// the file.
		File file = new File(AppAPI.CACHE_PATH, "pasted.txt");
		file.getParentFile().mkdirs();
		new FileWriter(file).append("x").close();
		// Timestamp 0 makes this the oldest clip, and the flag leaves it out of the clipped
		// filter.
		AppVar.getSharedDbManager(app).insertClip(Clip.CLIP_TYPE_TEXT, "File clip", "body", file.getPath(), 0, Clip.CLIPPED_FALSE);
		HomeActivity home = home();
		GridView grid = grid(home);
		Host.until(() -> grid.getCount() == 5);
		List<Long> ids = new ArrayList<Long>();
		for (String title : new String[] { "File clip", "sig3" }) {
			int pos = titles(grid).indexOf(title);
			ids.add(grid.getItemIdAtPosition(pos));
			// Long clicks go straight to the listener; ids are read before the clicks so the
			// deleted rows can be looked up afterwards.
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, ids.get(ids.size() - 1));
		}
		View decor = home.getWindow().getDecorView();
		// Lets the selection title update to the count of two.
		Host.idle();
		assertTrue(text(decor, "2 selected") != null);
		// a copy that arrives meanwhile moves every row down; the selection stays with its clips
		AppVar.getSharedDbManager(app).insertClip(Clip.CLIP_TYPE_TEXT, "Fresh copy", "new", null, System.currentTimeMillis() + 60000, Clip.CLIPPED_TRUE);
		// Notifying makes the grid reload; the wait for six rows shows the new clip is in, and the
		// selection must still read two.
		AppHelper.notifyNewClip(app);
		Host.until(() -> grid.getCount() == 6);
		assertTrue(text(decor, "2 selected") != null);
		// The delete action is found by its visible label and clicked.
		text(decor, home.getString(R.string.menu_delete)).performClick();
		for (long id : ids)
			assertNull(Clip.getClipById(app, id, false));
		assertFalse(file.exists());
		// The four remaining clips, newest first, and once nothing is selected the count title is
		// gone.
		Host.until(() -> titles(grid).equals(Arrays.asList("Fresh copy", "Welcome to EverClip", "Example link", "Shopping list")));
		assertNull(text(decor, "2 selected"));
	}

	@Test
	public void newMenuMenuKeyAndBackClosingTheDrawer() throws Exception {
		HomeActivity home = home();
		// Each of the three items in the new dialog opens the editor with clip_type one above the
		// item index, e.g. item 0 gives type 1.
		for (int i = 0; i < 3; i++) {
			ShadowAlertDialog dialog = dialog(home, R.id.menu_new);
			assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.new_clip_labels)), Arrays.asList(dialog.getItems()));
			dialog.clickOnItem(i);
			Intent editor = shadowOf(home).getNextStartedActivity();
			assertEquals(ClipperActivity.class.getName(), editor.getComponent().getClassName());
			assertEquals(i + 1, editor.getIntExtra("clip_type", 0));
		}

		home.invalidateOptionsMenu();
		Host.idle();
		// The menu key must be consumed by the activity.
		assertTrue(home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));

		MenuDrawer drawer = StartApp.find(home.getWindow().getDecorView(), MenuDrawer.class);
		drawer.openMenu(false);
		// With the drawer open, back only closes it; the state is closing or closed depending on
		// animation, and a second back after idling finishes the activity.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		int state = drawer.getDrawerState();
		assertTrue(state == MenuDrawer.STATE_CLOSING || state == MenuDrawer.STATE_CLOSED);
		Host.idle();
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void feedbackRowsMailAndRate() {
		HomeActivity home = home();
		// Item 0 must start a mailto send whose subject starts with the app name; item 1 must open
		// the app's store page by package id.
		ShadowAlertDialog dialog = dialog(home, R.id.menu_feedback);
		assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.feedback_labels)), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(0);
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(home.getString(R.string.app_name)));

		dialog(home, R.id.menu_feedback).clickOnItem(1);
		Intent rate = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.lorvivio.android.everclip", rate.getDataString());
	}

	/** HomeActivity after start, with the welcome intent of the first start taken off the queue. */
	private HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity();
		return home;
	}

	private static GridView grid(HomeActivity home) {
		// The clip grid is the list view inside the clipboard fragment.
		return (GridView) home.findViewById(R.id.clipboard_fragment).findViewById(android.R.id.list);
	}

	private static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Each grid item is the adapter's cursor moved to that row, so the title is read from
			// the current row.
			Cursor c = (Cursor) grid.getItemAtPosition(i);
			out.add(c.getString(c.getColumnIndex(Clip._TITLE)));
		}
		return out;
	}

	/** Picks this ABS menu item and returns the dialog it shows. */
	private static ShadowAlertDialog dialog(HomeActivity home, int id) {
		home.onOptionsItemSelected(Host.menuItem(id));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A shown TextView with this text below v, or null. */
	private static View text(View v, String text) {
		View found = null;
		// A hidden view ends the search down that branch, so text inside an invisible parent is
		// not found.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			found = v;
		// Depth-first over the children, stopping at the first match.
		for (int i = 0; found == null && v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = text(((ViewGroup) v).getChildAt(i), text);
		return found;
	}
}
