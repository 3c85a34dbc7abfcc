// Stand-in for the Evernote Android SDK's EvernoteSession: the sign-in state lives in a
// SharedPreferences file of its own, and the note store is LocalNoteStore on this machine.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {
    public static final int REQUEST_CODE_OAUTH = 14390;

    private static final String PREFS_NAME = "evernote_session";
    private static final String KEY_LOGGED_IN = "logged_in";

    private static EvernoteSession sInstance;

    private final Context mContext;
    private final ClientFactory mClientFactory;

    private EvernoteSession(Context appContext) {
        mContext = appContext;
        mClientFactory = new ClientFactory(this, new LocalNoteStore(appContext));
    }

    /** One session per process, on the application context (a new application gets a new one). */
    public static synchronized EvernoteSession getInstance(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new EvernoteSession(app);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    /** Called by EvernoteOAuthActivity once the sign-in is done. */
    void setLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean(KEY_LOGGED_IN, loggedIn).commit();
    }

    /** Starts the sign-in screen; the result comes back to the activity with REQUEST_CODE_OAUTH. */
    public void authenticate(Context ctx) {
        if (ctx instanceof Activity) {
            ((Activity) ctx).startActivityForResult(new Intent(ctx, EvernoteOAuthActivity.class),
                    REQUEST_CODE_OAUTH);
        }
    }

    public void logOut(Context ctx) throws InvalidAuthenticationException {
        if (!isLoggedIn()) {
            throw new InvalidAuthenticationException("Not logged in to Evernote");
        }
        setLoggedIn(false);
    }

    public ClientFactory getClientFactory() {
        return mClientFactory;
    }
}
