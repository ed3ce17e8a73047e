/*
 * Gallery variant whose empty state inflates photos_no_camera_image once, then toggles it by
 * visibility on later calls. A browse listener may arrive before or after the view exists; until a
 * browse button can be found it is held in a field and attached when showEmptyState runs.
 */
package com.ixlevia.photostudio.main;

import android.view.View;
import android.view.ViewGroup;

import com.beauty.photoeditorpro.R;

import java.util.List;

/**
 * Gallery fragment whose empty state offers a browse button.
 */
public final class EmptyGalleryFragment extends BaseGalleryFragment {
    /**
     * Pending listener, attached by showEmptyState once the browse button is present.
     */
    private View.OnClickListener browseListener;

    public EmptyGalleryFragment() {
    }

    public EmptyGalleryFragment(List photoPaths) {
        super(photoPaths);
    }

    /**
     * When getView() is null or has no browse button yet, the listener is kept and attached later by
     * showEmptyState.
     */
    public final void setBrowseListener(View.OnClickListener listener) {
        if (getView() == null) {
            browseListener = listener;
        } else {
            final View browseButton = getView().findViewById(R.id.browse);
            if (browseButton != null) {
                browseButton.setOnClickListener(listener);
            } else {
                browseListener = listener;
            }
        }
    }

    @Override
    protected final void showEmptyState(ViewGroup layout) {
        final View emptyStateView = layout.findViewById(R.id.empty_layout);
        // Inflates only when no empty_layout view exists yet, which is why hideEmptyState uses
        // GONE instead of removing the view.
        if (emptyStateView == null) {
            View.inflate(getActivity(), R.layout.photos_no_camera_image, layout);
        } else {
            emptyStateView.setVisibility(View.VISIBLE);
        }
        if (browseListener != null) {
            // Looks the button up from getView() rather than layout; the base fragment passes
            // getView() as layout, so both refer to the same tree.
            final View browseButton = getView().findViewById(R.id.browse);
            if (browseButton != null) {
                browseButton.setOnClickListener(browseListener);
            }
        }
    }

    @Override
    protected final void hideEmptyState(ViewGroup layout) {
        final View v = layout.findViewById(R.id.empty_layout);
        if (v != null && v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }
}
