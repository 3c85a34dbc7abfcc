/*
 * Runs as a started service that watches the system clipboard, saves each new text clip to the
 * database and shows a short-lived floating bar of actions for it. A clip change passes from the
 * listener, which drops it while paused or within a second of the last accepted one, to a
 * ClipDataTask. On a worker thread that task classifies the text into mLastClipText and
 * mLastClipType, then saves it unless its hash matches the last saved clip, downloading image or
 * document links into the cache. On the main thread it then builds the popup from those two
 * fields. The ongoing notification opens the app and sends the pause and resume actions back
 * through onStart, and an optional file observer imports image files written to the download
 * directory.
 */
package com.lorvivio.android.everclip.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvivio.android.Patterns;
import com.lorvivio.android.everclip.AppAPI;
import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.ui.ClipboardActivity;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.UrlUtils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class ClipboardMonitorV11 extends Service implements View.OnClickListener {
	/**
	 * Both actions are sent only by the notification's service PendingIntents and handled in
	 * onStart.
	 */
	public static final String ACTION_PAUSE_MONITOR = "com.lorvivio.android.everclip.action.PAUSE_MONITOR";
	public static final String ACTION_RESUME_MONITOR = "com.lorvivio.android.everclip.action.RESUME_MONITOR";

	/**
	 * Created with the service, so its runnables run on the main thread, where the popup window is
	 * added and removed.
	 */
	protected Handler mHandler = new Handler();

	private ClipboardManager mCM = null;
	private BrowserDownloadMonitor mBDM = null;
	private NotificationManager mNM = null;

	/**
	 * Hash string of the last saved trimmed text, restored from Prefs in onCreate and compared in
	 * ClipDataTask.
	 */
	private String mLastClipUid = null;
	private String mLastClipText = null;
	// 0 = javascript, 1 = text, 2 = link, 3 = email, 4 = phone
	private int mLastClipType = 1;

	private WindowManager mWindowManager;
	/**
	 * Null whenever no popup is showing; initPopup builds one only in that state and removePopup
	 * sets it back to null.
	 */
	private LinearLayout mContainer;
	private boolean mIsPaused = false;
	/**
	 * Read once in onCreate, so a changed preference takes effect only when the service is created
	 * again.
	 */
	private boolean mClipboardActions = true;

	/**
	 * The listener ignores changes within 1000 ms of this time, which is set only when a clip is
	 * accepted.
	 */
	long mLastClipChangedTime = 0; // avoid clipboardChanged being called twice

	@Override
	public IBinder onBind(Intent intent) {
		// No binding; the service is driven only by start intents.
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setUpAsForeground();

		Context c = getApplicationContext();
		// Restoring the uid means text copied again after a restart is not saved a second time.
		mLastClipUid = Prefs.getLastClipUid(c);

		mCM = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		mCM.addPrimaryClipChangedListener(mClipChangedListener);

		mClipboardActions = Prefs.isClipboardActions(c);
		// Download watching is decided only here, once per service creation.
		if (Prefs.isMonitorDownload(c)) {
			mBDM = new BrowserDownloadMonitor();
			mBDM.startWatching();
		}
	}

	@Override
	public void onDestroy() {
		// Same id as startForeground, so this removes the ongoing notification.
		if (mNM != null)
			mNM.cancel(R.id.notification);
		if (mBDM != null)
			mBDM.stopWatching();
		if (mCM != null)
			mCM.removePrimaryClipChangedListener(mClipChangedListener);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_PAUSE_MONITOR)) {
				mIsPaused = true;
				setUpAsForeground();
			} else if (action != null && action.equals(ACTION_RESUME_MONITOR)) {
				mIsPaused = false;
				setUpAsForeground();
			}
		}
	}

	void setUpAsForeground() {
		Context c = getApplicationContext();
		// With the icon hidden no notification is posted and startForeground is never called, yet
		// pause and resume still change mIsPaused.
		if (!Prefs.isHideClipboardIcon(c)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
			builder.setContentTitle(getText(R.string.clip_monitor_service)).setContentText(getText(R.string.clip_monitor_enter)).setTicker(getText(R.string.clip_monitor_started))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
					.setSmallIcon(mIsPaused ? R.drawable.icon_notify_paused_small : R.drawable.icon_notify_small).setWhen(System.currentTimeMillis()).setOngoing(true).setAutoCancel(false);

			PendingIntent pi;

			// clipboard activity
			Intent intent = new Intent(c, ClipboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both activity PendingIntents use request code 0 but target different components, so
			// they stay distinct.
			pi = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pi);

			// main activity
			Intent homeIntent = new Intent(c, HomeActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(c, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.icon_notify_small, getString(R.string.txt_open) + " EverClip", pi);

			// Only the button that undoes the current state is added: resume while paused, pause
			// otherwise.
			if (mIsPaused) {
				// play (start/resume monitoring)
				Intent monitorIntent = new Intent(c, ClipboardMonitorV11.class);
				monitorIntent.setAction(ACTION_RESUME_MONITOR);
				pi = PendingIntent.getService(c, 0, monitorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(R.drawable.ic_notify_play, getString(R.string.clip_monitor_resume), pi);
			} else {
				// pause
				Intent monitorIntent = new Intent(c, ClipboardMonitorV11.class);
				monitorIntent.setAction(ACTION_PAUSE_MONITOR);
				pi = PendingIntent.getService(c, 0, monitorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(R.drawable.ic_notify_pause, getString(R.string.clip_monitor_pause), pi);
			}

			// Calling this again with the same id replaces the notification shown earlier.
			startForeground(R.id.notification, builder.build());
		}
	}

	private final ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			// The flag suppresses exactly one clipboard change and is cleared at once.
			if (AppVar.pauseForTextExpander) {
				AppVar.pauseForTextExpander = false;
				return;
			}

			// Example: a change accepted at t=10.0 s sets the stamp, one at 10.4 s is dropped, one
			// at 11.0 s is accepted.
			if (!mIsPaused && System.currentTimeMillis() - mLastClipChangedTime >= 1 * 1000) {
				String newClip = null;

				if (mCM != null) {
					ClipData clipData = mCM.getPrimaryClip();
					// Only the first item is read, and text that is empty after trimming is
					// dropped.
					if (clipData == null || clipData.getItemCount() == 0) return;

					ClipData.Item item = clipData.getItemAt(0);
					if (item == null || item.getText() == null || TextUtils.getTrimmedLength(item.getText()) == 0) return;
					newClip = item.getText().toString();
				}

				if (newClip != null) {
					mLastClipChangedTime = System.currentTimeMillis();
					// Parallel execution keeps a slow download in one task from holding back the
					// next clip's task.
					AsyncTaskExecutionHelper.executeParallel(new ClipDataTask(), newClip.trim());
				}
			}
		}
	};

	public void initPopup() {
		// Runs on the main thread from onPostExecute; nothing is shown when actions are off, a
		// popup is already up, or the clip was classed as javascript.
		if (mClipboardActions && mContainer == null && mLastClipType != 0) {
			initActions();

			// A system-alert overlay; FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside it as
			// ACTION_OUTSIDE to the touch listener below.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
			params.windowAnimations = android.R.style.Animation_InputMethod;
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

			params.x = 0;
			// With BOTTOM gravity this places the bar 100 px above the bottom edge.
			params.y = 100;

			if (mWindowManager == null) mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.addView(mContainer, params);

			mContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					removePopup();
					// Any touch inside or outside closes the popup; returning false leaves the
					// event unconsumed.
					return false;
				}
			});
			// Closes the popup after 5 s. If it was already closed by a touch or click,
			// removePopup does nothing. An earlier popup's timer is dropped, so it cannot close
			// this one.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removePopup();
				}
			}, 5000);
		}
	}

	public void removePopup() {
		// The parent check means the view is removed only while attached, so repeated calls from
		// touch, click and the timer are harmless.
		if (mWindowManager != null && mContainer != null && mContainer.getParent() != null) {
			mWindowManager.removeView(mContainer);
			mContainer = null;
		}
	}

	public void initActions() {
		// Two buttons are added according to mLastClipType, then share is always added last; each
		// button's id is its drawable id, which onClick switches on.
		mContainer = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.floating_actions, null);
		if (mLastClipType == 2) {
			ImageView action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_search);
			action.setId(R.drawable.ic_action_search);
			action.setOnClickListener(this);
			mContainer.addView(action);

			action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_link);
			action.setId(R.drawable.ic_action_link);
			action.setOnClickListener(this);
			mContainer.addView(action);
		} else if (mLastClipType == 3) {
			ImageView action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_search);
			action.setId(R.drawable.ic_action_search);
			action.setOnClickListener(this);
			mContainer.addView(action);

			action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_mail);
			action.setId(R.drawable.ic_action_mail);
			action.setOnClickListener(this);
			mContainer.addView(action);
		} else if (mLastClipType == 4) {
			ImageView action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_search);
			action.setId(R.drawable.ic_action_search);
			action.setOnClickListener(this);
			mContainer.addView(action);

			action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_phone);
			action.setId(R.drawable.ic_action_phone);
			action.setOnClickListener(this);
			mContainer.addView(action);
		} else {
			ImageView action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_search);
			action.setId(R.drawable.ic_action_search);
			action.setOnClickListener(this);
			mContainer.addView(action);

			action = new ImageView(this);
			action.setImageResource(R.drawable.ic_action_translate);
			action.setId(R.drawable.ic_action_translate);
			action.setOnClickListener(this);
			mContainer.addView(action);
		}

		ImageView action = new ImageView(this);
		action.setImageResource(R.drawable.ic_action_share);
		action.setId(R.drawable.ic_action_share);
		action.setOnClickListener(this);
		mContainer.addView(action);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.drawable.ic_action_search:
				// The text is URI-encoded into the query; the link case below opens mLastClipText
				// as is, already given a scheme by validateClipData.
				ActivityUtils.openInBrowser(this, "http://www.google.com/#q=" + Uri.encode(mLastClipText));
				break;
			case R.drawable.ic_action_link:
				ActivityUtils.openInBrowser(this, mLastClipText);
				break;
			case R.drawable.ic_action_mail:
				ActivityUtils.sendMail(this, mLastClipText, null, null);
				break;
			case R.drawable.ic_action_phone:
				ActivityUtils.startDial(this, mLastClipText);
				break;
			case R.drawable.ic_action_share:
				ActivityUtils.sendTo(this, null, mLastClipText);
				break;
			case R.drawable.ic_action_translate:
				ActivityUtils.openInBrowser(this, "http://translate.google.com/#auto/en/" + Uri.encode(mLastClipText));
				break;
		}
		// Every click closes the popup, whichever button was hit.
		removePopup();
	}

	void saveClipData(String newClip) {
		// Runs on the ClipDataTask worker thread, since the downloads below do network and file
		// work.
		if (TextUtils.isEmpty(newClip)) return;

		Context c = getApplicationContext();

		// Computed the same way as in ClipDataTask, so the database lookup and the last-uid check
		// agree.
		String uid = String.valueOf(newClip.hashCode());
		Clip oldClip = Clip.getClipByUid(c, uid, false);
		DbManager dbManager = AppVar.getSharedDbManager(c);

		// A known clip is refreshed in place rather than inserted again.
		if (oldClip != null) {
			// refresh clip
			dbManager.updateClip(oldClip.id, 0, null, null, null, 0, Clip.CLIPPED_TRUE);
		} else {
			// insert new clip
			String title = null;
			int type = Clip.CLIP_TYPE_TEXT;
			String data = newClip.trim();
			String stream = null;

			// detect url
			if (UrlUtils.validUrl(newClip)) {
				if (UrlUtils.isImageLink(newClip)) {
					String filename = UrlUtils.getFileName(newClip, true);
					if (IOUtilities.downloadImage(AppAPI.CACHE_PATH, filename, newClip)) {
						title = filename;
						stream = AppAPI.CACHE_PATH + filename;
					}
				} else if (UrlUtils.isPdf(newClip) || UrlUtils.isWordDocument(newClip) || UrlUtils.isPowerPoint(newClip)) {
					String filename = UrlUtils.getFileName(newClip, true);
					if (IOUtilities.downloadFile(AppAPI.CACHE_PATH, filename, newClip)) {
						title = filename;
						stream = AppAPI.CACHE_PATH + filename;
					}
				} else {
					type = Clip.CLIP_TYPE_URL;
				}
			}
			dbManager.insertClip(type, title, data, stream, 0, Clip.CLIPPED_TRUE);
		}

		// Sent after either the update or the insert.
		AppHelper.notifyNewClip(getApplicationContext());
	}

	void validateClipData(String newClip) {
		// Writes the fields initPopup later reads on the main thread; checks run in order
		// javascript, web URL, email, phone, then text, so the first match wins.
		if (mClipboardActions && !TextUtils.isEmpty(newClip)) {
			mLastClipText = newClip;

			if (newClip.startsWith("javascript:")) mLastClipType = 0;
			else if (Patterns.isWebUrl(newClip)) {
				mLastClipType = 2;
				if (mLastClipText != null && !mLastClipText.startsWith("http:") && !mLastClipText.startsWith("https:")) mLastClipText = "http://" + mLastClipText;
			} else if (Patterns.isEmail(newClip)) mLastClipType = 3;
			else if (Patterns.isPhoneNumber(newClip)) mLastClipType = 4;
			else mLastClipType = 1;
		}
	}

	/**
	 * One task per accepted clip: classification and saving in the background, then the popup on
	 * the main thread.
	 */
	private class ClipDataTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			if (mCM != null) {
				String newClip = args[0];
				String uid = String.valueOf(newClip.hashCode());
				// The uid is the hash of the trimmed text and is kept in Prefs, so copying the
				// same text twice in a row, even across a restart, saves nothing. validateClipData
				// still runs, so the popup shows again. It runs before the save, whose download can
				// outlast a later clip's task, so an older clip never overwrites a newer one.
				validateClipData(newClip);
				if (!uid.equals(mLastClipUid)) {
					mLastClipUid = uid;
					Prefs.setLastClipUid(getApplicationContext(), uid);

					saveClipData(newClip);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs even when the save was skipped as a repeat, so the popup still appears.
			initPopup();
		}
	}

	/**
	 * Tracks files created in the download directory whose names end in an image suffix and
	 * imports each one once it is closed after writing; FileObserver delivers these events on its
	 * own thread.
	 */
	private class BrowserDownloadMonitor extends FileObserver {
		/**
		 * Names seen created but not yet closed after writing.
		 */
		private final Set<String> mFiles = new HashSet<String>();

		public BrowserDownloadMonitor() {
			// FileObserver watches only the direct entries of this directory, not subfolders.
			super(AppAPI.DOWNLOAD_PATH, FileObserver.CREATE | FileObserver.CLOSE_WRITE);
		}

		private void doDownloadCompleteAction(String path) {
			// The event path is relative to the watched directory, so it is joined back onto it
			// here.
			File src = new File(AppAPI.DOWNLOAD_PATH + "/" + path);
			File dest = new File(AppAPI.CACHE_PATH + "/" + src.getName());
			try {
				IOUtilities.copyFile(src, dest);
				// The clip is inserted only when the copy produced a file; an IOException is
				// logged and no clip is added.
				if (dest.exists()) {
					Context c = getApplicationContext();

					DbManager dbManager = AppVar.getSharedDbManager(c);
					// Stored with the file name as title, no text data and the cached copy as
					// stream.
					dbManager.insertClip(Clip.CLIP_TYPE_TEXT, src.getName(), null, dest.getAbsolutePath(), 0, Clip.CLIPPED_TRUE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onEvent(int event, String path) {
			switch (event) {
				case FileObserver.CLOSE_WRITE: {
					// remove succeeds only for tracked names, so each created file is imported
					// once, at its first close after writing.
					if (mFiles.remove(path)) {
						doDownloadCompleteAction(path);
					}
					break;
				}

				case FileObserver.CREATE: {
					// The suffix match is case-sensitive, and the first matching suffix is enough.
					for (String s : AppHelper.CLIPBOARD_IMAGE_SUFFIXS) {
						if (path.endsWith(s)) {
							mFiles.add(path);
							break;
						}
					}
					break;
				}
			}
		}
	}
}
