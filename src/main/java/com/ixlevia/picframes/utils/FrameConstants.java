package com.ixlevia.picframes.utils;

/**
 * Limits of the frame editor's settings.
 */
public final class FrameConstants {

	/** Largest border width (settings EXTERNAL_BORDER, INTERNAL_BORDER); a unit is 1/200 of the frame's shorter side. */
	public static final int MAX_BORDER_WIDTH = 20;

	private FrameConstants() {
	}
}
