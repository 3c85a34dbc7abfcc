/*
 * Base for the clip editor fragments: subclasses supply saving and sharing, and this class adds
 * optional ads. initAdView needs an attached activity and does nothing for premium users.
 * Otherwise it may request an interstitial that is shown as soon as it has loaded, and it adds a
 * banner to the given layout. The banner then follows the fragment's resume, pause and destroy
 * callbacks.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorvivio.android.everclip.Prefs;

public abstract class ClipperFragment extends Fragment {

	public static final int REQUEST_SAVE_NOTE		= 1;
	
	public abstract void saveToEvernote();
	public abstract void share();
	
	private InterstitialAd mInterstitial;
	public AdView mAdView;
	
	public void initAdView(LinearLayout layout) {
		if (getActivity() == null) return;
		final Context c = getActivity().getApplicationContext();
		if (Prefs.hasPremiumAccess(c)) {
			return;
		}
		// Any failure while setting up ads is swallowed, leaving the screen without them.
		try {
			// The interstitial is requested only when the preferences allow it.
			if (Prefs.showInterstitial(c)) {
				mInterstitial = new InterstitialAd(getActivity());
				mInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
				mInterstitial.setAdListener(new AdListener() {
					
					public void onAdLoaded() {
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
					
					public void onAdOpened() {
        				// WebView.resumeTimers acts on every WebView in the process, so a new
        				// instance is enough to make the call.
        				WebView wv = new WebView(c);
        				wv.resumeTimers();
        			}
					
					public void onAdLeftApplication() {
						// postpone the next interstitial by one week
						Prefs.setNextInterstitialShowTime(c, System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
						
					}
				});
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitial.loadAd(adRequest);
			}
			// A null layout skips the banner but still allows the interstitial.
			if (layout != null) {
				mAdView = new AdView(getActivity());
	        	mAdView.setAdSize(AdSize.SMART_BANNER);
	        	mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
	        	layout.addView(mAdView);
	        	AdRequest adRequest = new AdRequest.Builder().build();
	            mAdView.loadAd(adRequest);
			}
		} catch (Throwable t) {}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}
	
	@Override
	public void onPause() {
		// The banner is paused, and in onDestroy destroyed, before the superclass call.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
}
