package com.ixlevia.photostudio.visual.components;

/**
 * The activity a TextEditorController works in: told when the controller has set the photo, so it
 * shows the editor's views.
 */
public interface TextEditorHost {

	void onTextEditorCreated();
}
