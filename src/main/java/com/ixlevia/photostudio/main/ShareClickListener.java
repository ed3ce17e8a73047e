/*
 * When tapped, sends one recent photo's file as a content Uri under the package's .photos
 * authority, granting the receiving app read access to it.
 */
package com.ixlevia.photostudio.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.beauty.photoeditorpro.R;

import java.io.File;

/**
 * The share button of a recent photo: offers the image to other apps (ACTION_SEND), through the
 * manifest's FileProvider.
 */
final class ShareClickListener implements View.OnClickListener {

	private final BaseGalleryFragment fragment;
	private final String path;

	ShareClickListener(BaseGalleryFragment fragment, String path) {
		this.fragment = fragment;
		this.path = path;
	}

	@Override
	public final void onClick(View v) {
		final Activity activity = fragment.getActivity();
		// The fragment may be detached by the time of the tap; then nothing is shared.
		if (activity == null) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
						activity.getPackageName() + ".photos", new File(path)))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// A chooser is shown each time, titled with the share string.
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
	}
}
