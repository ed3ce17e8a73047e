package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.beauty.photoeditorpro.R;

/**
 * A plain screen of text about the app; WhatsNewActivity and SettingsActivity are such screens
 * with their own text.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setTextSize(18);
		text.setText(textId());
		setContentView(text);
	}

	/** The screen's text. */
	int textId() {
		return R.string.about_text;
	}
}
