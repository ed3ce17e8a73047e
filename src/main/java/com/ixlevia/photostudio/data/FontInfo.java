package com.ixlevia.photostudio.data;

import android.graphics.Typeface;

/**
 * A font offered for the text: its name and typeface.
 */
public class FontInfo {

	private final String name;
	private final Typeface typeface;

	public FontInfo(String name, Typeface typeface) {
		this.name = name;
		this.typeface = typeface;
	}

	public final String getName() {
		return name;
	}

	public final Typeface getTypeface() {
		return typeface;
	}
}
