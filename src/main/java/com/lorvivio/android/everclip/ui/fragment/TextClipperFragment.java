/*
 * Edits one text clip and passes it on. onCreateView binds the title, content, attachment and
 * preview views, and expanding the sliding panel renders the content as Markdown into the WebView.
 * onActivityCreated relies on those views. It fills the fields from the fragment arguments, or
 * from the stored clip when a positive clip_id loads one, and shows the attached file path with an
 * image or file-type icon. saveToEvernote hands the edited text, converted to HTML, to
 * AppHelper.saveNote, and share sends it as plain text. onDestroy stores it in the local database
 * through saveNote, inserting a new clip or updating the loaded one.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.ui.view.SlidingUpPanelLayout;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.UrlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

import org.markdown4j.Markdown4jProcessor;

public class TextClipperFragment extends ClipperFragment implements View.OnClickListener {

    /**
     * Set only when the arguments carry a positive clip_id that loads a clip; null makes saveNote
     * insert instead of update, and makes share send no attachment.
     */
    private Clip mClip;
    private String mTitle;
    private String mContent;
    private String mStream;

    private EditText mTitleText;
    private EditText mContentText;
    private ImageView mImageView;
    private TextView mStreamText;
    private WebView mWebView;
    private SlidingUpPanelLayout mSlidingUpPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.text_clipper_fragment, container, false);
        mTitleText = (EditText) v.findViewById(R.id.title);
        mContentText = (EditText) v.findViewById(R.id.content);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mStreamText = (TextView) v.findViewById(R.id.stream);
        mWebView = (WebView) v.findViewById(R.id.preview);
        // onClick acts only on the image id, so the stream text's click falls through the switch.
        mImageView.setOnClickListener(this);
        mStreamText.setOnClickListener(this);

        mSlidingUpPanel = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
        mSlidingUpPanel.setShadowDrawable(getResources().getDrawable(R.drawable.shadow_above));
        mSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                // render the markdown content as a preview
                try {
                    // The preview is built only when the panel finishes expanding, so it shows the
                    // text as it was at that moment; later edits appear only after the panel is
                    // reopened.
                    String s = mContentText.getText().toString();
                    String htmlSrc = new Markdown4jProcessor().process(s);
                    mWebView.loadDataWithBaseURL(null, htmlSrc, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    // On a processing failure the WebView keeps whatever it showed before.
                    e.printStackTrace();
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
            }

            @Override
            public void onPanelAnchored(View panel) {
            }
        });

        initAdView((LinearLayout) v.findViewById(R.id.ad));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            // The default 0 stands for no clip; only positive ids are looked up.
            long clipId = extras.getLong("clip_id", 0);
            if (clipId > 0) {
                mClip = Clip.getClipById(getActivity(), clipId, true);
            }
            // These argument values survive only if no clip was loaded, because the block below
            // overwrites them.
            mTitle = extras.getString("title");
            mContent = extras.getString("content");
            mStream = extras.getString("stream");
        }

        // If the lookup returns null, the argument values stay in place.
        if (mClip != null) {
            mTitle = mClip.title;
            mContent = mClip.content;
            mStream = mClip.stream;
        }

        mTitleText.setText(mTitle);
        mContentText.setText(mContent);

        // Checks run in order: image, PDF, Word, PowerPoint, then a generic page icon. Without a
        // stream the image and path views keep their layout defaults.
        if (!TextUtils.isEmpty(mStream)) {
            if (UrlUtils.isImageLink(mStream)) {
                ImageLoader.getInstance().displayImage("file://" + mStream, mImageView);
            } else if (UrlUtils.isPdf(mStream)) {
                mImageView.setImageResource(R.drawable.page_white_acrobat);
            } else if (UrlUtils.isWordDocument(mStream)) {
                mImageView.setImageResource(R.drawable.page_white_word);
            } else if (UrlUtils.isPowerPoint(mStream)) {
                mImageView.setImageResource(R.drawable.page_white_powerpoint);
            } else {
                mImageView.setImageResource(R.drawable.page_white);
            }
            mImageView.setVisibility(View.VISIBLE);
            mStreamText.setText(mStream);
            mStreamText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void saveToEvernote() {
        // Reads the current edit fields, so unsaved edits are included.
        String title = mTitleText.getText().toString();
        String content = mContentText.getText().toString();

        // Empty content skips conversion; if conversion throws, the raw Markdown text is saved
        // unchanged.
        if (!TextUtils.isEmpty(content)) {
            try {
                content = new Markdown4jProcessor().process(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AppHelper.saveNote(getActivity(), title, content, mStream, null, false);
    }

    @Override
    public void share() {
        String title = mTitleText.getText().toString();
        String content = mContentText.getText().toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        // The attachment comes from the stored clip, so a stream passed only as an argument is not
        // attached.
        if (mClip != null && !TextUtils.isEmpty(mClip.stream)) {
            File file = new File(mClip.stream);
            Uri uri = Uri.fromFile(file);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // The type stays text/plain even when a file stream is attached.
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.txt_share)));
    }

    //
    // save and create clip
    //
    public void saveNote() {
        // When the fragment has no activity there is no context for the database or toast, so
        // nothing is saved.
        if (getActivity() == null) return;

        Context c = getActivity().getApplicationContext();
        String title = mTitleText.getText().toString().trim();
        String content = mContentText.getText().toString().trim();

        // Both values are trimmed, so whitespace-only text counts as empty: a title of "  " with
        // empty content saves nothing.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            // nothing to save
        } else {
            if (mClip != null) {
                // A null stored field compares as "", so an untouched empty field does not count
                // as a change.
                String oldTitle = (mClip.title == null) ? "" : mClip.title;
                String oldContent = (mClip.content == null) ? "" : mClip.content;

                if (!title.equals(oldTitle) || !content.equals(oldContent)) {
                    // update Clip
                    AppVar.getSharedDbManager(c).updateClip(mClip.id, mClip.type, title, content, mStream);
                    // The database write and the toast happen only when the title or content
                    // differs from the stored clip.
                    AndroidUtils.showToast(getActivity(), R.string.msg_saved);
                }

            } else {
                // insert Clip
                AppVar.getSharedDbManager(c).insertClip(Clip.CLIP_TYPE_TEXT, title, content, mStream);
                AndroidUtils.showToast(getActivity(), R.string.msg_saved);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Autosaves before the superclass teardown while the edit views are still held.
        saveNote();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The MIME type comes from the file URL; any failure, such as no app able to
                    // open it, is shown as a toast instead of crashing.
                    intent.setDataAndType(Uri.parse("file://" + mStream), UrlUtils.getMimeType("file://" + mStream));
                    startActivity(intent);
                } catch (Exception e) {
                    AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
                }
                break;
        }
    }


}
