package com.ixlevia.photostudio.main;

import android.widget.AbsListView;

/**
 * Second task on the gallery grid: puts it back at the first visible position kept in the line
 * data, then keeps that position up to date as the grid scrolls (PreloadImagesTask starts there).
 * The grid also keeps its scroll in its own saved view state; this StaggeredGridView's setSelection
 * takes a position only while such a restored state is pending, so the two agree.
 */
final class ScrollRestoreTask implements Runnable, AbsListView.OnScrollListener {

	private final BaseGalleryFragment fragment;

	ScrollRestoreTask(BaseGalleryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		final int position = fragment.lineData.getFirstPosition();
		if (position > 0) {
			fragment.gridView.setSelection(position);
		}
		fragment.gridView.setOnScrollListener(this);
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		fragment.lineData.setFirstPosition(firstVisibleItem);
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
