package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beauty.photoeditorpro.R;

/**
 * The bar of buttons and sliders under an editor, rebuilt by the editor for each state. Clicks and
 * slider moves go to the listener: the activity unless setListener names another.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {

	/** How the bar offers to remove ads; no ads are shown here, so there is nothing to offer. */
	public enum RemoeAdsButtonMode {
		NoneMode
	}

	private Object listener;
	private RemoeAdsButtonMode mode = RemoeAdsButtonMode.NoneMode;

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		listener = context;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * Takes the bar's clicks (a View.OnClickListener) and slider moves (a ScrollBarListener or
	 * OnScrollBarListener).
	 */
	public final void setListener(Object listener) {
		this.listener = listener;
	}

	public final void setMode(RemoeAdsButtonMode mode) {
		this.mode = mode;
	}

	private void addButton(int id, int text) {
		Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
		button.setId(id);
		button.setText(text);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setOnClickListener(this);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View view) {
		if (listener instanceof View.OnClickListener) {
			((View.OnClickListener) listener).onClick(view);
		}
	}

	public final void addApplyButton() {
		addButton(R.id.bottom_bar_apply_button, R.string.apply);
	}

	public final void addCrossButton() {
		addButton(R.id.bottom_bar_cross_button, R.string.cancel);
	}

	public final void addZeroAngleButton() {
		addButton(R.id.menu_zero_angle, R.string.zero_angle);
	}

	public final void addStraightAngleButton() {
		addButton(R.id.menu_straight_angle, R.string.straight_angle);
	}

	public final void addAlignVerticalButton() {
		addButton(R.id.menu_align_vertical, R.string.align_vertical);
	}

	public final void addAlignHorizontalButton() {
		addButton(R.id.menu_align_horizontal, R.string.align_horizontal);
	}

	public final void addMenuButton() {
		addButton(R.id.bottom_bar_menu, R.string.menu);
	}

	public final void addOpenFileButton() {
		addButton(R.id.bottom_bar_open_file_button, R.string.open);
	}

	public final void addCameraButton() {
		addButton(R.id.bottom_bar_camera_button, R.string.camera);
	}

	public final void addZoomButtons() {
		addButton(R.id.bottom_bar_zoom_in, R.string.zoom_in);
		addButton(R.id.bottom_bar_zoom_out, R.string.zoom_out);
	}

	public final void addToEditorButton() {
		addButton(R.id.bottom_bar_to_editor_button, R.string.to_editor);
	}

	/** Empty room that pushes the following buttons to the end. */
	public final void addSpace() {
		addView(new View(getContext()), new LayoutParams(0, 1, 1f));
	}

	/**
	 * Adds a slider with the given id running from 0 to max, set to percent (its progress + 50 is
	 * the percent), and returns it.
	 */
	public final CustomScrollBar addScrollBar(int max, int id, int percent) {
		CustomScrollBar bar = new CustomScrollBar(getContext());
		bar.min = 0;
		bar.max = max;
		bar.setId(id);
		if (listener instanceof OnScrollBarListener) {
			bar.setOnScrollBarListener((OnScrollBarListener) listener);
		}
		if (listener instanceof ScrollBarListener) {
			bar.setScrollBarListener((ScrollBarListener) listener);
		}
		bar.createScrollBar();
		bar.setProgress(percent - 50);
		addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		return bar;
	}
}
