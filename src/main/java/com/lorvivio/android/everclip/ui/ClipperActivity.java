/*
 * Screen for viewing or creating one clip, hosting a clipper fragment chosen by clip type: web
 * link, snippet or text. When started by a share intent, it builds the fragment's arguments from
 * the shared subject, text and file. Otherwise it reads an existing clip's id and type from the
 * extras. The menu forwards save and share to the fragment and deletes the stored clip by id. Back
 * asks a snippet fragment to validate first.
 */
package com.lorvivio.android.everclip.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorvivio.android.everclip.AppAPI;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.ui.fragment.ClipperFragment;
import com.lorvivio.android.everclip.ui.fragment.SnippetClipperFragment;
import com.lorvivio.android.everclip.ui.fragment.TextClipperFragment;
import com.lorvivio.android.everclip.ui.fragment.WebClipperFragment;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ClipperActivity extends BaseActivity {
	
	private static final String TAG_FRAGMENT = "fragment";
	protected ProgressDialog mBusy;
	private ClipperFragment mFragmentClipper;
	/**
	 * Set only for a share intent. onActivityResult then closes this screen when the result for
	 * request code 2 is OK.
	 */
	public boolean mIsShared = false;
	
	/**
	 * Zero means no stored clip; delete is offered and acted on only when this is positive.
	 */
	private long mId = 0;
	// 1 = text, 2 = web link, 3 = snippet
	private int mType = 1;
	
	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		setContentView(R.layout.clipper);
		
		// The extras become the fragment's arguments, and a new empty Bundle is used when the
		// intent has none.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		
		String content = null;
		String stream = null;
		
		// default
		mType = Clip.CLIP_TYPE_TEXT;
		
		Intent intent = getIntent();
	    String action = intent.getAction();
	    if (action != null && action.equals(Intent.ACTION_SEND)) {
	        mIsShared = true;
	        
	        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
	        content = intent.getStringExtra(Intent.EXTRA_TEXT);
	        
	        if (!TextUtils.isEmpty(content)) {
        		// Shared text counts as a link only if java.net.URL accepts the trimmed text. A
        		// string with a known protocol such as http: parses and switches the type. Plain
        		// words without a protocol throw, and the type stays text.
        		try {
        			content = content.trim();
					new URL(content);
					mType = Clip.CLIP_TYPE_URL;
				} catch (MalformedURLException e) {}
	        }
	        
	        Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
	        if (uri != null) {
	        	// Only file: URIs are handled. The file is copied into the app cache, and the
	        	// copy's name and path become the title and stream. A source inside this app's own
	        	// data directory is refused with an IOException, whose message is shown as a
	        	// toast.
	        	if (uri.toString().startsWith("file:")) {
		        	String path = uri.getPath();
		        	File src = new File(path);
		        	File dest = new File(AppAPI.CACHE_PATH + "/" + src.getName());
		        	try {
						if (isInsideDataDir(src)) {
							throw new IOException("Not readable: " + path);
						}
						IOUtilities.copyFile(src, dest);
						if (!dest.exists()) {
							// If no copy exists, onCreate returns here, before the title is set or
							// a fragment is added.
							return;
						}
						title = dest.getName();
						stream = dest.getAbsolutePath();
					} catch (IOException e) {
						e.printStackTrace();
						AndroidUtils.showToast(this, e.getLocalizedMessage());
					}
	        	}
	        } 
			
			// Shared content can only be text or a link. A link passes just the trimmed URL,
			// leaving subject and stream out of the arguments.
			switch (mType) {
			case Clip.CLIP_TYPE_TEXT:
				if (!TextUtils.isEmpty(title)) {
					bundle.putString("title", title);
				}
				
				if (!TextUtils.isEmpty(content)) {
					bundle.putString("content", content);
				}
				
				if (!TextUtils.isEmpty(stream)) {
					bundle.putString("stream", stream);
				}
				break;
			case Clip.CLIP_TYPE_URL:
				if (!TextUtils.isEmpty(content)) {
					bundle.putString("url", content);
				}
				break;
			}
	    } else {
	        mId = bundle.getLong("clip_id", 0);
	        mType = bundle.getInt("clip_type", Clip.CLIP_TYPE_TEXT);
	    }
	    
	    if (mType == Clip.CLIP_TYPE_URL) {
			getSupportActionBar().setTitle(R.string.clip_type_link);
		} else if (mType == Clip.CLIP_TYPE_SNIPPET) {
			getSupportActionBar().setTitle(R.string.clip_type_snippet);
		} else {
			getSupportActionBar().setTitle(R.string.clip_type_note);
		}
		
		FragmentManager fm = getSupportFragmentManager();
		// On a fresh start the fragment is created and added. After recreation the fragment
		// manager restores it, so it is looked up by its tag instead of being added a second time.
		if (inState == null) {
			if (mType == Clip.CLIP_TYPE_URL) {
				mFragmentClipper = new WebClipperFragment();
			} else if (mType == Clip.CLIP_TYPE_SNIPPET) {
				mFragmentClipper = new SnippetClipperFragment();
			} else {
				mFragmentClipper = new TextClipperFragment();
			}
			
			mFragmentClipper.setArguments(bundle);
			fm.beginTransaction().add(R.id.fragment, mFragmentClipper, TAG_FRAGMENT).commit();
		} else {
			if (mFragmentClipper == null) {
				mFragmentClipper = (ClipperFragment) fm.findFragmentByTag(TAG_FRAGMENT);
			}
        }
	}
	
	private boolean isInsideDataDir(File file) throws IOException {
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve symbolic links and dot segments before the prefix test.
		// Appending the separator stops a sibling directory, whose name merely begins with the
		// data directory's name, from matching.
		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			showLoading(false);
			if (resultCode == RESULT_OK && mIsShared) {
				finish();
			}
		}
	}
	
	public void showLoading(boolean load) {
		if (load) {
			// The progress dialog is indeterminate and can be cancelled by the user.
			mBusy = ProgressDialog.show(this, null, getText(R.string.msg_loading), true, true);
		} else {
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.clipper, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Snippets hide save and share, and show delete only for a stored clip.
		if (mType == Clip.CLIP_TYPE_SNIPPET) {
			 MenuItem saveItem = menu.findItem(R.id.menu_save);
			 saveItem.setVisible(false);
			 
			 MenuItem shareItem = menu.findItem(R.id.menu_share);
			 shareItem.setVisible(false);
			 
			 MenuItem deleteItem = menu.findItem(R.id.menu_delete);
			 deleteItem.setVisible(mId > 0);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_delete:
				if (mId > 0) {
					Context context = getApplicationContext();
					DbManager dbManager = AppVar.getSharedDbManager(context);
					dbManager.deleteClip(mId);
					finish();
				}
				break;
			case R.id.menu_save:
				if (mFragmentClipper != null) {
					mFragmentClipper.saveToEvernote();
				}
				break;
			
			case R.id.menu_share:
				if (mFragmentClipper != null) {
					mFragmentClipper.share();
				}
				break;
			case R.id.menu_help:
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		
		boolean ok = true;
		// A snippet that fails validation shows a close confirmation and the back press is
		// consumed; other fragments go back at once.
		if (mFragmentClipper != null && mFragmentClipper instanceof SnippetClipperFragment) {
			ok = ((SnippetClipperFragment) mFragmentClipper).validateSnippet();
			if (!ok)
				((SnippetClipperFragment) mFragmentClipper).showCloseConfirmation();
		}
		if (ok)
			super.onBackPressed();
	}
}
