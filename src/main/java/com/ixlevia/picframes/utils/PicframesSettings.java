package com.ixlevia.picframes.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The editors' settings: text values by key, kept in the app's preferences.
 */
public class PicframesSettings {

	/** Values of keys not stored yet: white text on a blue substrate. */
	private static final String[][] DEFAULTS = { { "TEXT_EDITOR_FILL_COLOR", "-1" },
			{ "TEXT_EDITOR_SUBSTRATE_FILL_COLOR", "-12627531" } };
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

	public final boolean contains(String key) {
		return preferences.contains(key);
	}
}
