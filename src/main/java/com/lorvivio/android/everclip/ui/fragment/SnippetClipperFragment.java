/*
 * Edits a snippet, an abbreviation paired with content, either new or loaded from the clip_id
 * argument. The existing snippets are loaded once for the duplicate check, and watchers show
 * errors on both fields as the user types. Nothing is saved by an explicit action: onDestroy calls
 * saveSnippet, which validates the trimmed text, then updates the edited clip if it changed or
 * inserts a new snippet, and announces the new clip. AppVar.editing is set in onCreate and cleared
 * in onDestroy.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.util.AndroidUtils;

import java.util.Map;

public class SnippetClipperFragment extends ClipperFragment {
	
	/**
	 * Initial values taken from the arguments; replaced by the edited clip's fields when a clip is
	 * loaded.
	 */
	private String mAbbr;
	private String mContent;
	/**
	 * Clip being edited; null means saveSnippet inserts a new snippet.
	 */
	private Clip mClip;
	
	private EditText mAbbrText;
	private EditText mContentText;

	/**
	 * Snippets loaded once in onCreate; its keys are checked for duplicate abbreviations.
	 */
	private Map<String, String> mSnippets;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppVar.editing = true;
        
        mSnippets = AppVar.getSharedDbManager(getActivity()).getSnippets();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.snippet_clipper_fragment, container, false);
		mAbbrText = (EditText) v.findViewById(R.id.title);
		mContentText = (EditText) v.findViewById(R.id.content);
		
		mAbbrText.addTextChangedListener(new TextWatcher() {
	        
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Live check; a null result clears the field's error.
	        	mAbbrText.setError(validateAbbreviation(s.toString()));
	        }
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        
	        @Override
	        public void afterTextChanged(Editable s) { }
	    });
		
		mContentText.addTextChangedListener(new TextWatcher() {
	        
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	mContentText.setError(validateContent(s.toString()));
	        }
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        
	        @Override
	        public void afterTextChanged(Editable s) { }
	    });
		
		initAdView((LinearLayout) v.findViewById(R.id.ad));
		
		return v;
	}
	
	/**
	 * Checks in order: non-empty, only digits, ASCII letters, underscore and #, at least 3
	 * characters, then not already a key in mSnippets. "a-" fails on its characters before length
	 * is checked, and "ab" fails on length. When editing, the clip's own title is exempt from the
	 * duplicate check. Returns null when valid.
	 */
	private String validateAbbreviation(String text) {
		if (TextUtils.isEmpty(text)) {
			return getString(R.string.snippet_error_empty);
		} else if (!text.matches("[0-9A-Za-z_#]*")) {
			return getString(R.string.snippet_error_invalid_characters);
		} else if (text.length() < 3) {
			return getString(R.string.snippet_error_min_length);
		} else {
			if (mClip == null) {
				if (mSnippets != null && mSnippets.containsKey(text)) {
					return getString(R.string.snippet_error_already_exists);
				}
			} else {
				if (!text.equals(mClip.title) && mSnippets != null && mSnippets.containsKey(text)) {
					return getString(R.string.snippet_error_already_exists);
				}
			}
		}
		return null;
	}
	
	private String validateContent(String text) {
		if (TextUtils.isEmpty(text)) {
			return getString(R.string.snippet_error_empty);
		}
		return null;
	}
	
	/**
	 * Checks the untrimmed field text; true only when both fields pass.
	 */
	public boolean validateSnippet() {
		String text = mAbbrText.getText().toString();
		String err = validateAbbreviation(text);
		if (err == null) {
			text = mContentText.getText().toString();
			err = validateContent(text);
			if (err == null) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * OK finishes the activity, and onDestroy then saves only if both fields are valid; Cancel
	 * only closes the dialog.
	 */
	public void showCloseConfirmation() {
		if (getActivity() == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.snippet_error_dialog)
	           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// canceled
			}
	       })
	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
	   	});
		builder.create().show();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle extras = getArguments();
		// A clip_id above 0 loads an existing clip, whose title and content override the title and
		// content arguments.
		if (extras != null) {
			long clipId = extras.getLong("clip_id", 0);
			if (clipId > 0) {
				mClip = Clip.getClipById(getActivity(), clipId, true);
			}
			mAbbr = extras.getString("title");
			mContent = extras.getString("content");
		}
		if (mClip != null) {
			mAbbr = mClip.title;
			mContent = mClip.content;
		}
		
		// Setting the text fires the watchers, so empty or invalid values show their errors at
		// once.
		mAbbrText.setText(mAbbr);
		mContentText.setText(mContent);
	}
	
	@Override
	public void saveToEvernote() {
		// not used
	}

	@Override
	public void share() {
		// not used
	}
	
	public void saveSnippet() {
		if (getActivity() == null) return;
		Context c = getActivity().getApplicationContext();
		
		// Values are trimmed before validation, so surrounding spaces don't count; invalid input
		// returns without saving.
		String abbr = mAbbrText.getText().toString().trim();
		String content = mContentText.getText().toString().trim();
		if (validateAbbreviation(abbr) != null) return;
		if (validateContent(content) != null) return;
		
		if (mClip != null) {
			// Null stored fields compare as empty; an existing snippet is rewritten, keeping its
			// id and type, only when the abbreviation or content changed.
			String oldTitle = mClip.title == null ? "" : mClip.title;
			String oldContent = mClip.content == null ? "" : mClip.content;
			if (!abbr.equals(oldTitle) || !content.equals(oldContent)) {
				AppVar.getSharedDbManager(c).updateClip(mClip.id, mClip.type, abbr, content, null);
				AndroidUtils.showToast(getActivity(), R.string.msg_saved);
			}
		} else {
			// type 3: snippet
			AppVar.getSharedDbManager(c).insertClip(Clip.CLIP_TYPE_SNIPPET, abbr, content, null);
			AndroidUtils.showToast(getActivity(), R.string.msg_saved);
		}
		// Runs after every save that passes validation, even when an edited snippet was left
		// unchanged.
		AppHelper.notifyNewClip(c);
	}
	
	@Override
	public void onDestroy() {
		// The flag is cleared and the snippet saved on destroy, so leaving the screen by any path
		// stores valid input.
		AppVar.editing = false;
		saveSnippet();
		super.onDestroy();
	}
}
