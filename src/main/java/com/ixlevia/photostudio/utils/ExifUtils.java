package com.ixlevia.photostudio.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads how a photo is turned from its EXIF data.
 */
public final class ExifUtils {

	private ExifUtils() {
	}

	/**
	 * @return the clockwise turn (0, 90, 180 or 270 degrees) the photo at path needs to be shown
	 *         upright; 0 when its EXIF data can't be read
	 */
	public static int getRotation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
