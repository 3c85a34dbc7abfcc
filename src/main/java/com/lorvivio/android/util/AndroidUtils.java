package com.lorvivio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.lorvivio.android.everclip.R;

/** Toasts, error logging, SDK level checks and screen measures. */
public class AndroidUtils {

    /** Shows a short toast; safe from any thread since it posts to the main looper. */
    public static void showToast(Context c, final CharSequence text) {
        Context app = c.getApplicationContext();
        final Context ctx = app != null ? app : c;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Context c, int resId) {
        showToast(c, c.getText(resId));
    }

    public static void onError(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isHoneycombTablet(Context c) {
        return isHoneycomb() && c.getResources().getBoolean(R.bool.isTablet);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dipToPixel(Context c, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                c.getResources().getDisplayMetrics()));
    }

    public static boolean isOrientationPortrait(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The app's version name, or null when it is unknown. */
    public static String getVersionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
