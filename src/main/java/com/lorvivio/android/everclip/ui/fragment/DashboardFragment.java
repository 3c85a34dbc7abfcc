/*
 * Lists the clip categories and writes the chosen one into the shared filter that the clipboard
 * list loads from. Each Tag pairs a type with a label and a clipped flag. Tapping a row clears
 * AppVar.itemFilter, copies the type and flag into it and redraws the check marks. It then asks
 * the app to refresh and, on a HomeActivity host, calls onBackPressed. The adapter checks the row
 * matching mCheckedType.
 */
package com.lorvivio.android.everclip.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lorvivio.android.everclip.AppHelper;
import com.lorvivio.android.everclip.AppVar;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.ui.HomeActivity;
import com.lorvivio.android.everclip.ui.view.CheckableItemListLayout;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends SherlockListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private TagsAdapter mAdapter;

	/**
	 * Selected category; starts at 0, which checks "All", and is not read back from the shared
	 * filter.
	 */
	private long mCheckedType			= 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dashboard, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		
		Context c = getActivity().getApplicationContext();
		
		ListView listview = getListView();
		listview.setOnItemClickListener(this);

		// types: 0 all, -1 clipboard, 1 note, 2 link, 3 snippet
		List<Tag> tags = new ArrayList<Tag>();
		// Only the clipboard entry sets clipped.
		tags.add(new Tag(0, c.getString(R.string.clip_type_all), false));
		tags.add(new Tag(-1, c.getString(R.string.clip_type_clipboard), true));
		tags.add(new Tag(Clip.CLIP_TYPE_TEXT, c.getString(R.string.clip_type_note), false));
		tags.add(new Tag(Clip.CLIP_TYPE_URL, c.getString(R.string.clip_type_link), false));
		tags.add(new Tag(Clip.CLIP_TYPE_SNIPPET, c.getString(R.string.clip_type_snippet), false));
		
		mAdapter = new TagsAdapter(c, tags);
		listview.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Tag tag = (Tag) parent.getItemAtPosition(position);
		// The clipboard entry maps to -1; its type is -1 as well, so both branches give the same
		// value for it.
		mCheckedType = tag.clipped ? -1L : tag.type;
		
		// The filter is cleared before the new type and flag are copied in.
		AppVar.itemFilter.clear();
		AppVar.itemFilter.type = tag.type;
		AppVar.itemFilter.clipped = tag.clipped;
		
		// Redraws the rows so the check mark follows mCheckedType.
		mAdapter.notifyDataSetChanged();
		
		AppHelper.refreshUI(getActivity());
		
		if (getActivity() == null) return;
		// On a HomeActivity host a selection ends with a back press.
		if (getActivity() instanceof HomeActivity) {
			((HomeActivity)getActivity()).onBackPressed();
		}
	}
	
	@SuppressWarnings("unused")
	public class Tag {
		public int type;
		public String name;
		public boolean clipped;
		
		public Tag(int type, String name, boolean clipped) {
			this.type = type;
			this.name = name;
			this.clipped = clipped;
		}
		
		public int getTypeImage() {
			// Any other type, including 0 for "All", gets the all icon.
			return type == Clip.CLIP_TYPE_URL ? R.drawable.ic_type_link
			: type == Clip.CLIP_TYPE_TEXT ? R.drawable.ic_type_note
			: type == Clip.CLIP_TYPE_SNIPPET ? R.drawable.ic_type_snippet
			: type == -1 ?	R.drawable.ic_type_clipboard :
											R.drawable.ic_type_all;
		}
	}
	
	public class TagsAdapter extends ArrayAdapter<Tag> {

		public TagsAdapter(Context context, List<Tag> tags) {
			super(context, R.layout.dashboard_entry, tags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Tag tag = getItem(position);
			ViewHolder viewHolder;

			// With no recycled row, inflates one without a parent and caches its views in a
			// holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_entry, null);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			} else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
			
			// The row root must be a CheckableItemListLayout. A row is checked when it is the
			// clipboard entry and -1 is selected, or when its type equals mCheckedType; after
			// tapping Link, only the Link row matches.
			viewHolder.icon.setImageResource(tag.getTypeImage());
			viewHolder.name.setText(tag.name);
			((CheckableItemListLayout) convertView).setChecked((tag.clipped && mCheckedType == -1L) || mCheckedType == tag.type);
			
			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView name;			
		}
	}
}
