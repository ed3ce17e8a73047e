package com.ixlevia.photostudio.visual.components;

/**
 * Marks what handles a text editor's events; its implementers share no member.
 */
public interface OnTextEditorEventListener {
}
