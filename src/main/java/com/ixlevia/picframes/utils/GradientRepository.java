package com.ixlevia.picframes.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ThumbnailProvider;

import java.util.Vector;

/**
 * The background gradients, ids from 600 up: each goes from one colour at the top left corner to
 * another at the bottom right one.
 */
public class GradientRepository {

	public static final int FIRST_ID = 600;
	/** Start and end colour of each gradient. */
	private static final int[] COLORS = { 0xFFFF5F6D, 0xFFFFC371, 0xFF2193B0, 0xFF6DD5ED, 0xFF11998E, 0xFF38EF7D,
			0xFFEE9CA7, 0xFFFFDDE1, 0xFF8E2DE2, 0xFF4A00E0, 0xFFF7971E, 0xFFFFD200, 0xFF232526, 0xFF414345,
			0xFFFFFFFF, 0xFFB0B0B0 };
	private static GradientRepository instance;
	private final Vector gradients = new Vector();

	private GradientRepository() {
		for (int i = 0; i < COLORS.length; i += 2) {
			gradients.add(new Gradient(FIRST_ID + i / 2, COLORS[i], COLORS[i + 1]));
		}
	}

	public static synchronized GradientRepository getInstance() {
		if (instance == null) {
			instance = new GradientRepository();
		}
		return instance;
	}

	/** The gradients, as ThumbnailProvider items. */
	public final Vector getGradients() {
		return gradients;
	}

	/** The gradient of that id, or null when there is none. */
	public final Gradient getGradient(int id) {
		for (Object gradient : gradients) {
			if (((Gradient) gradient).id == id) {
				return (Gradient) gradient;
			}
		}
		return null;
	}

	/**
	 * A gradient of two colours; its thumbnail is a small square of it.
	 */
	public static final class Gradient implements ThumbnailProvider {

		private final int id;
		private final int start;
		private final int end;
		private Bitmap thumbnail;

		Gradient(int id, int start, int end) {
			this.id = id;
			this.start = start;
			this.end = end;
		}

		/** The gradient over the rectangle, from its top left to its bottom right corner. */
		public Shader createShader(RectF rect) {
			return new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, start, end, Shader.TileMode.CLAMP);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public void cacheThumbnail(Bitmap bitmap) {
			thumbnail = bitmap;
		}

		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public boolean isPremium() {
			return false;
		}

		@Override
		public void release() {
			thumbnail = null;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public boolean hasCachedThumbnail() {
			return thumbnail != null;
		}

		@Override
		public Bitmap loadThumbnail() {
			if (thumbnail == null) {
				int size = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size);
				thumbnail = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				paint.setShader(createShader(new RectF(0, 0, size, size)));
				new Canvas(thumbnail).drawPaint(paint);
			}
			return thumbnail;
		}
	}
}
