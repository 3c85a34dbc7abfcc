package com.lorvivio.android.everclip.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.lorvivio.android.everclip.ui.fragment.AboutFragment;
import com.lorvivio.android.everclip.ui.fragment.ChangeLogFragment;

/**
 * Shows the about page, or the change log when started with the extra "startChangeLog" = true.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            boolean changeLog = getIntent().getBooleanExtra("startChangeLog", false);
            Fragment fragment = changeLog ? new ChangeLogFragment() : new AboutFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
