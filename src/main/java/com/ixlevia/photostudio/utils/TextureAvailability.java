package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.PSApplication;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether a texture may be used: its pack bought, its image there.
 */
public class TextureAvailability {

	private static final TextureAvailability instance = new TextureAvailability();

	public static TextureAvailability getInstance() {
		return instance;
	}

	/**
	 * The built-in pack 0 is never locked. No billing exists here, so every add-on pack stays
	 * locked.
	 */
	public final boolean isPackLocked(int packId) {
		return packId != 0;
	}

	/**
	 * True when neither an asset nor a file is at the path.
	 */
	public final boolean isUnavailable(String path) {
		if (path == null) {
			return true;
		}
		if (new File(path).isFile()) {
			return false;
		}
		try {
			PSApplication.getInstance().getAssets().open(path).close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
