package com.ixlevia.picframes.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The editors' settings: text values by key, kept in the app's preferences.
 */
public class PicframesSettings {

	/** The frames editor's keys: background texture (-1: a colour) and colour, ratio, sizes. */
	public static final String TEXTURE_ID = "TEXTURE_ID";
	public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
	public static final String RATIO_ID = "RATIO_ID";
	public static final String EXTERNAL_BORDER = "EXTERNAL_BORDER";
	public static final String INTERNAL_BORDER = "INTERNAL_BORDER";
	public static final String CORNER_SIZE = "CORNER_SIZE";

	/**
	 * Values of keys not stored yet: white text on a blue substrate; a frame on a colour with
	 * borders wide enough to be seen.
	 */
	private static final String[][] DEFAULTS = { { "TEXT_EDITOR_FILL_COLOR", "-1" },
			{ "TEXT_EDITOR_SUBSTRATE_FILL_COLOR", "-12627531" }, { TEXTURE_ID, "-1" }, { EXTERNAL_BORDER, "8" },
			{ INTERNAL_BORDER, "4" } };
	private final SharedPreferences preferences;

	public PicframesSettings(Context context) {
		preferences = context.getSharedPreferences("picframes_settings", Context.MODE_PRIVATE);
	}

	public final void setValue(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	/** The value as a number; when none is stored, its default, else 0. */
	public final int getInt(String key) {
		String value = "0";
		for (String[] entry : DEFAULTS) {
			if (entry[0].equals(key)) {
				value = entry[1];
			}
		}
		return Integer.parseInt(preferences.getString(key, value));
	}

	/** The value, or null when none is stored. */
	public final String getString(String key) {
		return preferences.getString(key, null);
	}

	public final boolean contains(String key) {
		return preferences.contains(key);
	}
}
