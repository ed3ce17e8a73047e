package com.ixlevia.photostudio.visual.components;

/**
 * Told by a MultiPhotoLoader to take the photo at each position in turn.
 */
public interface PhotoLoadListener {

	void onPhotoSelected(int position);
}
