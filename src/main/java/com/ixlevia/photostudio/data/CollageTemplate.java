/*
 * Describes a collage layout by template id, priority and per-cell sizes, with a 10 MB disk
 * thumbnail cache shared by all templates and keyed by template id, following the same
 * null-guarded pattern as Brush. getPreviewResId resolves a drawable by name at run time:
 * single-cell templates use a clg_mask name built from the id, multi-cell ones a comples_shape
 * name built from the id's offset from ShapeConstants.FIRST_COMPLEX_ID and the cell size.
 */
package com.ixlevia.photostudio.data;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.ImageCache;
import com.ixlevia.photostudio.utils.ShapeConstants;

import java.io.File;

public class CollageTemplate implements ThumbnailProvider {
	
	private static ImageCache imageCache;
	static {
		File dir = ImageCache.getCacheDir(PSApplication.getInstance(), "clg_tmpl_thumbs2"); 
		imageCache = ImageCache.open(PSApplication.getInstance(), dir, 10485760L); // 10mb
	}
	
	private int templateId;
	private int priority;
	
	private int[] cellSizes;
	
	/**
	 * A single cell of size 100.
	 */
	public CollageTemplate(int templateId) {
		this.templateId = templateId;
		this.priority = 0;
		this.cellSizes = new int[] {100};
	}
	
	public CollageTemplate(int templateId, int priority, int[] cellSizes) {
		this.templateId = templateId;
		this.priority = priority;
		// The array is stored as given; with null, getCellCount reports 1 and getCellSize returns
		// 100.
		this.cellSizes = cellSizes;
	}
	
	public final int getCellSize(int ind) {
		// An index at or past the end gives 100, while a negative index throws
		// ArrayIndexOutOfBoundsException.
		return (cellSizes != null && ind < cellSizes.length) ? cellSizes[ind] : 100;
	}
	
	@Override
	public final int getId() {
		return templateId;
	}

	@Override
	public final void cacheThumbnail(Bitmap thumbnail) {
		if (thumbnail != null) {
			String key = String.valueOf(templateId);
			if (imageCache != null && !imageCache.contains(key)) {
				imageCache.put(key, thumbnail);
			}
		}
	}
	
	public final int getCellCount() {
		return cellSizes != null ? cellSizes.length : 1;
	}
	
	public final int getPreviewResId(int collageCell) {
		int result = 0;
		final Resources res = PSApplication.getInstance().getResources();
		if (getCellCount() == 1) {
			// Resources.getIdentifier returns 0 when no drawable has that name, so callers get 0
			// for an unknown template.
			result = res.getIdentifier(String.format("com.beauty.photoeditorpro:drawable/clg_mask_%1$s", Integer.toString(templateId)), null, null);
		} else {
        	// For example templateId equal to FIRST_COMPLEX_ID plus 2 gives shapeId 3; with a cell
        	// size of 50 the name becomes comples_shape03_50, while shapeId 12 would give
        	// comples_shape12_50.
        	int shapeId = templateId - ShapeConstants.FIRST_COMPLEX_ID + 1;
        	int cellSize = getCellSize(collageCell); 
    		String stub = shapeId < 10 ? "comples_shape0%d_%d" : "comples_shape%d_%d"; 
    		String shapeName = String.format(stub, shapeId, cellSize);
    		result = res.getIdentifier("com.beauty.photoeditorpro:drawable/" + shapeName, null, null);
        }
		return result;
	}
	
	@Override
	public final int getPriority() {
		return priority;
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
		return imageCache != null ? imageCache.contains(String.valueOf(templateId)) : false;
	}

	@Override
	public final Bitmap loadThumbnail() {
		String key = String.valueOf(templateId);
		return imageCache != null ? imageCache.get(key) : null;
	}

}
