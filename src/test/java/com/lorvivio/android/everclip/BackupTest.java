package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.ExportData;
import com.lorvivio.android.everclip.ui.ExportActivity;
import com.lorvivio.android.everclip.ui.ImportActivity;
import com.lorvivio.android.util.IOUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Export of all clips to a JSON backup and import of a chosen backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	Context ctx;
	File dir;

	@Before
	public void setUp() {
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		dir = new File(Environment.getExternalStorageDirectory(), "EverClip/.backup");
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
	}

	@Test
	public void exportWritesAllClipsAndCloses() throws Exception {
		Activity a = Robolectric.buildActivity(ExportActivity.class).setup().get();
		a.findViewById(R.id.ok).performClick();
		Host.until(a::isFinishing);
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("ec_\\d{14}\\.backup"));
		ExportData data = new Gson().fromJson(IOUtilities.readFile(files[0]), ExportData.class);
		assertEquals(titles(AppVar.getSharedDbManager(ctx).getClips()), titles(data.items));
	}

	@Test
	public void exportFailuresReportAndStayOpen() throws Exception {
		ctx.getContentResolver().delete(Clip.CONTENT_URI, null, null);
		assertFails(Robolectric.buildActivity(ExportActivity.class).setup().get(), "No data");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFails(Robolectric.buildActivity(ExportActivity.class).setup().get(), "Cannot access external storage: not mounted");
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void importInsertsChosenFileAndCloses() throws Exception {
		List<Clip> clips = new ArrayList<Clip>();
		for (String t : Arrays.asList("Imported one", "Imported two")) {
			Clip c = new Clip();
			c.type = Clip.CLIP_TYPE_TEXT;
			c.title = t;
			c.content = t + " body";
			c.time = 1000;
			clips.add(c);
		}
		IOUtilities.writeContent(dir.getPath(), "ec_20240101120000.backup", new ExportData(clips).toJson());
		int before = count();
		Activity a = importScreen();
		pick(a, "ec_20240101120000.backup");
		a.findViewById(R.id.ok).performClick();
		Host.until(a::isFinishing);
		assertEquals(before + 2, count());
		assertTrue(titles(AppVar.getSharedDbManager(ctx).getClips()).contains("Imported two"));
	}

	@Test
	public void importWithoutClipsReportsAndStaysOpen() throws Exception {
		IOUtilities.writeContent(dir.getPath(), "empty.backup", "");
		IOUtilities.writeContent(dir.getPath(), "none.backup", "{\"items\":[]}");
		int before = count();
		Activity a = importScreen();
		a.findViewById(R.id.ok).performClick();
		Host.idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(a.isFinishing());
		pick(a, "empty.backup");
		assertFails(a, "Import fails: " + new File(dir, "empty.backup").getAbsolutePath());
		pick(a, "none.backup");
		assertFails(a, "No data to import.");
		assertEquals(before, count());
	}

	private Activity importScreen() throws Exception {
		Activity a = Robolectric.buildActivity(ImportActivity.class).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		Host.until(() -> list.getAdapter() != null);
		return a;
	}

	private void pick(Activity a, String name) {
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
	}

	/** Clicks OK, waits for the task's progress dialog to close, then checks the toast and that the screen stays. */
	private void assertFails(Activity a, String toast) throws Exception {
		a.findViewById(R.id.ok).performClick();
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		Host.idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	private int count() {
		try (Cursor c = ctx.getContentResolver().query(Clip.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	private static List<String> titles(List<Clip> clips) {
		List<String> out = new ArrayList<String>();
		for (Clip c : clips)
			out.add(c.title);
		return out;
	}
}
