package com.ixlevia.picframes.visual.components;

/**
 * Told of what the user does in a FrameColorUtils colour picker; a listener overrides what it
 * needs.
 */
public abstract class ColorPickerListener {

	/** A colour was chosen (or given back by cancel). */
	public void onColorSelected(int color) {
	}

	/** The picker was closed. */
	public void onPanelClosed() {
	}

	/** A colour was chosen, with the picker's alpha. */
	public void onColorPicked(int color, int alpha) {
	}

	/** The alpha control was moved to alpha (0..255). */
	public void onAlphaChanged(int alpha) {
	}

	/** The chosen colour was confirmed by a second tap on it. */
	public void onApply() {
	}
}
