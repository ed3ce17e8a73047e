package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

/**
 * An item shown in a list by its thumbnail.
 */
public interface ThumbnailProvider {

	int getId();

	void cacheThumbnail(Bitmap thumbnail);

	int getPriority();

	boolean isPremium();

	void release();

	String getDescription();

	boolean hasCachedThumbnail();

	Bitmap loadThumbnail();
}
