/*
 * Builds the template list in code: a scrolling column with one row per template, each row's cell
 * previews sharing its width by weight. Tapping a row stores the row's id, which is its template's
 * id, in the static templateId, then starts the editor and closes this screen.
 */
package com.ixlevia.picframes.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixlevia.photostudio.data.CollageTemplate;
import com.ixlevia.picframes.visual.components.frames.Frame;

import java.util.Vector;

/**
 * Lists the frame templates, each a row of its cells' previews, spaced apart and as wide as their
 * sizes; a tap opens the frames editor on that template.
 */
public class PicframesChooserActivity extends Activity implements View.OnClickListener {

	/** The template the editor shows. */
	public static int templateId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows are 120 dp tall and margins a fifteenth of that; for example, density 3 gives 360
		// px rows and 24 px margins.
		int height = (int) (120 * getResources().getDisplayMetrics().density);
		int margin = height / 15;
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		Vector templates = Frame.getTemplates();
		for (int i = 0; i < templates.size(); i++) {
			CollageTemplate template = (CollageTemplate) templates.elementAt(i);
			LinearLayout row = new LinearLayout(this);
			// The template id becomes the row's view id, which onClick reads back as the chosen
			// template.
			row.setId(template.getId());
			row.setOnClickListener(this);
			for (int cell = 0; cell < template.getCellCount(); cell++) {
				ImageView preview = new ImageView(this);
				preview.setScaleType(ImageView.ScaleType.FIT_XY);
				preview.setImageResource(template.getPreviewResId(cell));
				// A zero width with the cell size as weight splits the row in proportion to the
				// sizes; sizes 1 and 2 give about a third and two thirds, less margins.
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, height, template.getCellSize(cell));
				// Half a margin on each side leaves neighbouring cells a full margin apart.
				cellParams.setMargins(margin / 2, 0, margin / 2, 0);
				row.addView(preview, cellParams);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params.setMargins(margin, margin, margin, margin);
			list.addView(row, params);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	@Override
	public final void onClick(View v) {
		templateId = v.getId();
		startActivity(new Intent(this, PicframesEditorActivity.class));
		// Finishing removes this list from the back stack, so it does not stay under the editor.
		finish();
	}
}
