package com.ixlevia.picframes.visual.components.frames;

/**
 * A divider between areas: a vertical or horizontal line of the frame where areas meet, at a part of
 * the frame's inner width (vertical) or height, over the part from..to of the other side. Its marker
 * sits at its middle.
 */
public class FrameElement {

	final boolean vertical;
	float at;
	float from;
	float to;

	FrameElement(boolean vertical, float at, float from, float to) {
		this.vertical = vertical;
		this.at = at;
		this.from = from;
		this.to = to;
	}

	/** The marker's place across the frame's inner width, 0..1. */
	public final float getOffsetX() {
		return vertical ? at : (from + to) / 2;
	}

	/** The marker's place down the frame's inner height, 0..1. */
	public final float getOffsetY() {
		return vertical ? (from + to) / 2 : at;
	}
}
