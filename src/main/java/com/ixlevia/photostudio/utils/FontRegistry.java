/*
 * Builds the five-entry font list on the first getFonts call and returns that same Vector
 * afterwards. Callers store a font as its position in this list, so the order matters, and
 * position 0 is the platform default typeface.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Typeface;

import com.ixlevia.photostudio.data.FontInfo;

import java.util.Vector;

/**
 * The fonts of the text editor: the machine's typefaces, the default first.
 */
public class FontRegistry {

	private static final FontRegistry instance = new FontRegistry();
	private Vector fonts;

	public static FontRegistry getInstance() {
		return instance;
	}

	/**
	 * Synchronized so that two first calls made at once cannot each build their own list.
	 */
	public final synchronized Vector getFonts() {
		if (fonts == null) {
			fonts = new Vector();
			fonts.add(new FontInfo("Default", Typeface.DEFAULT));
			fonts.add(new FontInfo("Bold", Typeface.DEFAULT_BOLD));
			fonts.add(new FontInfo("Serif", Typeface.SERIF));
			fonts.add(new FontInfo("Serif Italic", Typeface.create(Typeface.SERIF, Typeface.ITALIC)));
			fonts.add(new FontInfo("Monospace", Typeface.MONOSPACE));
		}
		return fonts;
	}
}
