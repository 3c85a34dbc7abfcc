package com.lorvivio.android.everclip.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvivio.android.everclip.AppHelper;

/**
 * Base of the app's fragment activities. The chosen language is applied before the views are
 * created.
 */
public class BaseActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.changeToLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
