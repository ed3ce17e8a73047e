package com.ixlevia.picframes.visual.components.frames;

import android.graphics.RectF;
import android.view.View;

/**
 * A place of a frame: its cell (parts of the frame's inner width and height, 0..1) and its bounds on
 * the view (pixels, inside the borders).
 */
public abstract class BaseArea {

	final RectF cell;
	final RectF bounds = new RectF();
	boolean selected;
	/** The view that shows the area; redrawn when the area changes. */
	View owner;

	BaseArea(RectF cell) {
		this.cell = cell;
	}

	public final RectF getBounds() {
		return bounds;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	final void invalidate() {
		if (owner != null) {
			owner.invalidate();
		}
	}
}
