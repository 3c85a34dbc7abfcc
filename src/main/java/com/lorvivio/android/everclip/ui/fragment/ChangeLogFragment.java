/*
 * Shows the change log the same way AboutFragment shows the about page, reusing the same layout.
 * It loads the remote updates page and falls back to a packaged asset on error. Links are routed
 * between the view and an external app, and a progress bar follows page load progress.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorvivio.android.everclip.R;
import com.lorvivio.android.util.ActivityUtils;

public class ChangeLogFragment extends Fragment {


    /**
     * Tried first; any load error makes onReceivedError switch to CHANGELOG_FILE.
     */
    public static final String CHANGELOG_URL = "https://app-maker.example/everclip/updates";
    public static final String CHANGELOG_FILE = "file:///android_asset/html/changelog.html";

    private WebView mWebView;
    private ProgressBar mProgress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.welcome_fragment, container, false);

        mProgress = (ProgressBar) root.findViewById(R.id.progress_bar);
        mWebView= (WebView) root.findViewById(R.id.body);
        mWebView.setWebViewClient(new BodyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new BodyWebChromeClient());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        // Loading happens only after onCreateView has created the WebView and attached both
        // clients.
        mWebView.loadUrl(CHANGELOG_URL);
    }


    private class BodyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://market.android.com/details?id=") || url.startsWith("market:"))
                ActivityUtils.openInBrowser(getActivity(), url);
            else if (url.startsWith("https://"))
                view.loadUrl(url);
            else
                ActivityUtils.openInBrowser(getActivity(), url);
            // True for all branches, so the WebView never performs the original navigation itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // fall back to the bundled page when offline
            view.loadUrl(CHANGELOG_FILE);
        }
    }

    private class BodyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Returning false declines requests to open a new window.
            return false;

        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (mProgress != null) {
                // Progress 0 becomes 1, so a just-started load still shows a visible bar.
                if (progress == 0)
                    progress = 1;
                mProgress.setProgress(progress);
                // At 100 the bar is made INVISIBLE, so its space is kept and the page below does
                // not jump.
                if (progress == 100)
                    mProgress.setVisibility(View.INVISIBLE);
                else
                    mProgress.setVisibility(View.VISIBLE);
            }
        }

        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }

        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true reports page console messages as handled here.
            return true;
        }
    }
}
