package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beauty.photoeditorpro.R;

/**
 * The frames editor's menu: frames, ratio, background, borders, corners and markers. Each item's
 * view carries the item id as its view id; the markers item is highlighted while markers are on.
 */
public class PicframesMenuAdapter extends BaseAdapter {

	/** Item ids and words; the multi-area items (markers) come last. */
	private static final int[][] ITEMS = { { R.id.picframes_frames, R.string.frames },
			{ R.id.picframes_ratio, R.string.ratio }, { R.id.picframes_background, R.string.background },
			{ R.id.picframes_borders, R.string.borders }, { R.id.picframes_cornes, R.string.corner },
			{ R.id.picframes_marker, R.string.markers } };
	private final Context context;
	private int count = ITEMS.length;
	private boolean markerEnabled;

	/** The menu of the frames editor (type 0, the only one). */
	public PicframesMenuAdapter(Context context, int type) {
		this.context = context;
	}

	/** Leaves out the items that need several areas: a one-area frame has no markers. */
	public final void hideMultiAreaItems() {
		count = ITEMS.length - 1;
		notifyDataSetChanged();
	}

	public final void setMarkerEnabled(boolean enabled) {
		markerEnabled = enabled;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return ITEMS[position];
	}

	@Override
	public long getItemId(int position) {
		return ITEMS[position][0];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView item = new TextView(context);
		item.setId(ITEMS[position][0]);
		item.setText(ITEMS[position][1]);
		item.setGravity(Gravity.CENTER);
		item.setTextColor(0xFFFFFFFF);
		item.setLayoutParams(new ViewGroup.LayoutParams(
				context.getResources().getDimensionPixelSize(R.dimen.miniature_size), ViewGroup.LayoutParams.MATCH_PARENT));
		if (markerEnabled && ITEMS[position][0] == R.id.picframes_marker) {
			item.setBackgroundColor(context.getResources().getColor(R.color.selected_item));
		}
		return item;
	}
}
