package com.ixlevia.picframes.visual.components.frames;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.ixlevia.photostudio.data.CollageTemplate;

import java.util.Vector;

/**
 * A picture frame: areas that tile its inner part (cells, parts of its width and height), the
 * dividers between them, an external border around and an internal one between the areas (widths
 * 0..FrameConstants.MAX_BORDER_WIDTH, a unit is 1/200 of the frame's shorter side) and rounded area
 * corners (0..8, a unit is 1/80 of the shorter side). The background shows in the borders and
 * corners.
 * <p>
 * The templates are CollageTemplate objects (getTemplates). Their cells are laid out so: one cell
 * takes the whole frame; else the first takes its percent of the width at the left and the others
 * are stacked in the rest, each with its share of the height.
 */
public class Frame {

	/** Smallest side of an area, as a part of the frame. */
	private static final float MIN_SIZE = 0.1f;
	private static final float EPS = 0.001f;
	private static final int EMPTY_COLOR = 0xFFE0E0E0;
	private static final int SELECTED_COLOR = 0xFF2196F3;
	private static final int SWAP_COLOR = 0xFFFF9800;
	private static Vector templates;

	private final View view;
	private Vector areas = new Vector();
	private Vector elements = new Vector();
	private final RectF rect = new RectF();
	private final RectF inner = new RectF();
	private final Path clip = new Path();
	private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float markerRadius;
	private int externalBorder;
	private int internalBorder;
	private int cornerSize;
	private float radius;
	private boolean markersVisible;

	/** The frame of the template, shown by the view. */
	public Frame(View view, CollageTemplate template) {
		this.view = view;
		markerRadius = 10 * view.getResources().getDisplayMetrics().density;
		linePaint.setStrokeWidth(markerRadius / 3);
		int count = template.getCellCount();
		float left = count == 1 ? 1 : template.getCellSize(0) / 100f;
		float rest = 0;
		for (int i = 1; i < count; i++) {
			rest += template.getCellSize(i);
		}
		Vector cells = new Vector();
		cells.add(new CArea(new RectF(0, 0, left, 1)));
		float top = 0;
		for (int i = 1; i < count; i++) {
			float bottom = i == count - 1 ? 1 : top + template.getCellSize(i) / rest;
			cells.add(new CArea(new RectF(left, top, 1, bottom)));
			top = bottom;
		}
		setAreas(cells);
	}

	/** The frame templates: ids 1 (one cell), 100 (cells 50, 50) and 101 (50, 25, 25). */
	public static synchronized Vector getTemplates() {
		if (templates == null) {
			templates = new Vector();
			templates.add(new CollageTemplate(1));
			templates.add(new CollageTemplate(100, 0, new int[] { 50, 50 }));
			templates.add(new CollageTemplate(101, 0, new int[] { 50, 25, 25 }));
		}
		return templates;
	}

	/** The template of that id; the first one for an unknown id. */
	public static CollageTemplate getTemplate(int id) {
		for (Object template : getTemplates()) {
			if (((CollageTemplate) template).getId() == id) {
				return (CollageTemplate) template;
			}
		}
		return (CollageTemplate) templates.firstElement();
	}

	/** The areas (CArea), in order. */
	public final Vector getAreas() {
		return areas;
	}

	/** Takes the areas, shown by this frame's view, and finds their dividers. */
	public final void setAreas(Vector areas) {
		this.areas = areas;
		for (Object area : areas) {
			((BaseArea) area).owner = view;
		}
		buildElements();
	}

	/** The dividers (FrameElement). */
	public final Vector getElements() {
		return elements;
	}

	public final void setElements(Vector elements) {
		this.elements = elements;
	}

	/** The wider of the two borders; 0 when the frame has none. */
	public final int getBorderWidth() {
		return Math.max(externalBorder, internalBorder);
	}

	public final void setBorders(int external, int internal, int corner) {
		externalBorder = external;
		internalBorder = internal;
		cornerSize = corner;
	}

	public final boolean isMarkersVisible() {
		return markersVisible;
	}

	public final void setMarkersVisible(boolean visible) {
		markersVisible = visible;
		view.invalidate();
	}

	/** Finds the dividers anew from the areas' cells: one per line where areas meet. */
	public final void buildElements() {
		elements = new Vector();
		for (Object area : areas) {
			RectF cell = ((BaseArea) area).cell;
			addElement(true, cell.right, cell.top, cell.bottom);
			addElement(false, cell.bottom, cell.left, cell.right);
		}
	}

	private void addElement(boolean vertical, float at, float from, float to) {
		if (at > 1 - EPS) {
			return;
		}
		for (Object item : elements) {
			FrameElement element = (FrameElement) item;
			if (element.vertical == vertical && Math.abs(element.at - at) < EPS) {
				element.from = Math.min(element.from, from);
				element.to = Math.max(element.to, to);
				return;
			}
		}
		elements.add(new FrameElement(vertical, at, from, to));
	}

	/** Lays the frame out in the rectangle (view pixels): the areas' bounds inside the borders. */
	public final void layout(RectF frameRect) {
		rect.set(frameRect);
		float unit = Math.min(rect.width(), rect.height()) / 200;
		float external = externalBorder * unit;
		float gap = internalBorder * unit / 2;
		radius = cornerSize * unit * 2.5f;
		inner.set(rect.left + external, rect.top + external, rect.right - external, rect.bottom - external);
		for (Object item : areas) {
			BaseArea area = (BaseArea) item;
			RectF cell = area.cell;
			area.bounds.set(inner.left + cell.left * inner.width() + (cell.left > EPS ? gap : 0),
					inner.top + cell.top * inner.height() + (cell.top > EPS ? gap : 0),
					inner.left + cell.right * inner.width() - (cell.right < 1 - EPS ? gap : 0),
					inner.top + cell.bottom * inner.height() - (cell.bottom < 1 - EPS ? gap : 0));
			((CArea) area).updateTransform();
		}
		view.invalidate();
	}

	/** The area at the point (view pixels), or null in a border. */
	public final CArea getAreaAt(float x, float y) {
		for (Object area : areas) {
			if (((CArea) area).bounds.contains(x, y)) {
				return (CArea) area;
			}
		}
		return null;
	}

	/**
	 * The divider whose marker is near the point, or null; of two there, the one that a move by
	 * dx, dy drags across (vertical for a move mostly sideways).
	 */
	public final FrameElement getElementAt(float x, float y, float dx, float dy) {
		FrameElement found = null;
		for (Object item : elements) {
			FrameElement element = (FrameElement) item;
			if (Math.hypot(inner.left + element.getOffsetX() * inner.width() - x,
					inner.top + element.getOffsetY() * inner.height() - y) <= markerRadius * 2
					&& (found == null || element.vertical == Math.abs(dx) > Math.abs(dy))) {
				found = element;
			}
		}
		return found;
	}

	/** Drags the divider to the point (view pixels), each area it bounds kept at least MIN_SIZE wide. */
	public final void moveElement(FrameElement element, float x, float y) {
		float min = MIN_SIZE;
		float max = 1 - MIN_SIZE;
		for (Object area : areas) {
			RectF cell = ((BaseArea) area).cell;
			if (Math.abs((element.vertical ? cell.right : cell.bottom) - element.at) < EPS) {
				min = Math.max(min, (element.vertical ? cell.left : cell.top) + MIN_SIZE);
			}
			if (Math.abs((element.vertical ? cell.left : cell.top) - element.at) < EPS) {
				max = Math.min(max, (element.vertical ? cell.right : cell.bottom) - MIN_SIZE);
			}
		}
		float at = element.vertical ? (x - inner.left) / inner.width() : (y - inner.top) / inner.height();
		at = Math.max(min, Math.min(max, at));
		for (Object area : areas) {
			RectF cell = ((BaseArea) area).cell;
			if (element.vertical) {
				cell.right = Math.abs(cell.right - element.at) < EPS ? at : cell.right;
				cell.left = Math.abs(cell.left - element.at) < EPS ? at : cell.left;
			} else {
				cell.bottom = Math.abs(cell.bottom - element.at) < EPS ? at : cell.bottom;
				cell.top = Math.abs(cell.top - element.at) < EPS ? at : cell.top;
			}
		}
		element.at = at;
		layout(rect);
	}

	/**
	 * Splits the area in two halves, side by side (direction 0) or one above the other (1); the new
	 * empty half follows it. Nothing happens when a half would be under MIN_SIZE.
	 */
	public final void split(CArea area, int direction) {
		RectF cell = area.cell;
		if (!areas.contains(area) || (direction == 0 ? cell.width() : cell.height()) < 2 * MIN_SIZE) {
			return;
		}
		RectF half = new RectF(cell);
		if (direction == 0) {
			cell.right = half.left = cell.centerX();
		} else {
			cell.bottom = half.top = cell.centerY();
		}
		CArea added = new CArea(half);
		areas.insertElementAt(added, areas.indexOf(area) + 1);
		setAreas(areas);
		layout(rect);
	}

	/**
	 * Joins the area with the first neighbour that shares a whole side with it; an empty area takes
	 * the neighbour's photo. Returns false when there is no such neighbour.
	 */
	public final boolean merge(CArea area) {
		RectF cell = area.cell;
		if (!areas.contains(area)) {
			return false;
		}
		for (Object item : areas) {
			RectF next = ((CArea) item).cell;
			boolean row = near(next.top, cell.top) && near(next.bottom, cell.bottom)
					&& (near(next.left, cell.right) || near(next.right, cell.left));
			boolean column = near(next.left, cell.left) && near(next.right, cell.right)
					&& (near(next.top, cell.bottom) || near(next.bottom, cell.top));
			if (item != area && (row || column)) {
				cell.union(next);
				if (area.getPhotoPath() == null) {
					area.swapPhoto((CArea) item);
				}
				((CArea) item).release();
				areas.remove(item);
				buildElements();
				layout(rect);
				return true;
			}
		}
		return false;
	}

	private static boolean near(float a, float b) {
		return Math.abs(a - b) < EPS;
	}

	/**
	 * Draws the frame in its rectangle: the background paint, then each area's photo within its
	 * rounded bounds; with decorations also the empty areas' sign, the outlines of the selected area,
	 * the swap source and the empty areas and, when shown, the markers.
	 */
	public final void draw(Canvas canvas, Paint background, CArea swapSource, boolean decorations) {
		canvas.drawRect(rect, background);
		for (Object item : areas) {
			CArea area = (CArea) item;
			RectF bounds = area.bounds;
			canvas.save();
			clip.reset();
			clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
			canvas.clipPath(clip);
			if (area.getBitmap() != null) {
				canvas.drawBitmap(area.getBitmap(), area.matrix, photoPaint);
			} else if (decorations) {
				float arm = Math.min(bounds.width(), bounds.height()) / 8;
				canvas.drawColor(EMPTY_COLOR);
				linePaint.setColor(0xFF9E9E9E);
				canvas.drawLine(bounds.centerX() - arm, bounds.centerY(), bounds.centerX() + arm, bounds.centerY(), linePaint);
				canvas.drawLine(bounds.centerX(), bounds.centerY() - arm, bounds.centerX(), bounds.centerY() + arm, linePaint);
			}
			canvas.restore();
			if (decorations && (area.isSelected() || area == swapSource || area.getBitmap() == null)) {
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setColor(area == swapSource ? SWAP_COLOR : area.isSelected() ? SELECTED_COLOR : 0xFFBDBDBD);
				canvas.drawRoundRect(bounds, radius, radius, linePaint);
				linePaint.setStyle(Paint.Style.FILL);
			}
		}
		if (decorations && markersVisible) {
			for (Object item : elements) {
				FrameElement element = (FrameElement) item;
				float x = inner.left + element.getOffsetX() * inner.width();
				float y = inner.top + element.getOffsetY() * inner.height();
				linePaint.setColor(SELECTED_COLOR);
				canvas.drawCircle(x, y, markerRadius, linePaint);
				linePaint.setColor(0xFFFFFFFF);
				canvas.drawCircle(x, y, markerRadius * 0.6f, linePaint);
			}
		}
	}
}
