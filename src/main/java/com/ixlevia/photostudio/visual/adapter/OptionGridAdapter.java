/*
 * Backs a grid or list of ThumbnailProvider items and adds one trailing "more textures" cell only
 * in MODE_TEXTURES. Each getView builds a new cell, asks the item for its thumbnail (which may be
 * drawn on the spot), and tags both the cell and the image with the item id. A click handler can
 * therefore tell which item was hit from the view alone. Highlighting follows selectedId;
 * selectedPosition is only stored and handed back.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.data.ThumbnailProvider;

import java.util.Vector;

/**
 * Thumbnails of ThumbnailProvider items (textures, gradients or shapes) for a grid or a list. Each
 * cell is a LinearLayout holding the thumbnail; both carry the item id as their view id. The
 * texture grid ends with a "more textures" cell (id more_textures). The cell of the selected id
 * is highlighted.
 */
public class OptionGridAdapter extends BaseAdapter {

	public static final int MODE_TEXTURES = 0;
	public static final int GRADIENTS = 1;
	public static final int MODE_SHAPES = 2;

	private final Activity activity;
	private final Vector items;
	private final int mode;
	private int selectedPosition = -1;
	private int selectedId = -1;

	public OptionGridAdapter(Activity activity, Vector items) {
		this(activity, items, MODE_TEXTURES);
	}

	public OptionGridAdapter(Activity activity, Vector items, int mode) {
		this.activity = activity;
		this.items = items;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		// With 3 textures the count is 4: positions 0 to 2 are items and position 3 is the extra
		// cell. Other modes return exactly the item count.
		return items.size() + (mode == MODE_TEXTURES ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < items.size() ? items.elementAt(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Item ids and this resource id share one space, so clicks can be told apart only while
		// they differ.
		return position < items.size() ? ((ThumbnailProvider) items.elementAt(position)).getId() : R.id.more_textures;
	}

	/** The position of the item with this id, -1 when there is none. */
	public final int getPosition(int id) {
		// This is a linear scan; if two items share an id, the first one wins.
		for (int i = 0; i < items.size(); i++) {
			if (((ThumbnailProvider) items.elementAt(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	public final void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public final int getSelectedPosition() {
		return selectedPosition;
	}

	public final void setSelectedId(int id) {
		selectedId = id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int size = activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.miniature_padding);
		LinearLayout cell = new LinearLayout(activity);
		cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
		cell.setGravity(Gravity.CENTER);
		View content;
		if (position < items.size()) {
			ImageView image = new ImageView(activity);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(((ThumbnailProvider) items.elementAt(position)).loadThumbnail());
			content = image;
		} else {
			TextView more = new TextView(activity);
			more.setGravity(Gravity.CENTER);
			more.setText(R.string.more_textures);
			more.setBackgroundColor(activity.getResources().getColor(R.color.component_background));
			content = more;
		}
		int id = (int) getItemId(position);
		cell.setId(id);
		content.setId(id);
		// The extra cell is highlighted only if selectedId equals more_textures; a colour of 0
		// leaves the background transparent.
		cell.setBackgroundColor(id == selectedId ? activity.getResources().getColor(R.color.selected_item) : 0);
		// The content is inset by the padding on each side: a 100 px cell with 8 px padding holds
		// an 84 px thumbnail.
		cell.addView(content, new LinearLayout.LayoutParams(size - 2 * padding, size - 2 * padding));
		return cell;
	}
}
