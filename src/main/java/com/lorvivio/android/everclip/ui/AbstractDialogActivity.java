/*
 * Base for activities shown as floating dialogs. onCreate picks a theme from the dialog type
 * before the window is built, then initDimension dims what lies behind and sizes the window. It
 * sizes it again on every configuration change. Subclasses choose the type through the onCreate
 * overloads, which store it in mDialogType before the shared boolean overload reads it. onStart
 * and onStop report the activity to Google Analytics.
 */
package com.lorvivio.android.everclip.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.util.AndroidUtils;

public class AbstractDialogActivity extends SherlockFragmentActivity {
    
    public static int DIALOG_WRAP_CONTENT = 1;
    public static int DIALOG_FILL_CONTENT = 2;
    public static int DIALOG_WHEN_LARGE   = 3;
    
    /**
     * Read by both the boolean onCreate and initDimension. An overload that takes a type must set
     * it before the boolean overload runs, or the wrap-content default applies.
     */
    private int mDialogType = DIALOG_WRAP_CONTENT;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, true);
    }
    
    protected void onCreate(Bundle savedInstanceState, int dialogType) {
        mDialogType = dialogType;
        
        onCreate(savedInstanceState, true);
    }
    
    protected void onCreate(Bundle savedInstanceState, int dialogType, boolean useTheme) {
        mDialogType = dialogType;
        onCreate(savedInstanceState, useTheme);
    }
    
    /**
     * setTheme must come before super.onCreate so the theme is in place before any view is
     * inflated. DIALOG_WHEN_LARGE on anything but a Honeycomb-or-later tablet gets the ordinary
     * AppTheme instead of the dialog theme. With useTheme false, no theme is set here.
     */
    protected void onCreate(Bundle savedInstanceState, boolean useTheme) {
        boolean isTablet = AndroidUtils.isHoneycomb() && getResources().getBoolean(R.bool.isTablet);
        
        if (useTheme) {
            if (mDialogType == DIALOG_WHEN_LARGE && !isTablet) {
                setTheme(R.style.AppTheme);
            } else {
                setTheme(R.style.AppTheme_Dialog);
            }
        }
        super.onCreate(savedInstanceState);
        initDimension();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rerun because the screen width and orientation that the window size is built from change
        // with the configuration.
        initDimension();
    }
    
    /**
     * Width starts as the screen width minus dialog_border_min passed through dipToPixel. For
     * example, a 1080 px screen and a border that converts to 96 give 984. The wrap type also caps
     * this at the converted dialog_border_max on Honeycomb tablets and wraps the height; the fill
     * type skips the cap.
     */
    public void initDimension() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        
        if (mDialogType == DIALOG_FILL_CONTENT) {
            int width = AndroidUtils.getScreenWidth(this)
                    - AndroidUtils.dipToPixel(this, getResources().getInteger(R.integer.dialog_border_min));
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setLayout(width, height);
        } else if (mDialogType == DIALOG_WHEN_LARGE) {
            boolean isTablet = AndroidUtils.isHoneycomb() && getResources().getBoolean(R.bool.isTablet);
            
            int width = AndroidUtils.getScreenWidth(this);
            // A WHEN_LARGE window on a phone held upright keeps the full screen width and, with
            // MATCH_PARENT height, covers the screen. Tablets and landscape get the border, and on
            // Honeycomb tablets the cap.
            if (isTablet || !AndroidUtils.isOrientationPortrait(this)) {
                width -= AndroidUtils.dipToPixel(this, getResources().getInteger(R.integer.dialog_border_min));
                if (AndroidUtils.isHoneycombTablet(this)) {
                    width = Math.min(width,
                            AndroidUtils.dipToPixel(this, getResources().getInteger(R.integer.dialog_border_max)));
                }
            }
            getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            int width = AndroidUtils.getScreenWidth(this)
                    - AndroidUtils.dipToPixel(this, getResources().getInteger(R.integer.dialog_border_min));
            if (AndroidUtils.isHoneycombTablet(this)) {
                width = Math.min(width,
                        AndroidUtils.dipToPixel(this, getResources().getInteger(R.integer.dialog_border_max)));
            }
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
