/*
 * Dialog that lists saved clips in a grid, copies the tapped clip's content to the system
 * clipboard, then closes. Text typed in the search box is stored in the ItemFilter and the loader
 * is restarted. onCreateLoader builds a loader from that filter, and onLoadFinished hands its
 * cursor to ItemsAdapter, which binds a title, age, summary and icon for each row. The limit
 * banner is visible only without premium access, and tapping it opens UpgradeActivity.
 */
package com.lorvivio.android.everclip.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.util.ItemFilter;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.UrlUtils;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.util.compat.ClipboardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ClipboardActivity extends AbstractDialogActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        AdapterView.OnItemClickListener {
    
    /**
     * Caches a row's child views so bindView needs no findViewById per bind; newView stores it as
     * the row view's tag.
     */
    private class ItemViewHolder {
        public ImageView icon;
        public TextView  title;
        public TextView  time;
        public TextView  summary;
    }
    
    private class ItemsAdapter extends ResourceCursorAdapter {
        
        /**
         * One Clip is reused for every row. bindView re-inits it from the cursor's current row and
         * reads it at once, so nothing may keep a reference to it between binds.
         */
        Clip mClip;
        
        private ItemsAdapter(Context context, Cursor c) {
            // With this flag the adapter observes its cursor for content changes.
            super(context, R.layout.clip_entry, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View res = super.newView(context, cursor, parent);
            
            ItemViewHolder holder = new ItemViewHolder();
            holder.icon = (ImageView) res.findViewById(R.id.icon);
            holder.title = (TextView) res.findViewById(R.id.title);
            holder.time = (TextView) res.findViewById(R.id.time);
            holder.summary = (TextView) res.findViewById(R.id.text);
            res.setTag(holder);
            
            return res;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (mClip == null) {
                mClip = new Clip(cursor);
            } else {
                mClip.init(cursor);
            }
            
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            
            holder.title.setText(mClip.getTitle(mContext));
            holder.time.setText(Utils.formatTimeAgo(context, mClip.time));
            
            // A load still pending for this reused view must not overwrite the new row's icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            // A clip with a stream path gets its icon from the file. Images are loaded from the
            // local file through ImageLoader, PDF, Word and PowerPoint files get fixed page icons,
            // and anything else gets a generic file icon. Clips without a stream use the icon of
            // their type.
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
    
    GridView   mGridView;
    ItemsAdapter    mAdapter;
    EditText        mFilterText;
    View            mSearchClose;
    /**
     * Holds the query the loader filters by. It keeps its value independently of the text box, so
     * onResume can write it back into the box.
     */
    ItemFilter      mItemFilter    = new ItemFilter();
    public static final int LOADER_ITEM_LIST = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Context context = getApplicationContext();
        
        setContentView(R.layout.clipboard_grid);
        
        // limit
        View limit = findViewById(R.id.limit);
        limit.setVisibility(Prefs.hasPremiumAccess(context) ? View.GONE : View.VISIBLE);
        limit.setOnClickListener(this);
        
        mSearchClose = findViewById(R.id.search_close);
        mSearchClose.setOnClickListener(this);
        
        mFilterText = (EditText) findViewById(R.id.query);
        mFilterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                mSearchClose.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                
                // The filter must hold the new query before refresh, because onCreateLoader reads
                // it when the loader is rebuilt.
                mItemFilter.query = text;
                refresh();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        mGridView = (GridView) findViewById(android.R.id.list);
        mGridView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with no cursor; the refresh below fills it when the loader finishes.
        mAdapter = new ItemsAdapter(this, null);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        refresh();
    }
    
    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        Context context = getApplicationContext();
        // The adapter's item is its cursor moved to the tapped position, and a new Clip is read
        // from that row.
        Clip clip = new Clip((Cursor) mAdapter.getItem(position));
        if (clip != null) {
            // The shared flag is set before the content is copied and the activity finishes.
            AppVar.pauseForTextExpander = true;
            
            ClipboardHelper.clipData(context, clip.content, "EverClip");
            AndroidUtils.showToast(context, R.string.msg_copied_to_clipboard);
            finish();
        }
    }
    
    public void refresh() {
        // restartLoader drops any earlier loader with this id and starts a new one. Each query
        // change therefore yields a fresh cursor rather than the previous result.
        getSupportLoaderManager().restartLoader(LOADER_ITEM_LIST, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getApplicationContext();
        DbManager dbManager = AppVar.getSharedDbManager(context);
        return dbManager.getClipboardLoader(mItemFilter);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        
        // A null result leaves the current cursor in place.
        if (c != null) {
            mAdapter.swapCursor(c);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor so it holds no reference to data the loader is discarding.
        mAdapter.swapCursor(null);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_close:
                // Clearing the box fires the TextWatcher, which hides this button and reloads with
                // an empty query.
                mFilterText.setText("");
                break;
            case R.id.limit:
                Intent intent = new Intent(this, UpgradeActivity.class);
                startActivityForResult(intent, 3);
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (mFilterText != null) {
            // setText also fires the TextWatcher, so resuming reloads the list with the stored
            // query.
            mFilterText.setText(mItemFilter.query);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
}
