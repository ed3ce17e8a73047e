package com.ixlevia.photostudio.visual.components;

/**
 * Told when the user presses a CustomScrollBar and when he moves it.
 */
public interface OnScrollBarListener {

	void onScrollBarChanged(CustomScrollBar scrollBar);

	void onScrollBarPressed(CustomScrollBar scrollBar);
}
