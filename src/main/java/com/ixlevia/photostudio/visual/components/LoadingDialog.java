package com.ixlevia.photostudio.visual.components;

import android.app.ProgressDialog;
import android.content.Context;

import com.beauty.photoeditorpro.R;

/**
 * A spinner with "Loading…", shown while an editor loads something.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setMessage(context.getString(R.string.loading));
		setCancelable(false);
	}

	public final void showLoading() {
		show();
	}
}
