package com.ixlevia.picframes.visual;

import android.app.Activity;
import android.view.View;

/**
 * A frames editor screen: told when its colour picker's colour is confirmed, and lets go of its
 * views when it closes.
 */
public abstract class FramesBaseActivity extends Activity {

	/** The colour picker's colour was confirmed (its apply). */
	public abstract void onColorConfirmed();

	/** Lets go of the view, its children and their drawables. */
	protected abstract void recycleView(View view);
}
