package com.ixlevia.photostudio.visual.components;

/**
 * The screen that hosts a TextEditorView: told of a tap (close the open panels) and a long press
 * (offer to paste).
 */
public interface EditorActionListener {

	void closeActivePanels();

	void showPasteButton();
}
