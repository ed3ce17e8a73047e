package com.ixlevia.photostudio.main;

import java.io.Serializable;

/**
 * One photo of the gallery grid: its path, its height in the column (-1 or 0 when its size could
 * not be read) and the colour shown while it loads.
 */
final class LineItem implements Serializable {

	private static final long serialVersionUID = 1L;

	final String path;
	final int height;
	final LoadingImageBackground background;

	LineItem(String path, int height, LoadingImageBackground background) {
		this.path = path;
		this.height = height;
		this.background = background;
	}
}
