/*
 * Shows the stored clips in a list backed by a cursor loader whose query comes from the shared
 * AppVar.itemFilter. The search box, local broadcasts for new clips or UI refreshes, and deletions
 * all lead to refresh, which restarts the loader with the filter as it is at that moment. Tapping
 * a row opens ClipperActivity with the clip's id and type. A long press builds a context menu from
 * the clip re-read by id, and the selected action also re-reads it. The broadcast receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.ui.ClipperActivity;
import com.lorvivio.android.everclip.ui.UpgradeActivity;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.UrlUtils;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.util.compat.ClipboardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ClipboardList extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Id of the one list loader; restartLoader with this id throws away the loader built for the
	 * previous filter.
	 */
	public static final int LOADER_ITEM_LIST		= 1;
	
	/**
	 * Search box whose text is copied into AppVar.itemFilter.query on every change.
	 */
	EditText mFilterText;
	View mSearchClose;
	
	ItemsAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// New-clip and refresh broadcasts both reload the list; the receiver stays registered from
		// here until onDestroy, so broadcasts can arrive in any state between the two.
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppHelper.ACTION_NEW_CLIP);
		filter.addAction(AppHelper.ACTION_REFRESH_UI);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.clipboard_list, container, false);
		
		// The upgrade banner shows only without premium access; the check runs once per view
		// creation.
		View view = root.findViewById(R.id.limit);
		view.setVisibility(Prefs.hasPremiumAccess(getActivity()) ? View.GONE : View.VISIBLE);
		view.setOnClickListener(this);
		
		mSearchClose = root.findViewById(R.id.search_close);
		mSearchClose.setOnClickListener(this);
		
		mFilterText = (EditText) root.findViewById(R.id.query);
		mFilterText.addTextChangedListener(new TextWatcher() {

			// Each edit writes the query into the shared filter and reloads; the clear button is
			// visible only while the query is non-empty.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				mSearchClose.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
				AppVar.itemFilter.query = text;
				refresh();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor; rows appear once onLoadFinished swaps in the first
		// result.
		mAdapter = new ItemsAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		
		ListView lv = getListView();
		registerForContextMenu(lv);
		lv.setOnItemClickListener(this);
		
		refresh();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the adapter's cursor moved to this position, so the Clip is read from
		// that row.
		Clip clip = new Clip((Cursor) mAdapter.getItem(position));
		Intent intent = new Intent(getActivity(), ClipperActivity.class);
		intent.putExtra("clip_id", clip.id);
		intent.putExtra("clip_type", clip.type);
		startActivity(intent);
	}
	
	/**
	 * Restarts rather than initializing so the loader is rebuilt from the current filter; skipped
	 * while the fragment has no activity.
	 */
	public void refresh() {
		if (getActivity() != null) {
			getLoaderManager().restartLoader(LOADER_ITEM_LIST, null, this);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Without an activity no loader is created.
		if (getActivity() == null) return null;
		Context c = getActivity().getApplicationContext();
		// The shared database manager builds the loader from the filter, so the filter at restart
		// time decides which rows load.
		return AppVar.getSharedDbManager(c).getClipboardLoader(AppVar.itemFilter);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		if (getActivity() == null) return;
		// A null result leaves the previous rows on screen.
		if (cursor == null) return; 
		// swapCursor hands back the old cursor without closing it.
		mAdapter.swapCursor(cursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets so the adapter stops reading it.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_close:
			// Clearing the text fires the watcher, which empties the shared query and reloads.
			mFilterText.setText("");
			break;
		case R.id.limit:
			// Started through the host activity with request code 3, so the result goes to the
			// activity's onActivityResult, not this fragment's.
			getActivity().startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), 3);
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (getActivity() == null) return;
		Context c = getActivity().getApplicationContext();
		
		super.onCreateContextMenu(menu, v, menuInfo);
		Clip item = null;
		try {
			// info.id is the row id the cursor adapter takes from the _id column, and the clip is
			// re-read from the database; a failed cast or lookup leaves item null and no menu is
			// built.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			item = Clip.getClipById(c, info.id, true);
		} catch (Exception e) {}
		if (item == null) return;
		
		// type 2: link
		if (item.type == Clip.CLIP_TYPE_URL) {
			menu.add(Menu.NONE, CONTEXT_MENU_OPEN_IN_BROWSER, Menu.NONE, getText(R.string.menu_open_in_browser));
		}
		
		menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, getText(R.string.menu_delete));
		
		// Copy entries are added only for non-empty fields.
		if (!TextUtils.isEmpty(item.title)) {
			menu.add(Menu.NONE, CONTEXT_MENU_COPY_TITLE, Menu.NONE, getText(R.string.menu_copy_title));
		}
		if (!TextUtils.isEmpty(item.content)) {
			menu.add(Menu.NONE, CONTEXT_MENU_COPY_CONTENT, Menu.NONE, getText(R.string.menu_copy_content));
		}
	}
	
	/**
	 * Item ids of the context menu, matched again in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_DELETE				= Menu.FIRST;
	private static final int CONTEXT_MENU_COPY_TITLE			= Menu.FIRST + 1;
	private static final int CONTEXT_MENU_COPY_CONTENT			= Menu.FIRST + 2;
	private static final int CONTEXT_MENU_OPEN_IN_BROWSER		= Menu.FIRST + 4;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getActivity() == null) return false;
		Context c = getActivity().getApplicationContext();
		// 0 stands for no row; a failed cast leaves it at 0 and the selection is declined.
		long clipId = 0;
		
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			clipId = info.id;
		} catch (Exception e) {}
		if (clipId == 0) return false;
		// Re-reading the clip makes each action use the database values rather than the row as
		// drawn.
		Clip clip = Clip.getClipById(c, clipId, true);
		if (clip == null) return false;
		
		switch (item.getItemId()) {
			case CONTEXT_MENU_OPEN_IN_BROWSER:
				ActivityUtils.openInBrowser(getActivity(), clip.content);
				return true;
			case CONTEXT_MENU_DELETE:
				// Reloads after deleting so the row disappears.
				AppVar.getSharedDbManager(c).deleteClip(clipId);
				refresh();
				return true;
			case CONTEXT_MENU_COPY_TITLE:
				// Puts the title or content on the clipboard and confirms with a toast.
				ClipboardHelper.clipData(c, clip.title, "EverClip");
				AndroidUtils.showToast(c, getString(R.string.msg_copied_to_clipboard));
				return true;
			case CONTEXT_MENU_COPY_CONTENT:
				ClipboardHelper.clipData(c, clip.content, "EverClip");
				AndroidUtils.showToast(c, getString(R.string.msg_copied_to_clipboard));
				return true;
		}
		// Ids not handled above fall through to the default handling.
		return super.onContextItemSelected(item);
	}
	
	private class ItemsAdapter extends ResourceCursorAdapter {

		/**
		 * A single Clip reused for every bound row; its fields describe only the row bound last.
		 */
		Clip mClip;
		
		private ItemsAdapter(Context c, Cursor cursor) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor for content
			// changes.
			super(c, R.layout.clip_entry, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public View newView(Context c, Cursor cursor, ViewGroup parent) {
			// Caches the row's child views in a holder tag so bindView needs no lookups.
			View view = super.newView(c, cursor, parent);
			
			ItemViewHolder holder = new ItemViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.summary = (TextView) view.findViewById(R.id.text);
			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View v, Context c, Cursor cursor) {
			// Re-reads the current cursor row into the shared Clip instead of allocating one per
			// bind.
			if (mClip == null) {
				mClip = new Clip(cursor);
			} else {
				mClip.init(cursor);
			}
			
			ItemViewHolder holder = (ItemViewHolder) v.getTag();

			holder.title.setText(mClip.getTitle(mContext));
			holder.time.setText(Utils.formatTimeAgo(c, mClip.time));

			// A load still pending for this reused view must not overwrite the new row's icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.icon);
			if (!TextUtils.isEmpty(mClip.stream)) {
				if (UrlUtils.isImageLink(mClip.stream)) {
					ImageLoader.getInstance().displayImage("file://" + mClip.stream, holder.icon);
				} else if (UrlUtils.isPdf(mClip.stream)) {
					holder.icon.setImageResource(R.drawable.page_white_acrobat);
				} else if (UrlUtils.isWordDocument(mClip.stream)) {
					holder.icon.setImageResource(R.drawable.page_white_word);
				} else if (UrlUtils.isPowerPoint(mClip.stream)) {
					holder.icon.setImageResource(R.drawable.page_white_powerpoint);
				} else {
					holder.icon.setImageResource(R.drawable.ic_type_file);
				}
			} else {
				holder.icon.setImageResource(mClip.getTypeImage());
			}
			
			holder.summary.setText(mClip.content);
		}
	}
	
	private class ItemViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView time;
		public TextView summary;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Puts the shared query back in the box; setText fires the watcher, so the list reloads
        // with any filter changes made elsewhere.
        if (mFilterText != null) mFilterText.setText(AppVar.itemFilter.query);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast this receiver gets just reloads the list.
            refresh();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }
}
