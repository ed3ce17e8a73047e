/*
 * Shows an adapter's items side by side in one row, with every item built as a child at once. Both
 * the adapter's data observer and setSelectedId rebuild all children through fill, which selects
 * the child whose item id equals selectedId. onMeasure gives each child the row's height and
 * onLayout lays them out left to right from x 0. Drags move the scroll offset, kept within the
 * children's span, and a tap hit-tests children in scrolled coordinates to fire an item click.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out in one row, scrolled sideways by dragging; a tap on an item is an item click.
 * Every item of the adapter is a child; the child whose item id is the selected id is selected.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * With -1, a child is selected only if its adapter item id is -1.
	 */
	private long selectedId = -1;
	private final GestureDetector gestures;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				int end = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
				// dx is positive when the finger moves left, so adding it moves the content with
				// the finger; with children ending at 900 in a 600-wide view, the offset stays
				// within 0..300, and when the children are narrower than the view it stays 0.
				scrollTo(Math.max(0, Math.min(end - getWidth(), getScrollX() + (int) dx)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// The tap's x is in view coordinates, so the scroll offset is added before
					// comparing with the children's positions.
					if (e.getX() + getScrollX() >= child.getLeft() && e.getX() + getScrollX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter listAdapter) {
		if (adapter != null) {
			// Unregistering first keeps the old adapter's changes from rebuilding this view.
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = listAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollTo(0, 0);
		fill();
	}

	public final void setListAdapter(ListAdapter listAdapter) {
		setAdapter(listAdapter);
	}

	public final ListAdapter getListAdapter() {
		return adapter;
	}

	/** Marks the child of the item with this id as selected. */
	public final void setSelectedId(long id) {
		selectedId = id;
		fill();
	}

	/** Scrolls the item at this position into view. */
	@Override
	public void setSelection(int position) {
		// Does nothing before the view has a width; a child lying partly outside is scrolled to
		// its left edge, without a drag's clamping.
		if (position >= 0 && position < getChildCount() && getWidth() > 0) {
			View child = getChildAt(position);
			if (child.getRight() > getScrollX() + getWidth() || child.getLeft() < getScrollX()) {
				scrollTo(child.getLeft(), 0);
			}
		}
	}

	@Override
	public View getSelectedView() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).isSelected()) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private void fill() {
		removeAllViewsInLayout();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Every child is rebuilt with no view to reuse.
			View child = adapter.getView(i, null, this);
			child.setSelected(adapter.getItemId(i) == selectedId);
			LayoutParams params = child.getLayoutParams();
			addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getLayoutParams().width;
			// A child with no positive fixed width is measured unbounded and takes its natural
			// width.
			child.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercepting every event sends drags and taps to the gesture detector even when they
		// start on a clickable child.
		return true;
	}
}
