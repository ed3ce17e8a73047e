package com.ixlevia.photostudio.main;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The gallery grid's computed items, in position order, for one column width, and the grid's
 * first visible position; kept in the fragment's saved state.
 */
final class LineDataHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int columnWidth;
	private final ArrayList<LineItem> items = new ArrayList<LineItem>();
	/** HACKY before any item, so the first item is GREEN. */
	private LoadingImageBackground lastBackground = LoadingImageBackground.HACKY;
	private int firstPosition;

	LineDataHolder(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	final int getColumnWidth() {
		return columnWidth;
	}

	final int getItemCount() {
		return items.size();
	}

	final LineItem getItem(int position) {
		return items.get(position);
	}

	/** Items are computed in position order: a position past the end is added as the next one. */
	final void setItem(int position, LineItem item) {
		if (position < items.size()) {
			items.set(position, item);
		} else {
			items.add(item);
		}
		lastBackground = item.background;
	}

	final LoadingImageBackground getLastBackground() {
		return lastBackground;
	}

	final int getFirstPosition() {
		return firstPosition;
	}

	final void setFirstPosition(int firstPosition) {
		this.firstPosition = firstPosition;
	}
}
