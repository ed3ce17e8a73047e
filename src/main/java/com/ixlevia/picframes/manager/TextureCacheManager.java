package com.ixlevia.picframes.manager;

import android.graphics.Bitmap;

import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.utils.PicframesRepository;

import java.util.Vector;

/**
 * The decoded background textures the frame editor draws, taken from the repository it was given;
 * release() frees them.
 */
public class TextureCacheManager {

	private static final TextureCacheManager instance = new TextureCacheManager();
	private PicframesRepository repository;
	private final Vector used = new Vector();

	public static TextureCacheManager getInstance() {
		return instance;
	}

	public final void setRepository(PicframesRepository repository) {
		this.repository = repository;
	}

	/** The image of the texture with that id, or null when there is none. */
	public final Bitmap getTexture(int id) {
		Texture texture = repository != null ? repository.getTexture(id) : null;
		if (texture == null) {
			return null;
		}
		if (!used.contains(texture)) {
			used.add(texture);
		}
		return texture.loadThumbnail();
	}

	public final void release() {
		for (Object texture : used) {
			((Texture) texture).release();
		}
		used.clear();
	}
}
