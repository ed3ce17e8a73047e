package com.ixlevia.photostudio.collage.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A column of buttons for the selected area of a frame, at the left or right edge of its
 * RelativeLayout; the buttons' clicks go to the activity (a View.OnClickListener).
 */
public class ImageMenuComponent extends LinearLayout {

	public ImageMenuComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** A button of the drawable over its word: the string named as the id (e.g. button_split). */
	public final void addButton(int id, int drawable) {
		TextView button = new TextView(getContext());
		button.setId(id);
		button.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
		button.setText(getResources().getIdentifier(getResources().getResourceEntryName(id), "string",
				getContext().getPackageName()));
		button.setTextColor(0xFFFFFFFF);
		button.setShadowLayer(4, 0, 0, 0xFF000000);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener((OnClickListener) getContext());
		addView(button);
	}

	public final void removeButtons() {
		removeAllViews();
	}

	/** Back to its first state: hidden, at the left. */
	public final void reset() {
		hideMenu();
		moveToLeft();
	}

	public final void showMenu() {
		setVisibility(VISIBLE);
	}

	public final void hideMenu() {
		setVisibility(GONE);
	}

	public final void moveToLeft() {
		place(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	public final void moveToRight() {
		place(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_LEFT);
	}

	private void place(int edge, int otherEdge) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.addRule(otherEdge, 0);
		params.addRule(edge);
		setLayoutParams(params);
	}
}
