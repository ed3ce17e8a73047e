package com.ixlevia.photostudio.collage.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beauty.photoeditorpro.R;
import com.ixlevia.picframes.visual.components.frames.FrameColorUtils;

/**
 * A colour picker laid over an editor's screen: added, hidden, to the activity's root_layout
 * (a RelativeLayout) with the given place and size.
 */
public class ComponentOverlay {

	private final FrameColorUtils colorPicker;

	public ComponentOverlay(Activity activity, RelativeLayout.LayoutParams params) {
		colorPicker = new FrameColorUtils(activity);
		colorPicker.setVisibility(View.GONE);
		((ViewGroup) activity.findViewById(R.id.root_layout)).addView(colorPicker, params);
	}

	public final FrameColorUtils getColorPicker() {
		return colorPicker;
	}

	public final boolean isVisible() {
		return colorPicker.getVisibility() == View.VISIBLE;
	}

	/** Shows or hides the picker (hiding it tells its listener nothing). */
	public final void setVisible(boolean visible) {
		colorPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void refresh() {
		colorPicker.requestLayout();
		colorPicker.invalidate();
	}
}
