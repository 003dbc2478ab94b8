/*
 * Backs a ListView with a list of File objects, one row per file showing its name. Directories get
 * a folder icon and a visible arrow; files get a distinct icon when the name ends in ".bin".
 * setFiles replaces the whole list and refreshes the view, and rows reuse recycled views through a
 * ViewHolder kept in the view tag.
 */
package com.pelmenia.lt.ui.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmenia.lt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	private List<File> files;
	private Context mContext;
	public FileListAdapter(Context mContext){
		this.mContext = mContext;
		files = new ArrayList<>();
	}
	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show on
	 * the next refresh; a null list counts as zero rows.
	 */
	public void setFiles(List<File> files){
		this.files = files;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return files==null? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must use the position, not the id, to tell rows
		// apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if(view==null){
			view = LayoutInflater.from(mContext).inflate(R.layout.item_file_list, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView)view.findViewById(R.id.tv_name);
			viewHolder.iconView = (ImageView)view.findViewById(R.id.iv_icon);
			viewHolder.arrowView = (ImageView)view.findViewById(R.id.iv_right);
			view.setTag(viewHolder);
		}else{
			// A recycled row already carries its holder in the tag, which avoids repeating the
			// findViewById lookups.
			viewHolder = (ViewHolder)view.getTag();
		}
		
		if(files.get(position).isDirectory()){
			viewHolder.iconView.setImageResource(R.drawable.folder);
			// Visibility is set in both branches because a recycled row may last have shown the
			// other kind of entry.
			viewHolder.arrowView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.arrowView.setVisibility(View.GONE);
			if (files.get(position).getName().endsWith(".bin")) {
				viewHolder.iconView.setImageResource(R.drawable.file_right);
			} else {
				viewHolder.iconView.setImageResource(R.drawable.file);
			}

		}
		viewHolder.nameView.setText(files.get(position).getName());

		return view;
	}
	
	/**
	 * Caches a row's child views so a recycled row can be refilled without searching its layout
	 * again.
	 */
	class ViewHolder{
		public TextView nameView;
		public ImageView iconView;
		public ImageView arrowView;
	}
}
