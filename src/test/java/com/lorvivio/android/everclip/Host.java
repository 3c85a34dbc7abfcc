package com.lorvivio.android.everclip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.view.MenuItem;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** What the host does for the tests: runs the main looper, picks menu items and resets shared state. */
public class Host {

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** An ActionBarSherlock menu item with this id, as a tap on it hands to the activity. */
	public static MenuItem menuItem(int id) {
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(p, m, a) -> m.getName().equals("getItemId") ? id : null);
	}

	/**
	 * Clears the app's static state and keeps external storage where AppAPI's paths, fixed when the
	 * class was first loaded, point.
	 */
	public static void reset() {
		AppVar.itemFilter.clear();
		AppVar.editing = false;
		AppVar.pauseForTextExpander = false;
		ShadowEnvironment.setExternalStorageDirectory(new File(AppAPI.CACHE_PATH).getParentFile().getParentFile().toPath());
	}
}
