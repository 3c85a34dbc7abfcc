/*
 * Builds the upgrade, welcome and help activities and checks which page each WebView loads. A page
 * is matched by the last URL its WebView shadow records. assertAsset also opens the named asset,
 * so a wrong file name fails the test. The about and change-log screens first load an https
 * address; the test then reports a load error through the page's WebViewClient and expects the
 * bundled asset instead. menu() reaches those screens through the home activity's options items
 * and returns the started intent, which the next activity is built from.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorvivio.android.everclip.ui.HelpActivity;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.everclip.ui.UpgradeActivity;
import com.lorvivio.android.everclip.ui.WelcomeActivity;
import com.lorvivio.android.everclip.ui.fragment.AboutFragment;
import com.lorvivio.android.everclip.ui.fragment.ChangeLogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Upgrade pages, about and change log with offline fallback, help page. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Prefix that WebView uses for files packed under the app's assets folder.
	 */
	static final String ASSET = "file:///android_asset/";

	@Test
	public void upgradePagesBuyAndClose() throws Exception {
		Activity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		PagerAdapter pages = ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
		int[] titles = {R.string.upgrade_premium, R.string.upgrade_no_advertising, R.string.upgrade_no_limit,
				R.string.upgrade_notebooks_tags, R.string.upgrade_support};
		assertEquals(5, pages.getCount());
		// Pages are numbered from zero in the adapter but from 1 in the asset names, so page 0
		// loads html/upgrade_1.html.
		for (int i = 0; i < 5; i++) {
			assertEquals(a.getString(titles[i]), pages.getPageTitle(i).toString());
			// instantiateItem builds the page view inside a throwaway container, without attaching
			// the pager to a layout pass.
			WebView page = (WebView) pages.instantiateItem(new FrameLayout(a), i);
			assertAsset("html/upgrade_" + (i + 1) + ".html", page);
		}
		a.findViewById(R.id.buy).performClick();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.lorvivio.android.everclippro", market.getDataString());
		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aboutFromMenuFallsBackOffline() throws Exception {
		welcome(menu(R.id.menu_about, WelcomeActivity.class), AboutFragment.class, "html/about.html");
	}

	@Test
	public void changeLogAfterUpgradeFallsBackOffline() throws Exception {
		// The extra alone picks the change-log fragment instead of the default one.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("startChangeLog", true);
		welcome(in, ChangeLogFragment.class, "html/changelog.html");
	}

	@Test
	public void helpFromMenuShowsHelpPage() throws Exception {
		// Built from the intent the menu started, so any extras the home screen adds are kept.
		Activity help = Robolectric.buildActivity(HelpActivity.class, menu(R.id.menu_help, HelpActivity.class)).setup().get();
		assertAsset("html/help.html", find(help.getWindow().getDecorView()));
	}

	/** Selects the home menu item and returns the intent it started, checking its target. */
	private Intent menu(int id, Class<?> target) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Clears the intents started while the home screen was set up, so the next one read is the
		// menu's.
		shadowOf(home).clearNextStartedActivities();
		home.onOptionsItemSelected(Host.menuItem(id));
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(target.getName(), in.getComponent().getClassName());
		return in;
	}

	private void welcome(Intent in, Class<?> fragment, String asset) throws Exception {
		WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, in).setup().get();
		// The welcome screen puts its fragment straight into the content root, so the fragment is
		// found by that id.
		Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(String.valueOf(f), fragment.isInstance(f));
		WebView web = find(f.getView());
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://"));
		// Reports the load error to the page's own WebViewClient, so the test sees whatever
		// fallback the client loads.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
		assertAsset(asset, web);
	}

	private static void assertAsset(String asset, WebView web) throws Exception {
		assertEquals(ASSET + asset, shadowOf(web).getLastLoadedUrl());
		Context ctx = RuntimeEnvironment.getApplication();
		// Opening the asset throws if it is missing from the assets folder, and the stream is
		// closed at once.
		ctx.getAssets().open(asset).close();
	}

	/**
	 * Depth-first search in child order that returns the first WebView found, or null when there
	 * is none.
	 */
	private static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}
}
