package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A disk cache of bitmaps stored as PNG files, one per key, whose total size is kept under a
 * byte limit by deleting the oldest files.
 */
public class ImageCache {

	private final File dir;
	private final long maxBytes;

	private ImageCache(File dir, long maxBytes) {
		this.dir = dir;
		this.maxBytes = maxBytes;
	}

	public static File getCacheDir(Context context, String name) {
		return new File(context.getCacheDir(), name);
	}

	/**
	 * Returns null when the folder can't be made.
	 */
	public static ImageCache open(Context context, File dir, long maxBytes) {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return new ImageCache(dir, maxBytes);
	}

	private File fileOf(String key) {
		return new File(dir, key + ".png");
	}

	public final boolean contains(String key) {
		return fileOf(key).isFile();
	}

	public final void put(String key, Bitmap bitmap) {
		try (FileOutputStream out = new FileOutputStream(fileOf(key))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			fileOf(key).delete();
			return;
		}
		trim();
	}

	public final Bitmap get(String key) {
		File file = fileOf(key);
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private void trim() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		for (int i = 0; total > maxBytes && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
