/*
 * Launches the app as a home screen would and prints a record of its first screen. The launcher
 * intent is resolved from the package manager and its activity class loaded by name, so the test
 * follows whatever activity the manifest names. Once the clip grid has titles, it prints the
 * action bar title, the drawer rows and the grid's clip titles, and requires five rows and at
 * least one clip. It then opens the drawer and draws the window into a PNG. texts() and find()
 * walk the view tree depth-first and are also used by other tests.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvivio.android.everclip.provider.Clip;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of starting the app: resolve the launcher intent, run the activity, print the home
 * screen and write a picture of its window to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// Fails with a ClassCastException if the launcher target is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity home = Robolectric.buildActivity(cls, launch).setup().get();
		// The clip list fills after the first layout, so the test waits for at least one title
		// before reading anything.
		Host.until(() -> texts(home.findViewById(R.id.clipboard_fragment), R.id.title).size() > 0);

		System.out.println("Title: " + ((SherlockFragmentActivity) home).getSupportActionBar().getTitle());
		List<String> rows = texts(home.findViewById(R.id.dashboard_fragment), R.id.name);
		System.out.println("Drawer: " + rows);
		List<String> clips = new ArrayList<String>();
		GridView grid = find(home.findViewById(R.id.clipboard_fragment), GridView.class);
		for (int i = 0; i < grid.getCount(); i++) {
			// Each grid item is the adapter's cursor moved to that row, so the title is read by
			// column name.
			Cursor row = (Cursor) grid.getItemAtPosition(i);
			clips.add(row.getString(row.getColumnIndex(Clip._TITLE)));
		}
		System.out.println("Clips: " + clips);
		assertTrue(rows.size() == 5 && clips.size() > 0);

		MenuDrawer drawer = find(home.getWindow().getDecorView(), MenuDrawer.class);
		// Opening without animation lets one idle pass settle the drawer before the window is
		// drawn.
		drawer.openMenu(false);
		Host.idle();
		View decor = home.getWindow().getDecorView();
		// The decor view was laid out by setup(), so its width and height give the size of the
		// picture.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/home.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getAbsolutePath());
	}

	/** The texts of the views with this id below root, in layout order. */
	static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<String>();
		// Only a leaf or a list view has its own id compared; any ViewGroup's children are
		// searched below either way.
		if (root instanceof AbsListView || !(root instanceof ViewGroup)) {
			if (root != null && root.getId() == id && root instanceof TextView)
				out.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				out.addAll(texts(group.getChildAt(i), id));
		}
		return out;
	}

	/**
	 * Depth-first search that checks the root itself first, then each child in order, and returns
	 * null when nothing matches.
	 */
	static <T> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
