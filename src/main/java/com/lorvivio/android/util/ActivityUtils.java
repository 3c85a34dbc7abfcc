package com.lorvivio.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts browser, mail, dialer, share and market activities, also from a service. */
public class ActivityUtils {

    public static void openInBrowser(Context c, String url) {
        start(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendMail(Context c, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
        start(c, intent);
    }

    public static void startDial(Context c, String number) {
        start(c, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void sendTo(Context c, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(c, Intent.createChooser(intent, null));
    }

    public static void startMarketApp(Context c, String pkg) {
        start(c, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
    }

    // NEW_TASK is needed when starting from a service or the application context.
    private static void start(Context c, Intent intent) {
        if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AndroidUtils.showToast(c, e.getLocalizedMessage());
        }
    }
}
