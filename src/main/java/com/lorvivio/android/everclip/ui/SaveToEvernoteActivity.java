/*
 * Builds an Evernote note from the extras of the starting intent and saves it through the Evernote
 * note-store client. The extras are a title, content or a path to a file holding it, a file path
 * or image URL, and a source link. onCreate gathers these into a NoteData, or reuses one from the
 * last non-configuration instance, and fills the notebook spinner and tag box from cached
 * preferences. It starts Evernote sign-in when no session exists; after a successful sign-in,
 * updateEvernoteData fetches notebooks and tags into preferences and reloads both widgets. On
 * save, saveNote copies the widgets into NoteData, and EvernoteNoteCreator builds the Note off the
 * UI thread and then posts it. The mBusy progress dialog is shared by loading and saving.
 */
package com.lorvivio.android.everclip.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.Tag;
import com.evernote.thrift.transport.TTransportException;
import com.lorvivio.android.everclip.AppAPI;
import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.StringUtils;
import com.lorvivio.android.util.UrlUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SaveToEvernoteActivity extends AbstractDialogActivity implements
		View.OnClickListener {
	private static final String TAG = "SaveToEvernoteActivity";

	private Spinner mNotebooksSpinner;
	private MultiAutoCompleteTextView mTagsEdit;
	private EditText mTitleEdit;
	private Button mBtnAuth;
	private Button mBtnSave;
	private NoteData mNoteData;
	private List<String> mTags;
	private List<Notebook> mNotebooks = null;
	private EvernoteSession mEvernoteSession;
	private String mCurrentNotebook;

	protected ProgressDialog mBusy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving the dialog in any way counts as cancelled; only a successful createNote callback
		// switches this to RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.save_to_evernote);

		mNotebooksSpinner = (Spinner) findViewById(R.id.notebooks);
		mTagsEdit = (MultiAutoCompleteTextView) findViewById(R.id.tags);
		mTitleEdit = (EditText) findViewById(R.id.note_text);
		initNotebooks();
		initTags();

		mBtnAuth = (Button) findViewById(R.id.auth_button);
		mBtnAuth.setOnClickListener(this);
		mBtnSave = (Button) findViewById(R.id.save_button);
		mBtnSave.setOnClickListener(this);

		Intent intent = getIntent();
		// The retained object is cast straight to NoteData, so it keeps the note across a
		// configuration change instead of re-reading the extras.
		if (getLastNonConfigurationInstance() != null) {
			mNoteData = (NoteData) getLastNonConfigurationInstance();
		} else {
			String title = intent.getStringExtra("title");
			if (TextUtils.isEmpty(title)) {
				// "..." stands in for a missing title, the same placeholder saveNote uses when the
				// title box is emptied.
				title = "...";
			}
			String content = intent.getStringExtra("content");
			// When no inline content is given, the content is read from the file named by
			// content_stream; a missing file or read error leaves content unset.
			if (TextUtils.isEmpty(content)) {
				String contentStream = intent
						.getStringExtra("content_stream");
				if (!TextUtils.isEmpty(contentStream)) {
					File file = new File(contentStream);
					if (file.exists()) {
						try {
							content = IOUtilities.readFile(file);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			String stream = intent.getStringExtra("stream");
			String link = intent.getStringExtra("link");
			boolean isHtml = intent.getBooleanExtra("isHtml", false);

			mNoteData = new NoteData();
			mNoteData.title = title;
			mNoteData.content = prepareContent(content);
			mNoteData.stream = stream;
			mNoteData.isHtml = isHtml;
			mNoteData.url = link;
		}
		if (mNoteData != null && !TextUtils.isEmpty(mNoteData.title)) {
			mTitleEdit.setText(mNoteData.title);
		}

		mEvernoteSession = AppHelper.setupSession(this);
		if (!mEvernoteSession.isLoggedIn()) {
			mEvernoteSession.authenticate(this);
		}
	}

	/**
	 * Turns raw HTML into text that can sit inside the ENML wrapper. It drops map elements
	 * case-insensitively and escapes every ampersand that does not start an entity: "a & b"
	 * becomes "a &amp; b", while "&amp;" and "&#38;" stay as they are. It also replaces each
	 * backslash-quote pair with a single quote.
	 */
	public String prepareContent(String content) {
		return HtmlUtils.stripWhitespaces(content)
				.replaceAll("(?i)<map.*?</map>", "").replaceAll("&(?!#?\\w+;)", "&amp;")
				.replaceAll("\\\\\"", "'");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on every resume because the sign-in flow runs in another activity and may have
		// changed the session state.
		updateButtons();
	}

	/**
	 * Rebuilds the spinner from the cached notebook list; it runs at creation and again after each
	 * notebook fetch.
	 */
	private void initNotebooks() {
		Context c = getApplicationContext();
		mCurrentNotebook = Prefs.getCurrentNotebooks(c);
		mNotebooks = AppHelper.getNotebooks(c);

		if (mNotebooks != null && mNotebooks.size() > 0) {
			NotebooksAdapter notebookAdapter = new NotebooksAdapter(this,
					mNotebooks);
			notebookAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mNotebooksSpinner.setAdapter(notebookAdapter);
			// Falls back to the first entry when neither the saved GUID nor a default notebook is
			// found; e.g. a saved GUID matching the third notebook selects position 2.
			int pos = 0;
			for (int i = 0; i < mNotebooks.size(); i++) { // loops through all
															// the notebooks
				Notebook book = mNotebooks.get(i);
				if (mCurrentNotebook == null) {
					if (book.isDefaultNotebook()) {
						pos = i;
						break;
					}
				} else if (book.getGuid().equals(mCurrentNotebook)) {
					pos = i;
					break;
				}
			}
			mNotebooksSpinner.setSelection(pos);
		}
		// Without premium access the spinner stays visible but disabled, and saveNote ignores its
		// selection.
		if (!Prefs.hasPremiumAccess(c)) {
			mCurrentNotebook = null;
			mNotebooksSpinner.setEnabled(false);
		}

	}

	/**
	 * Tag suggestions are offered only with premium access; the last saved tags are pre-filled
	 * only when a cached tag list exists.
	 */
	private void initTags() {
		Context c = getApplicationContext();
		if (Prefs.hasPremiumAccess(c)) {
			mTags = AppHelper.getTags(c);

			if (mTags != null && mTags.size() > 0) {
				ArrayAdapter<String> tagAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, mTags);
				mTagsEdit.setAdapter(tagAdapter);
				mTagsEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
				mTagsEdit.setText(Prefs.getLastSavedTags(c));
			}
		} else {
			mTagsEdit.setEnabled(false);
		}
	}

	/**
	 * Save is enabled only while signed in and holding non-empty content; the auth button doubles
	 * as login or logout depending on the session.
	 */
	private void updateButtons() {
		if (mEvernoteSession.isLoggedIn()) {
			mBtnAuth.setText(R.string.txt_logout);
			if (mNoteData != null
					&& !TextUtils.isEmpty(mNoteData.content)) {
				mBtnSave.setEnabled(true);
			} else {
				mBtnSave.setEnabled(false);
			}
		} else {
			mBtnAuth.setText(R.string.txt_login);
			mBtnSave.setEnabled(false);
		}
	}

	/**
	 * Toggles the session: logs out and clears the app's session data when signed in, otherwise
	 * starts OAuth, whose result arrives in onActivityResult.
	 */
	public void startAuth() {
		Context c = getApplicationContext();
		if (mEvernoteSession.isLoggedIn()) {
			try {
				mEvernoteSession.logOut(c);
				AppHelper.logoutSession(c);
				updateButtons();
			} catch (InvalidAuthenticationException e) {
				// A failed logout leaves the buttons unchanged, since updateButtons is skipped.
				e.printStackTrace();
			}
		} else {
			mEvernoteSession.authenticate(this);
		}
	}

	/**
	 * Called when the sign-in process completes. On success the buttons and
	 * the cached notebooks and tags are refreshed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case EvernoteSession.REQUEST_CODE_OAUTH:
			if (resultCode == Activity.RESULT_OK) {
				updateButtons();
				updateEvernoteData();
			}
			break;
		}
	}

	/**
	 * The notebook and tag requests complete independently and in any order; each callback sets
	 * its own flag, and the progress dialog is dismissed only once both are true.
	 */
	boolean dismissNotebook = false;
	boolean dismissTag = false;

	private void updateEvernoteData() {
		Context c = getApplicationContext();
		if (!mEvernoteSession.isLoggedIn()) {
			// When signed out, the cached lists are cleared instead of fetched.
			Prefs.setEvernoteTags(c, null);
			Prefs.setEvernoteNotebooks(c, null);
		} else {
			dismissNotebook = false;
			dismissTag = false;
			// The dialog is indeterminate and cancelable, so the user can dismiss it before both
			// requests finish.
			mBusy = ProgressDialog.show(this, null,
					getText(R.string.msg_loading_data), true, true);
			try {
				AsyncNoteStoreClient client = mEvernoteSession
						.getClientFactory().createNoteStoreClient();
				client.listNotebooks(new OnClientCallback<List<Notebook>>() {
					@Override
					public void onSuccess(List<Notebook> data) {
						// save notebooks to preferences
						Context c = getApplicationContext();
						StringBuilder builder = new StringBuilder();
						boolean first = true;
						for (Notebook notebook : data) {
							if (first) {
								first = false;
							} else {
								builder.append(";");
							}
							// Cached format: entries separated by ";", fields by ","; e.g.
							// "g1,Work%20Notes,true;g2,Home,false". Uri.encode turns commas and
							// semicolons inside names into %2C and %3B, so names cannot break the
							// separators.
							builder.append(notebook.getGuid()).append(",")
									.append(Uri.encode(notebook.getName())).append(",")
									.append(notebook.isDefaultNotebook() ? "true" : "false");
						}
						Prefs.setEvernoteNotebooks(c, builder.toString());

						dismissNotebook = true;
						initNotebooks();
						if (mBusy != null && mBusy.isShowing()
								&& dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
					}

					@Override
					public void onException(Exception e) {
						// A failed fetch still counts as finished, and initNotebooks reloads
						// whatever is already cached so the dialog can close.
						dismissNotebook = true;
						initNotebooks();
						if (mBusy != null && mBusy.isShowing()
								&& dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
						AndroidUtils.showToast(c, e.getLocalizedMessage());
					}
				});
				client.listTags(new OnClientCallback<List<Tag>>() {
					@Override
					public void onSuccess(List<Tag> data) {
						// save tags to preferences
						Context c = getApplicationContext();
						StringBuilder builder = new StringBuilder();
						boolean first = true;
						for (Tag tag : data) {
							if (first) {
								first = false;
							} else {
								builder.append(";");
							}
							// Tags are cached as GUID and URI-encoded name pairs in the same
							// separator scheme as notebooks.
							builder.append(tag.getGuid()).append(",")
									.append(Uri.encode(tag.getName()));
						}
						Prefs.setEvernoteTags(c, builder.toString());
						dismissTag = true;
						initTags();
						if (mBusy != null && mBusy.isShowing()
								&& dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
					}

					@Override
					public void onException(Exception e) {
						dismissTag = true;
						initTags();
						if (mBusy != null && mBusy.isShowing()
								&& dismissNotebook && dismissTag) {
							mBusy.dismiss();
						}
						AndroidUtils.showToast(c, e.getLocalizedMessage());
					}
				});
			} catch (TTransportException e) {
				e.printStackTrace();
				AndroidUtils.showToast(c, e.getLocalizedMessage());
				if (mBusy != null && mBusy.isShowing()) {
					mBusy.dismiss();
				}
			}
		}
	}

	/**
	 * Returns silently if signed out or if there is no content, which matches the disabled state
	 * set by updateButtons.
	 */
	public void saveNote() {
		if (!mEvernoteSession.isLoggedIn())
			return;
		if (mNoteData == null || mNoteData.content == null) {
			return;
		}
		mNoteData.title = mTitleEdit.getText().toString().trim();
		if (TextUtils.isEmpty(mNoteData.title)) {
			mNoteData.title = "...";
		}
		// The tag text is stored as typed, so the next dialog pre-fills it.
		mNoteData.tags = mTagsEdit.getText().toString();
		Prefs.setLastSavedTags(this, mNoteData.tags);
		Notebook notebook = (Notebook) mNotebooksSpinner.getSelectedItem();
		// A notebook GUID is set only with premium access; otherwise the note goes out with no
		// notebook GUID.
		if (Prefs.hasPremiumAccess(this) && notebook != null) {
			mNoteData.notebook = notebook.getGuid();
		}
		// A fresh task is needed per click because an AsyncTask instance can be executed only
		// once.
		new EvernoteNoteCreator().execute(mNoteData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auth_button:
			startAuth();
			break;
		case R.id.save_button:
			saveNote();
			break;
		}

	}

	@Override
	public void onDestroy() {
		// Closing the dialog here keeps it from outliving the activity window.
		if (mBusy != null && mBusy.isShowing())
			mBusy.dismiss();
		mBusy = null;
		super.onDestroy();
	}

	/**
	 * doInBackground assembles the Note off the UI thread; onPostExecute hands it to the
	 * asynchronous note-store client, whose callbacks finish or keep the activity.
	 */
	private class EvernoteNoteCreator extends AsyncTask<NoteData, Void, Note> {
		/**
		 * Holds the message of a client-creation failure from onPostExecute.
		 */
		private String mError = "";

		@Override
		protected void onPreExecute() {
			mBusy = ProgressDialog.show(SaveToEvernoteActivity.this, null,
					getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Note doInBackground(NoteData... args) {
			if (args == null || args.length == 0) {
				return null;
			}
			NoteData n = args[0];
			Note note = new Note();
			note.setTitle(n.title.trim());

			if (!TextUtils.isEmpty(mNoteData.stream)) {
				boolean isAttachment = true;
				// A stream starting with "http" is downloaded to the cache as a timestamped PNG.
				// On success the stream points at the local copy and the image is attached without
				// being referenced in the content; if the download fails the URL path does not
				// exist and no resource is added.
				if (n.stream.startsWith("http")) {
					// download image file from internet.
					String fn = "image_" + System.currentTimeMillis() + ".png";
					if (IOUtilities.downloadImage(AppAPI.CACHE_PATH, fn, n.stream)) {
						isAttachment = false;
						File f = new File(AppAPI.CACHE_PATH + fn);
						n.stream = f.getAbsolutePath();
					}
				}
				File f = new File(n.stream);
				if (f.exists()) {
					try {
						InputStream in = new BufferedInputStream(
								new FileInputStream(n.stream));
						FileData data;
						try {
							// The file is hashed from one stream, closed in the finally block, and
							// FileData is given the File itself to read the body.
							data = new FileData(
									EvernoteUtil.hash(in), new File(n.stream));
						} finally {
							in.close();
						}
						Resource resource = new Resource();
						resource.setData(data);
						resource.setMime(UrlUtils.getMimeType(n.stream));
						ResourceAttributes attributes = new ResourceAttributes();
						attributes.setFileName(f.getName());
						resource.setAttributes(attributes);
						note.addToResources(resource);

						// files that were not downloaded are referenced in the content
						if (isAttachment) {
							// Local files are made visible in the note body by an en-media tag
							// inside its own paragraph.
							n.content += "<p>"
									+ EvernoteUtil.createEnMediaTag(resource)
									+ "</p>";
						}
					} catch (Exception e) {
						e.printStackTrace();
						// On any failure the note is still built, just without the resource.
						AndroidUtils.showToast(SaveToEvernoteActivity.this, e.getLocalizedMessage());
					}
				}
			}

			if (!TextUtils.isEmpty(n.url)) {
				NoteAttributes attributes = new NoteAttributes();
				attributes.setSourceURL(n.url);
				note.setAttributes(attributes);
			}

			// wrap the content in an ENML document
			StringBuilder builder = new StringBuilder();
			// The service expects ENML, so the prepared content is wrapped in the XML declaration,
			// the ENML doctype and an en-note root.
			builder.append(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>")
					.append(n.content).append("</en-note>");
			note.setContent(builder.toString());

			// Clean up tags
			List<String> tagList = new ArrayList<String>();
			String tagString = n.tags;
			if (!TextUtils.isEmpty(tagString)) {
				// Splits the comma-separated tag text, trims each name and drops blanks; e.g.
				// "work, , travel ," yields work and travel.
				String tags[] = StringUtils.split(",", tagString, true);
				if (tags != null && tags.length > 0) {
					for (String tagName : tags) {
						if (!TextUtils.isEmpty(tagName.trim())) {
							tagList.add(tagName.trim());
						}
					}
				}
			}
			note.setTagNames(tagList);

			if (!TextUtils.isEmpty(n.notebook)) {
				note.setNotebookGuid(n.notebook);
			}

			return note;
		}

		/**
		 * Runs on the UI thread. On success it remembers the chosen notebook for premium users,
		 * closes the dialog, reports OK and finishes; on failure it shows the error and stays open
		 * so the user can retry.
		 */
		@Override
		protected void onPostExecute(Note note) {
			try {
				// create client
				AsyncNoteStoreClient client = mEvernoteSession
						.getClientFactory().createNoteStoreClient();
				client.createNote(note, new OnClientCallback<Note>() {
					@Override
					public void onSuccess(Note data) {
						Context c = getApplicationContext();
						if (Prefs.hasPremiumAccess(c)) {
							if (mNotebooksSpinner != null) {
								Notebook notebook = (Notebook) mNotebooksSpinner
										.getSelectedItem();
								if (notebook != null) {
									Prefs.setCurrentNotebook(c,
											notebook.getGuid());
								}
							}
						}
						if (mBusy != null && mBusy.isShowing())
							mBusy.dismiss();
						AndroidUtils.showToast(c,
								getText(R.string.msg_note_saved));
						setResult(Activity.RESULT_OK);
						finish();
					}

					@Override
					public void onException(Exception e) {
						e.printStackTrace();
						AndroidUtils.showToast(SaveToEvernoteActivity.this,
								getText(R.string.err_creating_note) + " "
										+ e.getLocalizedMessage());
						if (mBusy != null && mBusy.isShowing())
							mBusy.dismiss();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				mError = e.getLocalizedMessage();
				AndroidUtils.onError(TAG, e);
				if (mBusy != null && mBusy.isShowing())
					mBusy.dismiss();
			}
		}
	}

	/**
	 * Spinner adapter that shows notebook names instead of the Notebook objects' string form;
	 * getItem returns the Notebook so saveNote can read its GUID.
	 */
	public class NotebooksAdapter extends ArrayAdapter<Notebook> {
		private final List<Notebook> items;
		private final Activity activity;

		public NotebooksAdapter(Activity a, List<Notebook> items) {
			super(a, R.layout.simple_spinner_dropdown_item, items);
			this.items = items;
			this.activity = a;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows reuse the collapsed row built by ArrayAdapter and overwrite its text
			// with the notebook name.
			TextView v = (TextView) super.getView(position, convertView, parent);
			if (v == null) {
				v = new TextView(activity);
			}
			v.setText(items.get(position).getName());
			return v;
		}

		@Override
		public Notebook getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A new row is inflated only when no recycled view is offered; its text1 view
				// receives the name.
				LayoutInflater inflater = activity.getLayoutInflater();
				v = inflater.inflate(R.layout.simple_spinner_dropdown_item,
						null);
			}
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText(items.get(position).getName());
			return v;
		}
	}

	/**
	 * Mutable holder shared between the UI and the save task: stream is a local path or an http
	 * URL, tags is the comma-separated text, notebook is a GUID.
	 */
	private class NoteData {
		public boolean isHtml;
		public String stream;
		public String title;
		public String tags;
		public String content;
		public String notebook;
		public String url;
	}
}
