package com.ixlevia.photostudio.visual;

import com.beauty.photoeditorpro.R;

/** A plain screen: what this version brings. */
public class WhatsNewActivity extends AboutActivity {

	@Override
	final int textId() {
		return R.string.whats_new_text;
	}
}
