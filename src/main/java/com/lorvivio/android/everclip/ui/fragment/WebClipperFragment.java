/*
 * Edits an existing link clip or creates a new one. onActivityCreated fills the title and url
 * fields, either from the stored clip named by the clip_id argument or from the url argument, and
 * can load the url into the preview. Edits are written to the database when the fragment is
 * destroyed, through saveLink. saveLink updates a stored clip only when a field changed, and
 * otherwise inserts a new clip. saveToEvernote and share send the current field values out as a
 * note or as plain text.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.util.AndroidUtils;

/**
 * Editor for a link clip (type 2): a title and the url, stored as the clip's data. The page can
 * be previewed below the fields.
 */
public class WebClipperFragment extends ClipperFragment {

    /**
     * Null while the fragment edits a new link, in which case saveLink inserts instead of
     * updating.
     */
    private Clip mClip;
    private String mTitle;
    private String mUrl;

    private EditText mTitleText;
    private EditText mUrlText;
    private TextView mHintText;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_clipper_fragment, container, false);
        mTitleText = (EditText) v.findViewById(R.id.title);
        mUrlText = (EditText) v.findViewById(R.id.url);
        mHintText = (TextView) v.findViewById(R.id.hint);
        mWebView = (WebView) v.findViewById(R.id.preview);
        // pages open inside the preview, not in a browser
        mWebView.setWebViewClient(new WebViewClient());

        initAdView((LinearLayout) v.findViewById(R.id.ad));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            // A clip_id of 0 or no clip_id means there is no stored clip; only positive ids are
            // looked up.
            long clipId = extras.getLong("clip_id", 0);
            if (clipId > 0) {
                mClip = Clip.getClipById(getActivity(), clipId, true);
            }
            mUrl = extras.getString("url");
        }

        // A stored link overrides the url from the arguments.
        if (mClip != null) {
            // mTitle is set only from a stored clip, so for a new link the title field is given
            // null and starts empty.
            mTitle = mClip.title;
            mUrl = mClip.content;
        }

        mTitleText.setText(mTitle);
        mUrlText.setText(mUrl);

        Context c = getActivity().getApplicationContext();
        mHintText.setVisibility(Prefs.isHelpMessages(c) ? View.VISIBLE : View.GONE);

        // The page loads only when auto preview is on and there is a url. Otherwise the view is
        // hidden and no page is fetched.
        if (Prefs.isAutoPreview(c) && !TextUtils.isEmpty(mUrl)) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(mUrl);
        } else {
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public void saveToEvernote() {
        String title = mTitleText.getText().toString().trim();
        String url = mUrlText.getText().toString().trim();
        // With an empty title, the url also serves as the link text, while the title passed to
        // saveNote stays empty.
        String text = TextUtils.isEmpty(title) ? url : title;

        String content = "<a href=\"" + url + "\">" + text + "</a>";
        // No stream is passed, and true marks the content as HTML.
        AppHelper.saveNote(getActivity(), title, content, null, url, true);
    }

    @Override
    public void share() {
        // Unlike saveToEvernote, these values are not trimmed.
        String title = mTitleText.getText().toString();
        String url = mUrlText.getText().toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.txt_share)));
    }

    //
    // save and create clip
    //
    public void saveLink() {
        // Returns early when the fragment is no longer attached, because a Context is needed to
        // reach the database.
        if (getActivity() == null) return;

        Context c = getActivity().getApplicationContext();
        String title = mTitleText.getText().toString().trim();
        String url = mUrlText.getText().toString().trim();

        // A link without a url is not saved, and a stored link keeps its values.
        if (TextUtils.isEmpty(url)) return;

        if (mClip != null) {
            // A null stored field counts as empty, so a clip with no title and an empty title
            // field is not seen as changed.
            String oldTitle = (mClip.title == null) ? "" : mClip.title;
            String oldUrl = (mClip.content == null) ? "" : mClip.content;

            // Only a changed title or url triggers a write and the toast, so closing without edits
            // writes nothing. The clip keeps its stored type.
            if (!title.equals(oldTitle) || !url.equals(oldUrl)) {
                // update Clip
                AppVar.getSharedDbManager(c).updateClip(mClip.id, mClip.type, title, url, null);
                AndroidUtils.showToast(getActivity(), R.string.msg_saved);
            }
        } else {
            // insert Clip, type 2: link
            AppVar.getSharedDbManager(c).insertClip(Clip.CLIP_TYPE_URL, title, url, null);
            AndroidUtils.showToast(getActivity(), R.string.msg_saved);
        }
    }

    @Override
    public void onDestroy() {
        // saved before super.onDestroy while the views still hold the edited text
        saveLink();
        super.onDestroy();
    }
}
