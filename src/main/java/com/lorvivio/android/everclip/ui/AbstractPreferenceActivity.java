package com.lorvivio.android.everclip.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.lorvivio.android.everclip.AppHelper;

/**
 * Base of the settings screens. The chosen language is applied before the views are created.
 */
public abstract class AbstractPreferenceActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.changeToLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
