/*
 * Describes a brush by id, size and lock flag, with defaults for color, alpha and selection. It
 * implements ThumbnailProvider through one disk-backed ImageCache shared by all brushes, opened
 * once at class load in the "brushs" cache directory and keyed by the brush id as a string. Each
 * cache call is guarded against a null cache, in which case nothing is stored, hasCachedThumbnail
 * is false and loadThumbnail returns null.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.ImageCache;

import java.io.File;

public class Brush implements ThumbnailProvider {
	
	/**
	 * Float miniature size minus four paddings, computed once at class load from application
	 * resources.
	 */
	public static float miniatureSize = PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_size) -
		PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_padding) * 4;
	private static ImageCache imageCache;
	static {
		File dir = ImageCache.getCacheDir(PSApplication.getInstance(), "brushs");
		imageCache = ImageCache.open(PSApplication.getInstance(), dir, 1048576L); // 1mb
	}
	
	private float size; 
	private int brushId;
	private boolean locked;
	private Bitmap preview;
	private int alpha;
	private int color;
	private boolean selected;
	
	public Brush(int brushId, float size, boolean locked) {
		this.brushId = brushId;
		this.size = size;
		this.preview = null;
		
		this.alpha = 255;
		this.color = 0xfffdecdf;
		this.selected = false;
		this.locked = locked;
	}
	
	@Override
	public final int getId() {
		return brushId;
	}
	
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public final void cacheThumbnail(Bitmap thumbnail) {
		if (thumbnail != null) {
			String key = String.valueOf(brushId);
			if (imageCache != null && !imageCache.contains(key)) {
				imageCache.put(key, thumbnail);
			}
		}
	}
	
	public final float getSize() {
		return size;
	}
	
	public final void setColor(int color) {
		this.color = color;
	}

	@Override
	public final int getPriority() {
		return 0;
	}

	@Override
	public final boolean isPremium() {
		return false;
	}

	@Override
	public final void release() {}

	@Override
	public final String getDescription() {
		return null;
	}

	@Override
	public final boolean hasCachedThumbnail() {
		return imageCache != null ? imageCache.contains(String.valueOf(brushId)) : false;
	}

	@Override
	public final Bitmap loadThumbnail() {
		String key = String.valueOf(brushId);
		return imageCache != null ? imageCache.get(key) : null;
	}
	
	public final Bitmap getPreview() {
		return preview;
	}
	
	public final int getColor() {
		return this.color;
	}
	
	public final boolean isSelected() {
		return this.selected;
	}
	
	public final boolean isLocked() {
		return this.locked;
	}
}
