package com.ixlevia.photostudio.main;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.ixlevia.photostudio.visual.components.NotificableImageView;

/**
 * Listens to a gallery item's image: when its miniature is set, hides the item's progress bar and
 * tells the fragment the photo is bound.
 */
final class ImageLoadListener implements NotificableImageView.Listener {

	private final BaseGalleryFragment fragment;
	private final ProgressBar progressBar;
	private final View view;
	private boolean bound;

	ImageLoadListener(BaseGalleryFragment fragment, ProgressBar progressBar, View view) {
		this.fragment = fragment;
		this.progressBar = progressBar;
		this.view = view;
	}

	@Override
	public final void onBitmapSet(NotificableImageView image, Bitmap bitmap) {
		// The item clears its image with null before each binding; that is no miniature.
		if (bitmap == null) {
			return;
		}
		progressBar.setVisibility(View.GONE);
		fragment.onPhotoBound(view, (String) image.getTag(), !bound);
		bound = true;
	}
}
