/*
 * Displays the help page bundled in the app's assets in a full-screen WebView, with an up button
 * that closes the screen.
 */
package com.lorvivio.android.everclip.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the bundled help page.
 */
public class HelpActivity extends BaseActivity {

    public static final String HELP_FILE = "file:///android_asset/html/help.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so BaseActivity applies the language before the action bar
        // and the WebView are created.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = new WebView(this);
        // links inside the help page stay in this view
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(HELP_FILE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
