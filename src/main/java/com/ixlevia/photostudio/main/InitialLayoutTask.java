package com.ixlevia.photostudio.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * First task on the gallery grid: makes the line data for the grid's column width (unless it was
 * restored) and sets the adapter whose views are the fragment's item views.
 */
final class InitialLayoutTask implements Runnable {

	private final BaseGalleryFragment fragment;

	InitialLayoutTask(BaseGalleryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		final BaseGalleryFragment f = fragment;
		if (f.lineData == null) {
			f.lineData = new LineDataHolder(f.gridView.getColumnWidth());
		}
		f.gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return f.photoPaths.size();
			}

			@Override
			public Object getItem(int position) {
				return f.photoPaths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return f.getItemView(position, convertView, parent);
			}
		});
	}
}
