/*
 * Runs the clipboard monitor service under Robolectric and drives it by setting the system
 * clipboard as another app would, then checks what it stores, shows and starts. start() builds and
 * creates the service. copy() clears the monitor's last-change time and old popup before each
 * clipboard change, then waits for the new popup. field() reaches the private state these steps
 * read and reset. Saved clips are found by the hash-code uid of their text and counted through the
 * content provider. Other tests serve downloads from a local HTTP server, press popup buttons,
 * send the notification's pause and resume intents, and feed events straight to the download
 * watcher.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.service.ClipboardMonitorV11;
import com.lorvivio.android.everclip.ui.ClipboardActivity;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The clipboard monitor's capture, quick actions popup, notification and download watch. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	Application app;
	ClipboardManager cm;
	/**
	 * Set by start(); only create() runs, so onStartCommand is reached only when a test sends an
	 * intent through this controller, as the pause and resume steps do.
	 */
	ServiceController<ClipboardMonitorV11> sc;
	ClipboardMonitorV11 mon;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.reset();
		cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * Each call builds a new service, so settings written to preferences beforehand, such as
	 * hiding the icon or watching downloads, are seen when it is created.
	 */
	void start() {
		sc = Robolectric.buildService(ClipboardMonitorV11.class).create();
		mon = sc.get();
	}

	/** Copies text as another app would and waits for the popup the monitor's task ends with. */
	View copy(String text) throws Exception {
		// A zero time keeps the one-second repeat guard from dropping this change. Removing the
		// old popup first makes mContainer null, so the wait below can only end on the popup for
		// this copy.
		field(mon, "mLastClipChangedTime", 0L);
		mon.removePopup();
		cm.setPrimaryClip(ClipData.newPlainText("t", text));
		Host.until(() -> field(mon, "mContainer") != null);
		return (View) field(mon, "mContainer");
	}

	/** Reads a private field, or sets it when a value is given. */
	static Object field(Object o, String name, Object... value) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses. A
			// missing name surfaces as a RuntimeException that fails the test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			// With no value given this only reads; with one it sets the field and then returns
			// what was just stored.
			if (value.length > 0)
				f.set(o, value[0]);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	Clip clip(String text) {
		return Clip.getClipByUid(app, String.valueOf(text.hashCode()), false);
	}

	static int count(Context c) {
		// No sort order is passed, so the provider's default applies, which carries the item limit
		// as a row limit. The count is therefore capped by that limit.
		try (Cursor cur = c.getContentResolver().query(Clip.CONTENT_URI, null, null, null, null)) {
			return cur.getCount();
		}
	}

	List<View> windows() {
		// The shadow window manager records every view added to it, so a popup attached by the
		// service can be found here and is gone once it is removed.
		return ((ShadowWindowManagerImpl) Shadow.extract(mon.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void copiedTextIsSavedOnceAndShownInTheGrid() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = StartApp.find(home.findViewById(R.id.clipboard_fragment), GridView.class);
		// The grid must show the four starting rows before the copy, so the later count of five
		// proves exactly one row was added.
		Host.until(() -> grid.getAdapter().getCount() == 4);
		start();
		copy("Call the bakery at noon");
		Clip c = clip("Call the bakery at noon");
		assertEquals(1, c.type);
		assertTrue(c.clipped);
		// Four starting rows plus the one new clip.
		assertEquals(5, count(app));
		// the grid keeps its top row in view, so the new clip is looked for in its adapter
		Host.until(() -> "Call the bakery at noon".equals(new Clip((Cursor) grid.getAdapter().getItem(0)).content));
		// A second copy of the same text reuses its uid, so the count stays at five.
		copy("Call the bakery at noon");
		assertEquals(5, count(app));
	}

	@Test
	public void knownClipIsRefreshedUrlsBecomeLinksAndQuickRepeatsAreDropped() throws Exception {
		start();
		copy("https://example.org/a");
		// A URL copy is stored with type 2, while plain text is type 1.
		assertEquals(2, clip("https://example.org/a").type);
		Clip old = clip("https://example.com");
		// The seeded link starts out not clipped, so the two asserts below show that copying it
		// marks the same row clipped and gives it a new time.
		assertFalse(old.clipped);
		copy("https://example.com");
		Clip now = clip("https://example.com");
		assertEquals(old.id, now.id);
		assertTrue(now.clipped);
		assertTrue(now.time != old.time);
		// Four seeded rows plus example.org/a; the example.com copy updated an existing row
		// instead of adding one.
		assertEquals(5, count(app));
		// a change within 1 s of the last dispatched one is dropped
		mon.removePopup();
		field(mon, "mLastClipChangedTime", System.currentTimeMillis());
		cm.setPrimaryClip(ClipData.newPlainText("t", "too soon"));
		// The wait gives any background work time to run, so the null asserts below show the
		// change was dropped rather than merely not yet handled.
		Thread.sleep(300);
		Host.idle();
		assertNull(field(mon, "mContainer"));
		assertNull(clip("too soon"));
	}

	@Test
	public void imageAndPdfUrlsAreDownloadedIntoTheCache() throws Exception {
		// The exact bytes each path serves, compared byte for byte with the cached files below.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 }, pdf = "%PDF-1.4 test".getBytes("UTF-8");
		// Port 0 binds a free port, which is read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			byte[] body = p.equals("/pic.png") ? png : p.equals("/doc.pdf") ? pdf : null;
			// With HttpServer, a length of -1 sends no body; any path other than the two known
			// files gets a 404.
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			start();
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			for (String name : new String[] { "pic.png", "doc.pdf" }) {
				copy(base + name);
				Clip c = clip(base + name);
				assertEquals(1, c.type);
				assertEquals(name, c.title);
				// The cache file keeps the URL's last path segment as its name, and that name is
				// also the clip title.
				assertEquals(AppAPI.CACHE_PATH + name, c.stream);
				assertArrayEquals(name.equals("pic.png") ? png : pdf, Files.readAllBytes(new File(c.stream).toPath()));
			}
			// a failed download keeps the URL as a plain text clip
			copy(base + "missing.pdf");
			Clip c = clip(base + "missing.pdf");
			// After the 404 the clip stays type 1 with no stream, and no partial cache file is
			// left behind.
			assertEquals(1, c.type);
			assertNull(c.stream);
			assertFalse(new File(AppAPI.CACHE_PATH + "missing.pdf").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void popupButtonsMatchTheKindAndSendTheirIntents() throws Exception {
		start();
		int search = R.drawable.ic_action_search, share = R.drawable.ic_action_share;
		// Each row holds the copied text, the icon id of the button expected for that kind, the
		// action it starts, and the decoded data URI. The second "Meet me at noon" row clicks the
		// search button instead.
		Object[][] kinds = { { "www.example.org", R.drawable.ic_action_link, Intent.ACTION_VIEW, "http://www.example.org" },
				{ "someone@example.com", R.drawable.ic_action_mail, Intent.ACTION_SENDTO, "mailto:someone@example.com" },
				{ "555-123-4567", R.drawable.ic_action_phone, Intent.ACTION_DIAL, "tel:555-123-4567" },
				{ "Meet me at noon", R.drawable.ic_action_translate, Intent.ACTION_VIEW, "http://translate.google.com/#auto/en/Meet me at noon" },
				{ "Meet me at noon", search, Intent.ACTION_VIEW, "http://www.google.com/#q=Meet me at noon" } };
		for (Object[] k : kinds) {
			ViewGroup v = (ViewGroup) copy((String) k[0]);
			assertTrue(windows().contains(v));
			List<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < v.getChildCount(); i++)
				ids.add(v.getChildAt(i).getId());
			// The popup's children are search, the kind's own button, then share. The search row
			// is the same plain-text popup, so its order is already checked by the translate row.
			if ((Integer) k[1] != search)
				assertEquals(Arrays.asList(search, k[1], share), ids);
			Intent sent = click(v, (Integer) k[1]);
			assertEquals(k[2], sent.getAction());
			// Uri.decode undoes the escaping of the spaces in the text, so the expected strings
			// can be written plainly.
			assertEquals(k[3], Uri.decode(sent.getDataString()));
		}
		// Share wraps a text intent in a chooser, so the copied text is read from the chooser's
		// EXTRA_INTENT.
		Intent chooser = click(copy("Meet me at noon"), share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Meet me at noon", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// a copy that is blank once trimmed saves nothing and shows no popup
		copy("https://tide-tables.example.org/leith");
		mon.removePopup();
		field(mon, "mLastClipChangedTime", 0L);
		int before = count(app);
		// Only spaces and a newline, which are blank once trimmed.
		cm.setPrimaryClip(ClipData.newPlainText("t", " \n "));
		Thread.sleep(300);
		Host.idle();
		assertNull(field(mon, "mContainer"));
		assertEquals(before, count(app));
	}

	/**
	 * Every popup button also closes the popup. The started intent is read from the application
	 * shadow because the service, not an activity, starts it.
	 */
	Intent click(View popup, int id) {
		popup.findViewById(id).performClick();
		assertNull(field(mon, "mContainer"));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void popupClosesAfterFiveSecondsOrOnTouch() throws Exception {
		start();
		View v = copy("Meet me at noon");
		// The main looper's clock is advanced: at four seconds the same popup is still up, and one
		// more second removes it from the window manager.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertSame(v, field(mon, "mContainer"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(field(mon, "mContainer"));
		assertFalse(windows().contains(v));
		v = copy("Meet me at noon");
		// A touch outside the popup's window closes it at once.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertNull(field(mon, "mContainer"));
		assertFalse(windows().contains(v));
	}

	@Test
	public void notificationOpensAppAndPausesAndResumesCapture() throws Exception {
		start();
		Notification n = shadowOf(mon).getLastForegroundNotification();
		// Tapping the notification body opens ClipboardActivity, and the first action opens
		// HomeActivity.
		assertEquals(ClipboardActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(app.getString(R.string.clip_monitor_pause), n.actions[1].title);
		// Delivers the pause action's saved intent through onStartCommand; the rebuilt
		// notification then offers resume on the same action slot.
		sc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
		n = shadowOf(mon).getLastForegroundNotification();
		assertEquals(app.getString(R.string.clip_monitor_resume), n.actions[1].title);
		field(mon, "mLastClipChangedTime", 0L);
		cm.setPrimaryClip(ClipData.newPlainText("t", "while paused"));
		// The listener never updated the last-change time, so no change was dispatched while
		// paused.
		assertEquals(0L, field(mon, "mLastClipChangedTime"));
		Intent resume = shadowOf(n.actions[1].actionIntent).getSavedIntent();
		assertEquals(ClipboardMonitorV11.ACTION_RESUME_MONITOR, resume.getAction());
		// A different start id from the pause command, as for a second delivered intent.
		sc.withIntent(resume).startCommand(0, 2);
		assertEquals(app.getString(R.string.clip_monitor_pause), shadowOf(mon).getLastForegroundNotification().actions[1].title);
		copy("after resume");
		assertTrue(clip("after resume").clipped);
		assertNull(clip("while paused"));

		// With the icon hidden, a newly created service posts no foreground notification.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clipboard_hide_icon", true).commit();
		start();
		assertNull(shadowOf(mon).getLastForegroundNotification());
	}

	@Test
	public void downloadWatchCopiesWatchedFilesIntoTheCache() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clipboard_monitor_download", true).commit();
		new File(AppAPI.DOWNLOAD_PATH).mkdirs();
		byte[] data = "%PDF-1.4 report".getBytes("UTF-8");
		Files.write(new File(AppAPI.DOWNLOAD_PATH, "report.pdf").toPath(), data);
		Files.write(new File(AppAPI.DOWNLOAD_PATH, "notes.txt").toPath(), data);
		start();
		// mBDM is the watcher on the download folder. Calling onEvent directly stands in for the
		// file system events without real writes.
		FileObserver watch = (FileObserver) field(mon, "mBDM");
		for (String name : new String[] { "report.pdf", "notes.txt" }) {
			// Each file gets a create and two close-write events, so a repeated close-write must
			// not add a second clip.
			watch.onEvent(FileObserver.CREATE, name);
			watch.onEvent(FileObserver.CLOSE_WRITE, name);
			watch.onEvent(FileObserver.CLOSE_WRITE, name);
		}
		Clip c = Clip.getClipBy(app, Clip._TITLE, "report.pdf", false);
		assertEquals(1, c.type);
		assertEquals(new File(AppAPI.CACHE_PATH, "report.pdf").getAbsolutePath(), c.stream);
		assertArrayEquals(data, Files.readAllBytes(new File(c.stream).toPath()));
		assertNull(Clip.getClipBy(app, Clip._TITLE, "notes.txt", false));
		assertFalse(new File(AppAPI.CACHE_PATH, "notes.txt").exists());
		// Only report.pdf was captured, once: four seeded rows plus one. notes.txt left no clip
		// and no cache file.
		assertEquals(5, count(app));
	}
}
