/*
 * Gallery variant with its own item layout, where the share button is hidden whenever an item view
 * is bound and shown with a ShareClickListener for the photo's path once onPhotoBound runs. The
 * empty state inflates photos_no_recent_image, and hideEmptyState removes the empty_layout view
 * from the layout instead of hiding it.
 */
package com.ixlevia.photostudio.main;

import android.view.View;
import android.view.ViewGroup;

import com.beauty.photoeditorpro.R;

import java.util.List;

/**
 * Fragment that shows photos that were chosen recently.
 */
public final class RecentPhotosFragment extends BaseGalleryFragment {

    public RecentPhotosFragment() {
	}

    public RecentPhotosFragment(List photoPaths) {
		super(photoPaths);
	}

    @Override
    protected final int getItemLayoutId() {
       return R.layout.photo_recent_image_view;
    }
    
    @Override
    protected final void onViewBound(final View view) {
        super.onViewBound(view);
        // sharing is hidden until the photo is bound
        final View button = view.findViewById(R.id.share);
        // The item layout must contain a share view, or this call throws a NullPointerException.
        button.setVisibility(View.GONE);
    }

    @Override
    protected final void onPhotoBound(final View view, final String imagePath, final boolean firstBinding) {
        super.onPhotoBound(view, imagePath, firstBinding);
        final View button = view.findViewById(R.id.share);
        button.setVisibility(View.VISIBLE);
        // A recycled view gets a new listener for its new path on each binding, replacing the one
        // set for the previous photo.
        button.setOnClickListener(new ShareClickListener(this, imagePath));
    }

    @Override
    protected final void showEmptyState(final ViewGroup layout) {
        // Each call adds a new copy of the layout; hideEmptyState removes one view with id
        // empty_layout per call.
        View.inflate(getActivity(), R.layout.photos_no_recent_image, layout);
    }
    
    @Override
    protected final void hideEmptyState(final ViewGroup layout) {
        final View v = layout.findViewById(R.id.empty_layout);
        if (v != null) {
            layout.removeView(v);
        }
    }
}
