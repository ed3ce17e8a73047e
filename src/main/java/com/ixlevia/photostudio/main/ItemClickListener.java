package com.ixlevia.photostudio.main;

import android.view.View;

/**
 * A tap on a gallery item: hands its photo to the fragment's PhotoPickerHost.
 */
final class ItemClickListener implements View.OnClickListener {

	private final BaseGalleryFragment fragment;
	private final LineItem item;

	ItemClickListener(BaseGalleryFragment fragment, LineItem item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	public final void onClick(View v) {
		if (fragment.listener != null) {
			fragment.listener.onPhotoPicked(item.path);
		}
	}
}
