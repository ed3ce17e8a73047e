package com.ixlevia.photostudio.visual.components;

/**
 * Told when the user moves a CustomScrollBar and when he lets it go.
 */
public interface ScrollBarListener {

	void onScrollBarChanged(CustomScrollBar scrollBar);

	void onScrollBarReleased(CustomScrollBar scrollBar);
}
