package com.ixlevia.picframes.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class BitmapScaler {

	private BitmapScaler() {
	}

	/**
	 * Returns a new bitmap of the given size filled from the centre of the source (cropped to the
	 * target's proportions). The source is left as it is. Nothing is cached under cacheKey, since
	 * callers recycle what they replace.
	 */
	public static Bitmap scale(Bitmap source, int width, int height, String cacheKey) {
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		Rect src;
		if ((long) srcW * height > (long) srcH * width) {
			int w = (int) ((long) srcH * width / height);
			src = new Rect((srcW - w) / 2, 0, (srcW + w) / 2, srcH);
		} else {
			int h = (int) ((long) srcW * height / width);
			src = new Rect(0, (srcH - h) / 2, srcW, (srcH + h) / 2);
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, src, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
