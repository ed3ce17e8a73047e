package com.ixlevia.photostudio.main;

import com.ixlevia.photostudio.algorithm.MiniatureLoader;

/**
 * Last task on the gallery grid: starts the miniature loader on the first photos the grid will
 * show, before the grid lays them out and asks for them.
 */
final class PreloadImagesTask implements Runnable {

	private static final int COUNT = 8;

	private final BaseGalleryFragment fragment;

	PreloadImagesTask(BaseGalleryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		final int width = fragment.lineData.getColumnWidth();
		final int first = fragment.lineData.getFirstPosition();
		final int end = Math.min(first + COUNT, fragment.photoPaths.size());
		for (int position = first; position < end; position++) {
			final String path = (String) fragment.photoPaths.get(position);
			final int height = BaseGalleryFragment.getScaledDimension(path, width);
			if (height > 0) {
				MiniatureLoader.getInstance().preload(width, height, path);
			}
		}
	}
}
