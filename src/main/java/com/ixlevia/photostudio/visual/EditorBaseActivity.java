package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.data.ActionEntry;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.LoadingDialog;

/**
 * What an editor screen shares: the screen size, its panels and bar, a loading dialog and the
 * operation it edits. The layout's buttons call onClick (android:onClick), its grids and lists
 * onItemClick.
 */
public abstract class EditorBaseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** Width and height of the screen in pixels. */
	protected int[] displaySize;
	protected GridView gridView;
	protected RelativeLayout pageLayout;
	protected BottomBar bottomBar;
	protected ImageView pressedButton;
	protected LoadingDialog progressDialog;
	protected boolean textMode;
	protected ActionEntry operation;
	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displaySize = new int[] { metrics.widthPixels, metrics.heightPixels };
		context = this;
		progressDialog = new LoadingDialog(this);
	}

	/** Loads the fonts off the UI thread, then goes on to choose one. */
	protected abstract void loadFontsInBackground();
}
