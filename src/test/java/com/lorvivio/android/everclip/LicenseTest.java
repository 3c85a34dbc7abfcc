/*
 * Checks HomeActivity's premium licence check, with the service for LicenseHelper.LICENSE_SERVICE
 * supplied through Robolectric's bind shadow and the result read from Prefs. A check runs on start
 * when the last one is old (four days in the tests, not one), or when settings or the upgrade
 * screen return OK, and it stores the check time, which recent() tests. The handler callback sets
 * premium access, which decides whether the limit banner and the premium menu entry show.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.everclippro.ILicenseHandler;
import com.lorvivio.android.everclippro.ILicenseService;
import com.lorvivio.android.everclippro.LicenseHelper;
import com.lorvivio.android.everclippro.LicenseServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Premium licence check from HomeActivity against the pro app's licence service. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;
	Application app;
	/**
	 * Captured by the custom service in the third test so the test can call back into the app the
	 * way the service would.
	 */
	ILicenseHandler handler;
	int version;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void homeStartChecksWithTheStandInAndShowsPremiumOffers() throws Exception {
		// With LicenseServiceStandIn bound and no stored check time, start runs a check that
		// leaves premium off and records the time.
		bind(new LicenseServiceStandIn());
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		Host.idle();
		assertFalse(Prefs.hasPremiumAccess(app));
		assertTrue(recent());
		// Exactly one connection is bound for the check, and destroying the activity unbinds it.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.limit).getVisibility());
		assertTrue(premiumEntry(c.get()));
		c.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void checkRunsEveryThreeDaysAndIsForcedOnReturn() {
		bind(new LicenseServiceStandIn());
		long dayAgo = System.currentTimeMillis() - DAY;
		Prefs.setPremiumAccess(app, true);
		// A check one day old is too recent: start neither binds nor changes the stored values.
		Prefs.setPremiumCheckTime(app, dayAgo);
		HomeActivity home = home();
		assertTrue(Prefs.hasPremiumAccess(app));
		assertEquals(dayAgo, Prefs.getPremiumCheckTime(app));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		home.onOptionsItemSelected(Host.menuItem(R.id.menu_settings));
		// An OK result from settings forces a check even though the last one is only a day old.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
		Host.idle();
		assertFalse(Prefs.hasPremiumAccess(app));
		assertTrue(recent());

		Prefs.setPremiumAccess(app, true);
		Prefs.setPremiumCheckTime(app, dayAgo);
		// The limit banner opens the upgrade screen, and its OK result also forces a check.
		home.findViewById(R.id.limit).performClick();
		IntentForResult upgrade = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(upgrade.intent, Activity.RESULT_OK, null);
		Host.idle();
		assertFalse(Prefs.hasPremiumAccess(app));
		assertTrue(recent());

		Prefs.setPremiumAccess(app, true);
		Prefs.setPremiumCheckTime(app, System.currentTimeMillis() - 4 * DAY);
		home();
		assertFalse(Prefs.hasPremiumAccess(app));
		assertTrue(recent());
	}

	@Test
	public void allowDeliveredToTheHandlerTurnsPremiumOn() throws Exception {
		// Records the version and handler instead of answering, so the test chooses when and what
		// to answer.
		bind(new ILicenseService.Stub() {
			@Override
			public void checkLicense(int v, String installer, ILicenseHandler h) {
				version = v;
				handler = h;
			}
		});
		HomeActivity home = home();
		// The app must send its own version code.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, version);
		assertFalse(Prefs.hasPremiumAccess(app));
		handler.allow(0);
		assertTrue(Prefs.hasPremiumAccess(app));
		// An application error after allow leaves premium on, and the menu then hides the premium
		// entry.
		handler.applicationError(1);
		assertTrue(Prefs.hasPremiumAccess(app));
		assertFalse(premiumEntry(home));
	}

	void bind(IBinder service) {
		shadowOf(app).setComponentNameAndServiceForBindService(LicenseHelper.LICENSE_SERVICE, service);
	}

	HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.idle();
		return home;
	}

	/** Whether the options menu, as the window creates and prepares it, shows the premium entry. */
	static boolean premiumEntry(Activity a) {
		// A PopupMenu supplies a real Menu that the activity fills through its panel callbacks in
		// the window's order, create then prepare.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.menu_premium).isVisible();
	}

	boolean recent() {
		// A check time within the last minute counts as set during this test.
		return System.currentTimeMillis() - Prefs.getPremiumCheckTime(app) < 60000;
	}
}
