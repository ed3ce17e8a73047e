package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.picframes.utils.PicframesSettings;

/**
 * Text values handed between screens and runs, kept with the editors' settings.
 */
public class SettingsStore extends PicframesSettings {

	public SettingsStore(Context context) {
		super(context);
	}

	public final void putString(String key, String value) {
		setValue(key, value);
	}
}
