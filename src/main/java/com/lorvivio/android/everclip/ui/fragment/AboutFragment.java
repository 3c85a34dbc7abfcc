/*
 * Shows the about page in a WebView, trying the remote page first and switching to a packaged
 * asset when loading fails. The WebViewClient decides which links stay in the view and which go
 * out through ActivityUtils.openInBrowser. The WebChromeClient drives the progress bar from load
 * progress.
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

public class AboutFragment extends Fragment {


    /**
     * Remote page loaded first; ABOUT_FILE is what onReceivedError switches to.
     */
    public static final String ABOUT_URL = "https://app-maker.example/everclip";
    public static final String ABOUT_FILE = "file:///android_asset/html/about.html";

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
        // Loading waits until onActivityCreated, after onCreateView has attached both clients; the
        // clients use getActivity() when routing links.
        mWebView.loadUrl(ABOUT_URL);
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
            // Returning true in every branch stops the WebView from loading the URL itself, so
            // only the branch above acts.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // fall back to the bundled page when offline
            view.loadUrl(ABOUT_FILE);
        }
    }

    private class BodyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return false;

        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (mProgress != null) {
                // A reported 0 is raised to 1, so the bar shows a sliver rather than an empty
                // track.
                if (progress == 0)
                    progress = 1;
                mProgress.setProgress(progress);
                // INVISIBLE keeps the bar's layout space, so the page does not shift once loading
                // reaches 100.
                if (progress == 100)
                    mProgress.setVisibility(View.INVISIBLE);
                else
                    mProgress.setVisibility(View.VISIBLE);
            }
        }

        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }

        /**
         * Returning true marks page console messages as handled by this client.
         */
        public boolean onConsoleMessage(ConsoleMessage cm) {
            return true;
        }
    }
}
