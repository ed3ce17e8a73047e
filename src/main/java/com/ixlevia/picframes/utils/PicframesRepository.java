package com.ixlevia.picframes.utils;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.TextureAvailability;
import com.ixlevia.picframes.data.Texture;

import java.io.File;
import java.util.Vector;

/**
 * The textures: the built-in ones (ids 0..4, assets textures/texture_N.png, pack 0; 0 is the frames
 * editor's default) and those of the add-on pack 1 (ids from PACK_TEXTURES_START, files under the
 * app's files dir once installed).
 */
public class PicframesRepository {

	public static final int PACK_TEXTURES_START = 1000;
	private static final int BUILT_IN_COUNT = 5;
	private static final int PACK_COUNT = 4;
	private static PicframesRepository instance;
	private final Vector textures = new Vector();

	private PicframesRepository() {
		for (int i = 0; i < BUILT_IN_COUNT; i++) {
			textures.add(new Texture(i, 0, "textures/texture_" + i + ".png"));
		}
		File dir = new File(PSApplication.getInstance().getFilesDir(), "textures/pack_1");
		for (int i = 0; i < PACK_COUNT; i++) {
			textures.add(new Texture(PACK_TEXTURES_START + i, 1, new File(dir, i + ".png").getPath()));
		}
	}

	public static synchronized PicframesRepository getInstance() {
		if (instance == null) {
			instance = new PicframesRepository();
		}
		return instance;
	}

	/**
	 * Forgets the list, so the next getInstance() builds it anew (after packs are installed).
	 */
	public static synchronized void reload() {
		instance = null;
	}

	/**
	 * The texture of that id, or null when there is none.
	 */
	public final Texture getTexture(int id) {
		for (Object texture : textures) {
			if (((Texture) texture).getId() == id) {
				return (Texture) texture;
			}
		}
		return null;
	}

	/**
	 * The built-in textures, then, when withPacks, the textures of unlocked packs whose files are
	 * installed.
	 */
	public final Vector getTextures(boolean withPacks) {
		Vector result = new Vector();
		for (Object item : textures) {
			Texture texture = (Texture) item;
			if (texture.getPackId() == 0 || withPacks && new File(texture.getPath()).isFile()
					&& !TextureAvailability.getInstance().isPackLocked(texture.getPackId())) {
				result.add(texture);
			}
		}
		return result;
	}
}
