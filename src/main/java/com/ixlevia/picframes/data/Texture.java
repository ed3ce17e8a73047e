package com.ixlevia.picframes.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ThumbnailProvider;

import java.io.InputStream;

/**
 * A tiled background image: a built-in one is an asset path (pack 0), an add-on pack's one a file
 * path. Its thumbnail is the image itself.
 */
public class Texture implements ThumbnailProvider {

	private final int id;
	private final int packId;
	private final String path;
	private Bitmap bitmap;

	public Texture(int id, int packId, String path) {
		this.id = id;
		this.packId = packId;
		this.path = path;
	}

	@Override
	public final int getId() {
		return id;
	}

	public final int getPackId() {
		return packId;
	}

	public final String getPath() {
		return path;
	}

	@Override
	public final void cacheThumbnail(Bitmap thumbnail) {
		bitmap = thumbnail;
	}

	@Override
	public final int getPriority() {
		return 0;
	}

	@Override
	public final boolean isPremium() {
		return packId != 0;
	}

	@Override
	public final void release() {
		bitmap = null;
	}

	@Override
	public final String getDescription() {
		return path;
	}

	@Override
	public final boolean hasCachedThumbnail() {
		return bitmap != null;
	}

	/**
	 * The decoded image, kept after the first call; null when its asset or file is not there.
	 */
	@Override
	public final Bitmap loadThumbnail() {
		if (bitmap == null) {
			if (path.startsWith("/")) {
				bitmap = BitmapFactory.decodeFile(path);
			} else {
				try (InputStream in = PSApplication.getInstance().getAssets().open(path)) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (java.io.IOException e) {
					// not shipped: no image
				}
			}
		}
		return bitmap;
	}
}
