/*
 * Shows an upgrade screen: a pager of five pages, each a WebView showing a bundled HTML page, with
 * tab titles drawn by a PagerTabStrip, plus buy and close buttons. Buy opens the store page of the
 * pro package through ActivityUtils, and close and the up button finish the activity.
 */
package com.lorvivio.android.everclip.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.util.ActivityUtils;

public class UpgradeActivity extends AbstractDialogActivity implements View.OnClickListener {

	PagerTabStrip		mTabStrip;

	ViewPager			mViewPager;
	TabsAdapter			mTabsAdapter;

	// ================================================================================
	// Event Handler
	// ================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTabStrip = (PagerTabStrip) findViewById(R.id.tabs);
		mTabStrip.setDrawFullUnderline(true);
		mTabStrip.setTabIndicatorColorResource(R.color.holo_blue_dark);
		mTabStrip.setNonPrimaryAlpha(.5f);
		mTabStrip.setTextSpacing(25);
		mTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Titles are read from string resources when the adapter is constructed.
		mTabsAdapter = new TabsAdapter();
		mViewPager.setAdapter(mTabsAdapter);

		findViewById(R.id.buy).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			result = true;
			finish();
			break;
		// Other items return false without calling the superclass.
		default:
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.buy:
			// open everclip pro in the market
			ActivityUtils.startMarketApp(this, "com.lorvivio.android.everclippro");
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class TabsAdapter extends PagerAdapter {

		/**
		 * The length of this array is the page count, five, and each page's title is at the same
		 * index as its numbered asset file minus one.
		 */
		public final String[]	titles	= {	getString(R.string.upgrade_premium),
											getString(R.string.upgrade_no_advertising),
											getString(R.string.upgrade_no_limit),
											getString(R.string.upgrade_notebooks_tags),
											getString(R.string.upgrade_support)};

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the WebView itself as the key object, so an identity
			// comparison is enough.
			return view == object;
		}

		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WebView webView = new WebView(UpgradeActivity.this);
			// Positions are zero-based and file names one-based: position 0 loads upgrade_1.html
			// and position 4 loads upgrade_5.html.
			webView.loadUrl("file:///android_asset/html/upgrade_" + (position + 1) + ".html");
			container.addView(webView);
			return webView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removes the page's WebView once the pager drops that position; a new one is built if
			// the page is shown again.
			container.removeView((View) view);
		}
	}

}
