package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;

import com.ixlevia.photostudio.utils.ExifUtils;
import com.ixlevia.photostudio.visual.components.NotificableImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads miniatures of photos off the UI thread, one at a time, sampled to the asked size and turned
 * upright. Decoded miniatures are kept in a memory cache bounded by an eighth of the heap.
 */
public final class MiniatureLoader {

	private static MiniatureLoader instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** Pending load of each view id; used on the UI thread only. */
	private final SparseArray<Future<?>> tasks = new SparseArray<Future<?>>();
	private final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount();
				}
			};

	private MiniatureLoader() {
	}

	public static synchronized MiniatureLoader getInstance() {
		if (instance == null) {
			instance = new MiniatureLoader();
		}
		return instance;
	}

	/**
	 * Decodes the photo at path, sampled by the largest power of two that keeps it at least
	 * width x height, and turned as its EXIF data says.
	 * 
	 * @return the bitmap, or null when the file can't be decoded
	 */
	public static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) {
			return null;
		}
		final int rotation = ExifUtils.getRotation(path);
		final boolean turned = rotation == 90 || rotation == 270;
		final int shownWidth = turned ? opt.outHeight : opt.outWidth;
		final int shownHeight = turned ? opt.outWidth : opt.outHeight;
		opt = new BitmapFactory.Options();
		opt.inSampleSize = 1;
		while (shownWidth / (opt.inSampleSize * 2) >= width && shownHeight / (opt.inSampleSize * 2) >= height) {
			opt.inSampleSize *= 2;
		}
		final Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
		if (bitmap == null || rotation == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		final Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (upright != bitmap) {
			bitmap.recycle();
		}
		return upright;
	}

	private static String key(String path, int width, int height) {
		return path + '@' + width + 'x' + height;
	}

	/** Cached miniature, or decoded now (on the loader's thread) and cached. */
	private Bitmap get(String path, int width, int height) {
		final String key = key(path, width, height);
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			bitmap = decode(path, width, height);
			if (bitmap != null) {
				cache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/** Forgets the cached miniatures, giving their memory back. */
	public final void clearCache() {
		cache.evictAll();
	}

	/** Drops the pending load of the view with that id, if it has not started yet. */
	public final void cancelTask(int viewId) {
		final Future<?> task = tasks.get(viewId);
		if (task != null) {
			task.cancel(false);
			tasks.remove(viewId);
		}
	}

	/**
	 * Sets the miniature of the photo at path on the view: at once when cached, else when decoded.
	 * It is set only if the view's tag is still that path.
	 */
	public final void loadMiniature(final int width, final int height, final NotificableImageView view,
			final String path) {
		final Bitmap cached = cache.get(key(path, width, height));
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		tasks.put(view.getId(), executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = get(path, width, height);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && path.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}));
	}

	/** Decodes the miniature into the cache ahead of the view that will ask for it. */
	public final void preload(final int width, final int height, final String path) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				get(path, width, height);
			}
		});
	}
}
