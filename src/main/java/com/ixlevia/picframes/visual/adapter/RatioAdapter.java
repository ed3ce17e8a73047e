/*
 * Supplies the ratios of FrameSizeManager by name; a ratio's position, item id and view id are all
 * the ratio id. selectedId decides which item gets the highlight colour, and setSelectedId redraws
 * the list so the highlight moves.
 */
package com.ixlevia.picframes.visual.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.picframes.utils.FrameSizeManager;

/**
 * The frame ratios of FrameSizeManager by name; a ratio's id is its item id and its view's id. The
 * selected ratio is highlighted.
 */
public class RatioAdapter extends BaseAdapter {

	private final Context context;
	private int selectedId;

	public RatioAdapter(Context context, int ratioId) {
		this.context = context;
		selectedId = ratioId;
	}

	public final void setSelectedId(int id) {
		selectedId = id;
		// This makes the list call getView again, so the old item loses the highlight and the new
		// one gains it.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return FrameSizeManager.getRatioCount();
	}

	@Override
	public Object getItem(int position) {
		return FrameSizeManager.getRatioName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView on every call starts without a background, so an item that is no longer
		// selected has no old highlight to clear.
		TextView item = new TextView(context);
		item.setId(position);
		item.setText(FrameSizeManager.getRatioName(position));
		item.setGravity(Gravity.CENTER);
		item.setTextColor(0xFFFFFFFF);
		item.setLayoutParams(new ViewGroup.LayoutParams(
				context.getResources().getDimensionPixelSize(R.dimen.miniature_size), ViewGroup.LayoutParams.MATCH_PARENT));
		// Only the item at selectedId is coloured; an id outside 0..getCount()-1 highlights
		// nothing.
		if (position == selectedId) {
			item.setBackgroundColor(context.getResources().getColor(R.color.selected_item));
		}
		return item;
	}
}
