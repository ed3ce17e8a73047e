package com.ixlevia.photostudio.main;

import android.widget.ProgressBar;

import com.ixlevia.photostudio.visual.components.NotificableImageView;

/**
 * The views of one gallery item, kept in its tag.
 */
final class ViewHolder {

	final NotificableImageView image;
	final ProgressBar progressBar;

	ViewHolder(NotificableImageView image, ProgressBar progressBar) {
		this.image = image;
		this.progressBar = progressBar;
	}
}
