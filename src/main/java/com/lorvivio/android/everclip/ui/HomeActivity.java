/*
 * Hosts the main screen inside a left-side overlay drawer, with the clip grid fragment in the
 * content frame and the dashboard fragment in the drawer frame, both frames built in code with
 * fixed ids. On first creation it adds both fragments under fixed tags, and on recreation it looks
 * them up by those tags instead. Menu items open other screens or small choice dialogs; settings
 * and upgrade share request code 3, whose result reapplies the language and forces a premium
 * re-check. The license helper is created in onCreate and released in onDestroy.
 */
package com.lorvivio.android.everclip.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.ui.fragment.ClipboardGrid;
import com.lorvivio.android.everclip.ui.fragment.DashboardFragment;
import com.lorvivio.android.everclippro.LicenseUtils;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class HomeActivity extends BaseActivity
{
	/**
	 * Tags let onCreate find the fragments that the FragmentManager restores after the activity is
	 * recreated.
	 */
	private static final String TAG_FRAGMENT_DASHBOARD	= "fragment_dashboard";
	private static final String	TAG_FRAGMENT_CLIPBOARD	= "fragment_clipboard";

	private MenuDrawer			mMenuDrawer;
	private Fragment			mFragmentDashboard;
	private Fragment			mFragmentClipboard;
	/**
	 * Saved in onCreateOptionsMenu and used by onKeyUp; it stays null until the menu has been
	 * created.
	 */
	private Menu				mMenu;

	// premium license
	private LicenseUtils		mBilling;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.LEFT, 0);

		FrameLayout frame = new FrameLayout(this);
		frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// This id must match the container id used when the clipboard fragment is added below.
		frame.setId(R.id.clipboard_fragment);
		mMenuDrawer.setContentView(frame);
		// Together with setDisplayHomeAsUpEnabled this makes the home item show the drawer icon,
		// and onOptionsItemSelected toggles the drawer on that item.
		mMenuDrawer.setupUpIndicator(this);
		mMenuDrawer.setSlideDrawable(R.drawable.ic_drawer_dark);
		mMenuDrawer.setDrawerIndicatorEnabled(true);

		frame = new FrameLayout(this);
		frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		frame.setId(R.id.dashboard_fragment);
		mMenuDrawer.setMenuView(frame);
		// Bezel mode lets the user open the drawer by dragging from the screen edge.
		mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);

		FragmentManager fm = getSupportFragmentManager();
		// A null bundle means a fresh start; otherwise the FragmentManager has already restored
		// both fragments, so adding them again would stack duplicates and only a lookup by tag is
		// done.
		if (savedInstanceState == null)
		{
			mFragmentDashboard = new DashboardFragment();
			fm.beginTransaction().add(R.id.dashboard_fragment, mFragmentDashboard, TAG_FRAGMENT_DASHBOARD).commit();

			mFragmentClipboard = new ClipboardGrid();
			fm.beginTransaction().add(R.id.clipboard_fragment, mFragmentClipboard, TAG_FRAGMENT_CLIPBOARD).commit();
		}
		else
		{
			if (mFragmentDashboard == null)
				mFragmentDashboard = fm.findFragmentByTag(TAG_FRAGMENT_DASHBOARD);
			if (mFragmentClipboard == null)
				mFragmentClipboard = fm.findFragmentByTag(TAG_FRAGMENT_CLIPBOARD);
		}

		// start monitor service if on
		Context context = getApplicationContext();
		if (Prefs.isMonitorClipboard(context)) AppHelper.startClipboardMonitor(this);

		// welcome screen on update
		if (Prefs.isOnUpgrade(context))
		{
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.putExtra("startChangeLog", true);
			startActivity(intent);
		}

		// billing
		mBilling = new LicenseUtils(this);
		// This check is not forced, unlike the one in onActivityResult.
		mBilling.checkPremium();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both settings and upgrade use code 3; resultCode is not checked, so this also runs when
		// the user backs out of those screens.
		if (requestCode == 3)
		{
			// change to new language
			AppHelper.changeToLanguage(this);

			// maybe premium status just changed
			mBilling.checkPremium(true); // force
		}
	}

	@Override
	public void onBackPressed()
	{
		// OPENING counts as open, so pressing back while the drawer is still sliding closes it
		// instead of leaving the activity.
		final int drawerState = mMenuDrawer.getDrawerState();
		if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING)
		{
			mMenuDrawer.closeMenu();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.home, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.menu_premium);
		// Runs each time the menu is prepared, so the premium item hides once Prefs reports
		// premium access, with no need to re-inflate the menu.
		item.setVisible(!Prefs.hasPremiumAccess(getApplicationContext()));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every listed case counts as handled; only unknown ids are passed to the base class.
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				mMenuDrawer.toggleMenu();
				break;

			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				break;

			case R.id.menu_new:
				// Dialog id 2 is the new clip chooser and id 1 is the feedback chooser, as handled
				// in onShowDialog.
				onShowDialog(2);
				break;

			case R.id.menu_about:
				startActivity(new Intent(this, WelcomeActivity.class));
				break;

			case R.id.menu_feedback:
				onShowDialog(1);
				break;

			case R.id.menu_settings:
				startActivityForResult(new Intent(this, SettingActivity.class), 3);
				break;

			case R.id.menu_premium:
				startActivityForResult(new Intent(this, UpgradeActivity.class), 3);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the down event so that only onKeyUp acts on the menu key.
		if (keyCode == KeyEvent.KEYCODE_MENU) return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Opens the more submenu; before the menu exists mMenu is null and the key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && mMenu != null) return mMenu.performIdentifierAction(R.id.menu_more, 0);

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Builds a list dialog for id 1 (feedback) or id 2 (new clip); any other id shows nothing.
	 */
	private void onShowDialog(int id)
	{
		switch (id)
		{
			// feedback
			case 1:
			{
				CharSequence[] items = getResources().getStringArray(R.array.feedback_labels);
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getText(R.string.menu_feedback)).setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// The tapped index in feedback_labels is passed straight to doFeedback, so
						// that array's order must match what doFeedback expects.
						AppHelper.doFeedback(HomeActivity.this, item);
					}
				}).create();
				dialog.show();
			}
				break;

			// new clip
			case 2:
			{
				CharSequence[] items = getResources().getStringArray(R.array.new_clip_labels);
				AlertDialog dialog = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						doNewClip(item);
					}
				}).create();
				dialog.show();
			}
				break;

			default:
				break;
		}
	}

	/**
	 * The index comes from new_clip_labels, so that array's order must stay text, URL, snippet;
	 * for example, tapping the second row gives 1 and opens ClipperActivity with CLIP_TYPE_URL.
	 */
	private void doNewClip(int item)
	{
		Intent intent = new Intent(this, ClipperActivity.class);
		switch (item)
		{
			case 0:
				intent.putExtra("clip_type", Clip.CLIP_TYPE_TEXT);
				startActivity(intent);
				break;

			case 1:
				intent.putExtra("clip_type", Clip.CLIP_TYPE_URL);
				startActivity(intent);
				break;

			case 2:
				intent.putExtra("clip_type", Clip.CLIP_TYPE_SNIPPET);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	protected ProgressDialog mBusy;

	public void showLoading(boolean show)
	{
		if (show)
		{
			// The dialog is indeterminate and cancelable; each call with true replaces the
			// reference, so only the latest dialog can be dismissed later.
			mBusy = ProgressDialog.show(this, null, getText(R.string.msg_loading), true, true);
		}
		else
		{
			if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		// Dismisses a progress dialog that is still showing before the activity window goes away.
		showLoading(false);
		mBusy = null;

		try
		{
			// Exceptions from destroy are printed and ignored so that super.onDestroy still runs.
			mBilling.destroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
