package com.ixlevia.photostudio.visual;

import com.beauty.photoeditorpro.R;

/** A plain screen: how the editors keep their settings. */
public class SettingsActivity extends AboutActivity {

	@Override
	final int textId() {
		return R.string.settings_text;
	}
}
