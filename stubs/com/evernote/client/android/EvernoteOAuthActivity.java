// Stand-in for the Evernote Android SDK's EvernoteOAuthActivity: there is no Evernote server here,
// so the sign-in succeeds at once, with no password, and returns RESULT_OK.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvernoteSession.getInstance(this).setLoggedIn(true);
        setResult(RESULT_OK);
        finish();
    }
}
