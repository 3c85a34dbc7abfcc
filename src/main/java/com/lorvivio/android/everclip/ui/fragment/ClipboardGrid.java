/*
 * Lists stored clips in a grid, fed by a cursor loader from the shared database manager and
 * filtered by the query in the shared AppVar.itemFilter. Typing in the search box, the local
 * broadcasts registered in onCreate, and single deletes all call refresh, which restarts the
 * loader; onLoadFinished swaps the new cursor into ItemsAdapter. A tap opens ClipperActivity, and
 * a long tap starts a multi-select action mode. The adapter keeps that selection by row position,
 * and onLoadFinished remaps it by clip id after each reload. The adapter is created in
 * onActivityCreated, before the first refresh.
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
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.List;

public class ClipboardGrid extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {


    GridView mGridView;

    ItemsAdapter mAdapter;

    /**
     * Non-null only while the selection action mode is showing; onItemClick and onLoadFinished
     * branch on it.
     */
    ActionMode mActionMode;


    EditText mFilterText;
    View mSearchClose;


    /**
     * Id of the one loader that refresh restarts and onCreateLoader builds.
     */
    public static final int LOADER_ITEM_LIST = 1;

    /**
     * An ACTION_NEW_CLIP or ACTION_REFRESH_UI local broadcast reloads the list. It is registered
     * in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppHelper.ACTION_NEW_CLIP);
        filter.addAction(AppHelper.ACTION_REFRESH_UI);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.clipboard_grid, container, false);


        View limit = root.findViewById(R.id.limit);
        // The upgrade banner appears only without premium access; a tap on it is handled in
        // onClick.
        limit.setVisibility(Prefs.hasPremiumAccess(getActivity()) ? View.GONE : View.VISIBLE);
        limit.setOnClickListener(this);



        mGridView = (GridView) root.findViewById(android.R.id.list);
        mGridView.setEmptyView(root.findViewById(android.R.id.empty));

        mSearchClose = root.findViewById(R.id.search_close);
        mSearchClose.setOnClickListener(this);

        mFilterText = (EditText) root.findViewById(R.id.query);
        mFilterText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String query = s.toString();

                mSearchClose.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);

                // Writes into the shared filter that onCreateLoader hands to the database manager,
                // so the restarted loader queries with the new text.
                AppVar.itemFilter.query = query;

                refresh();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ItemsAdapter(getActivity(), null);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        refresh();
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the action mode is up, a tap changes the selection instead of opening the clip.
        if (mActionMode == null) {
            // getItem positions the adapter's cursor on the tapped row, and Clip reads the id and
            // type passed as extras from there.
            Clip clip = new Clip((Cursor) mAdapter.getItem(position));
            Intent i = new Intent(getActivity(), ClipperActivity.class);
            i.putExtra("clip_id", clip.id);
            i.putExtra("clip_type", clip.type);
            startActivity(i);
        } else {
            onListItemCheck(position);
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemCheck(position);
        // Returning true consumes the long press.
        return true;
    }


    public void refresh() {

        // Restarting discards the old loader and builds a new one through onCreateLoader, so a
        // changed filter takes effect. Nothing happens while detached.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(LOADER_ITEM_LIST, null, this);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (getActivity() != null) {
            Context c  = getActivity().getApplicationContext();
            // Left null when the fragment has no activity.
            loader = AppVar.getSharedDbManager(c).getClipboardLoader(AppVar.itemFilter);
        }
        return loader;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {

        // A null cursor or a detached fragment leaves the current list unchanged.
        if (getActivity() != null && csr != null) {
            // Selected positions are moved to the rows that hold the same clips in the new cursor;
            // clips no longer in it drop out of the selection.
            List<Long> selectedIds = new ArrayList<Long>();
            SparseBooleanArray selected = mAdapter.getSelectedIds();
            for (int i = 0; i < selected.size(); i++) {
                // Ids are read before swapCursor, because getItemId answers from the current
                // cursor. Example: rows 2 and 5 selected hold clips 40 and 41; if the new cursor
                // has 41 at row 4 and no 40, the selection becomes {4} and the title shows 1.
                selectedIds.add(mAdapter.getItemId(selected.keyAt(i)));
            }
            mAdapter.swapCursor(csr);
            // With nothing selected, the swap needs no remapping.
            if (selectedIds.size() > 0) {
                mAdapter.removeSelection();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (selectedIds.contains(mAdapter.getItemId(i)))
                        mAdapter.selectView(i, true);
                }
                // If no selected clip survived the reload, the action mode is closed; otherwise
                // its title shows the new count.
                if (mActionMode != null && mAdapter.getSelectedCount() == 0)
                    mActionMode.finish();
                else if (mActionMode != null)
                    mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getString(R.string.txt_selected));
            }
        }
    }


    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader resets.
        mAdapter.swapCursor(null);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_close:
                // Clearing the text fires onTextChanged, which hides this button, empties the
                // shared query and reloads.
                mFilterText.setText("");
			    break;

            case R.id.limit:
                // Started through the activity with request code 3, so the result reaches the
                // activity's onActivityResult.
                getActivity().startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), 3);
                break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (getActivity() == null)
            return;

        Context c = getActivity().getApplicationContext();

        super.onCreateContextMenu(menu, v, menuInfo);

        Clip item = null;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The clip is reloaded by row id. A menuInfo of another type, or a failing lookup,
            // leaves item null and builds no menu.
            item = Clip.getClipById(c, info.id, true);
        } catch (Exception e) {

        }

        if (item == null)
            return;

        // item ids: 1 delete, 2 copy title, 3 copy content, 5 open in browser
        if (item.type == Clip.CLIP_TYPE_URL)
            menu.add(Menu.NONE, 5, Menu.NONE, getText(R.string.menu_open_in_browser));

        menu.add(Menu.NONE, 1, Menu.NONE, getText(R.string.menu_delete));

        // The copy entries appear only when there is text to copy.
        if (!TextUtils.isEmpty(item.title))
            menu.add(Menu.NONE, 2, Menu.NONE, getText(R.string.menu_copy_title));

        if (!TextUtils.isEmpty(item.content))
            menu.add(Menu.NONE, 3, Menu.NONE, getText(R.string.menu_copy_content));

    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getActivity() == null)
            return false;

        Context c = getActivity().getApplicationContext();

        long id = 0;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            id = info.id;
        } catch (Exception e) {

        }

        // An id of 0 means the menu info could not be read and is treated as no clip.
        if (id == 0)
            return false;

        // Looked up again, since the clip may have changed or been removed since the menu opened.
        Clip clip = Clip.getClipById(c, id, true);
        if (clip == null)
            return false;

        switch (item.getItemId()) {

            case 5:
                ActivityUtils.openInBrowser(getActivity(), clip.content);
                return true;

            case 1:
                AppVar.getSharedDbManager(c).deleteClip(id);
                // The grid reloads right after the single delete.
                refresh();
                return true;



            case 3:
                // Copies under the clip label "EverClip"; the title case below does the same with
                // the title.
                ClipboardHelper.clipData(c, clip.content, "EverClip");
                AndroidUtils.showToast(c, getString(R.string.msg_copied_to_clipboard));
                return true;

            case 2:
                ClipboardHelper.clipData(c, clip.title, "EverClip");
                AndroidUtils.showToast(c, getString(R.string.msg_copied_to_clipboard));
                return true;

        }

        // Menu ids not handled here go to the superclass.
        return super.onContextItemSelected(item);
    }



    /**
     * Caches one row's child views; newView stores it as the view tag, and bindView reads it back.
     */
    private class ItemViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView time;

        public TextView summary;
    }


    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.clipboard_modal, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False: the menu inflated in onCreateActionMode is not changed afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    List<Long> ids = new ArrayList<Long>();
                    SparseBooleanArray selected = mAdapter.getSelectedIds();
                    for (int i = 0; i < selected.size(); i++) {
                        // Only entries marked true count; selectView deletes deselected positions,
                        // so in practice every stored entry is true.
                        if (selected.valueAt(i)) {
                            Object c = mAdapter.getItem(selected.keyAt(i));
                            // A null item, as when the adapter has no cursor, is skipped.
                            if (c != null) {
                                Clip clip = new Clip((Cursor) mAdapter.getItem(selected.keyAt(i)));
                                ids.add(clip.id);
                            }
                        }
                    }

                    if (ids.size() > 0 && getActivity() != null) {
                        Context c = getActivity().getApplicationContext();
                        AppVar.getSharedDbManager(c).deleteClips(ids);
                    }

                    break;
            }

            // Every action ends the mode, which clears the selection through onDestroyActionMode.
            // No reload is requested here.
            mode.finish();

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (action button, back key or finish()), so the selection
            // and mActionMode are always reset together.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    }


    private void onListItemCheck(int position) {

        mAdapter.toggleSelection(position);

        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        // The first selected item opens the action mode; removing the last one closes it.
        if (hasCheckedItems && mActionMode == null) {
            mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }

        if (mActionMode != null) {
            // Title such as "3 selected", built from the count and the txt_selected string.
            mActionMode.setTitle(mAdapter.getSelectedCount() + " " + getString(R.string.txt_selected));
        }
    }


    private class ItemsAdapter extends ResourceCursorAdapter {

        /**
         * One Clip is reused for every bind; init refills it from the current row, so its values
         * hold only during one bindView call.
         */
        Clip mClip;

        SparseBooleanArray mSelectedItemsIds;

        private ItemsAdapter(Context c, Cursor csr) {
            // The flag has the adapter observe its cursor for content changes.
            super(c, R.layout.clip_entry, csr, FLAG_REGISTER_CONTENT_OBSERVER);

            // Keys are row positions, not clip ids, which is why onLoadFinished remaps them after
            // a reload.
            mSelectedItemsIds = new SparseBooleanArray();
        }


        @Override
        public View newView(Context c, Cursor cursor, ViewGroup parent) {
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
        public void bindView(View v, Context c, Cursor csr) {
            // The first bind creates the shared Clip; later binds refill it.
            if (mClip == null)
                mClip = new Clip(csr);
            else {
                mClip.init(csr);
            }

            ItemViewHolder holder = (ItemViewHolder) v.getTag();

            holder.title.setText(mClip.getTitle(mContext));

            holder.time.setText(Utils.formatTimeAgo(c, mClip.time));

            // A load still pending for this reused view must not overwrite the new row's icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.icon);
            // A clip with a stream gets an icon by file kind. Images are loaded from the local
            // path, and PDF, Word and PowerPoint get fixed icons. Other files get a generic icon,
            // and clips without a stream get their type icon.
            if (!TextUtils.isEmpty(mClip.stream)) {
                if (UrlUtils.isImageLink(mClip.stream))
                    ImageLoader.getInstance().displayImage("file://" + mClip.stream, holder.icon);
                else if (UrlUtils.isPdf(mClip.stream))
                    holder.icon.setImageResource(R.drawable.page_white_acrobat);
                else if (UrlUtils.isWordDocument(mClip.stream))
                    holder.icon.setImageResource(R.drawable.page_white_word);
                else if (UrlUtils.isPowerPoint(mClip.stream))
                    holder.icon.setImageResource(R.drawable.page_white_powerpoint);
                else
                    holder.icon.setImageResource(R.drawable.ic_type_file);
            } else {
                holder.icon.setImageResource(mClip.getTypeImage());
            }

            holder.summary.setText(mClip.content);

            // The background reflects the selection at this row's position; selectView and
            // removeSelection call notifyDataSetChanged so visible rows rebind.
            v.setBackgroundResource(mSelectedItemsIds.get(csr.getPosition()) ? R.drawable.card_selector_multiple : R.drawable.card_selector);
        }



        public void toggleSelection(int position) {
            // Flips one position: for example, toggling 3 twice adds and then deletes key 3.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        public void removeSelection() {
            // Replaces the array rather than clearing it, so an array obtained earlier from
            // getSelectedIds keeps its old contents.
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public void selectView(int position, boolean value) {
            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            // Equals the number of selected rows, because deselected positions are deleted rather
            // than stored as false.
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            // Returns the adapter's own array, so later selection changes show through it.
            return mSelectedItemsIds;
        }
    }



    public void onResume() {
        super.onResume();

        // Restores the shared query into the box; setText fires the watcher, which triggers a
        // refresh on each resume.
        if (mFilterText != null)
            mFilterText.setText(AppVar.itemFilter.query);

    }

    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so broadcasts stop reaching this fragment once it
        // is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }


}
