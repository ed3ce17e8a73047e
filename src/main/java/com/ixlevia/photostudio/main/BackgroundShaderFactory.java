/*
 * Reads two colours from the fragment's resources once, at construction, and builds a new vertical
 * gradient shader each time the drawable is resized to a new size.
 */
package com.ixlevia.photostudio.main;

import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import com.beauty.photoeditorpro.R;

/**
 * Paints the gallery's background: a top-to-bottom gradient of the fragment's gallery colours.
 */
final class BackgroundShaderFactory extends ShapeDrawable.ShaderFactory {

	private final int top;
	private final int bottom;

	BackgroundShaderFactory(BaseGalleryFragment fragment) {
		final Resources resources = fragment.getResources();
		top = resources.getColor(R.color.gallery_bg_top);
		bottom = resources.getColor(R.color.gallery_bg_bottom);
	}

	@Override
	public final Shader resize(int width, int height) {
		// Both x coordinates are 0, so the colour varies with y alone: top at row 0, bottom at row
		// height.
		return new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP);
	}
}
