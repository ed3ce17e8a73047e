/*
 * Cycles through five placeholder background colors for items still loading; next returns the
 * value after the given one and wraps, for example HACKY, ordinal 4, gives (4 + 1) % 5 = 0, which
 * is GREEN.
 */
package com.ixlevia.photostudio.main;

import com.beauty.photoeditorpro.R;

public enum LoadingImageBackground {

	GREEN(R.color.preload_bg_green),

	VIOLET(R.color.preload_bg_violet),

	BLUE(R.color.preload_bg_blue),

	BROWN(R.color.preload_bg_brown),

	HACKY(R.color.preload_bg_hacky);

	/**
	 * Kept once because values() returns a new array copy on every call; a null lastColor in next
	 * throws.
	 */
	private static final LoadingImageBackground[] VALUES = values();
	public static LoadingImageBackground next(LoadingImageBackground lastColor) {
		return VALUES[((lastColor.ordinal()+1)%VALUES.length)];
	}

	private int colorResId;
	
	private LoadingImageBackground(int colorResId) {
		this.colorResId = colorResId;
	}

	public final int getColorResId() {
		return colorResId;
	}
}
