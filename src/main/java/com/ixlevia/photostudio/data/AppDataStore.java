/*
 * Holds one bitmap fixed at construction, and tests whether a path names an existing file.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import java.io.File;

/**
 * The photo being edited.
 */
public class AppDataStore {

	private final Bitmap bitmap;

	public AppDataStore(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public static boolean fileExists(String path) {
		// A null path or a directory gives false.
		return path != null && new File(path).isFile();
	}
}
