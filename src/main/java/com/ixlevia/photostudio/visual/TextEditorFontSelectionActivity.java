/*
 * Shows the registry's fonts as a list, with each row drawn in its own typeface. Tapping a row
 * writes its position into the settings and closes the screen with RESULT_OK. The stored value is
 * an index into FontRegistry's list, so it keeps its meaning only while that list keeps its order.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FontInfo;
import com.ixlevia.photostudio.utils.FontRegistry;

import java.util.Vector;

/**
 * Lists the fonts, each showing the text of the "text" extra (its name when there is no text).
 * Picking one stores its index as TEXT_EDITOR_FONT and answers RESULT_OK.
 */
public class TextEditorFontSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Vector fonts = FontRegistry.getInstance().getFonts();
		final String text = getIntent().getStringExtra("text");
		ListView list = new ListView(this);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return fonts.size();
			}

			@Override
			public Object getItem(int position) {
				return fonts.elementAt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FontInfo font = (FontInfo) fonts.elementAt(position);
				// A new view is built on every call and convertView is ignored; with five fonts
				// there is little to recycle.
				TextView view = new TextView(TextEditorFontSelectionActivity.this);
				view.setTypeface(font.getTypeface());
				// Null, empty or whitespace-only text falls back to the font's name, so no row is
				// ever blank.
				view.setText(text == null || text.trim().length() == 0 ? font.getName() : text);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				view.setPadding(24, 24, 24, 24);
				return view;
			}
		});
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The index is saved as a string; the screen that started this one reads it back with
		// getInt after RESULT_OK.
		PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FONT", String.valueOf(position));
		setResult(RESULT_OK);
		finish();
	}
}
