package com.ixlevia.picframes.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The editors' settings: text values by key, kept in the app's preferences.
 */
public class PicframesSettings {

	private final SharedPreferences preferences;

	public PicframesSettings(Context context) {
		preferences = context.getSharedPreferences("picframes_settings", Context.MODE_PRIVATE);
	}

	public final void setValue(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	/** The value as a number, 0 when there is none. */
	public final int getInt(String key) {
		return Integer.parseInt(preferences.getString(key, "0"));
	}

	public final boolean contains(String key) {
		return preferences.contains(key);
	}
}
