/*
 * Builds one list of shape items, one per ShapeType constant in declaration order, and hands that
 * same list to every caller. Each item draws its thumbnail the first time loadThumbnail is called
 * and keeps it until release drops it.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ThumbnailProvider;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;

import java.util.Vector;

/**
 * The substrate shapes offered under the text, one item per ShapeType in its order (id = ordinal).
 */
public class FontPackManager {

	/**
	 * Created when the class loads, so every caller gets the one list the constructor has already
	 * filled.
	 */
	private static final FontPackManager instance = new FontPackManager();
	private final Vector items = new Vector();

	private FontPackManager() {
		for (ShapeType type : ShapeType.values()) {
			items.add(new ShapeItem(type));
		}
	}

	public static FontPackManager getInstance() {
		return instance;
	}

	/**
	 * Returns the live Vector, not a copy, so adding or removing items changes the list for every
	 * other caller.
	 */
	public final Vector getItems() {
		return items;
	}

	/**
	 * A shape of the list; its thumbnail is the shape drawn (NONE: a struck-out frame).
	 */
	static final class ShapeItem implements ThumbnailProvider {

		private final ShapeType type;
		private Bitmap thumbnail;

		ShapeItem(ShapeType type) {
			this.type = type;
		}

		@Override
		public int getId() {
			// The id is the ordinal, so reordering the ShapeType constants changes every item's
			// id.
			return type.ordinal();
		}

		@Override
		public void cacheThumbnail(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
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
			return type.name();
		}

		@Override
		public boolean hasCachedThumbnail() {
			return thumbnail != null;
		}

		@Override
		public Bitmap loadThumbnail() {
			// Drawn only when nothing is cached, so after release sets the field to null the next
			// call draws it again.
			if (thumbnail == null) {
				int size = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size);
				thumbnail = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(thumbnail);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(0xFF4FC3F7);
				// The box spans 40% of the width and 25% of the height, centred horizontally; in a
				// 100 px miniature it runs from (30,35) to (70,60).
				RectF box = new RectF(size * 0.3F, size * 0.35F, size * 0.7F, size * 0.6F);
				if (type == ShapeType.NONE) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(size / 20F);
					canvas.drawRect(box, paint);
					// The diagonal from the bottom-left to the top-right corner strikes the empty
					// frame through, marking the no-shape choice.
					canvas.drawLine(box.left, box.bottom, box.right, box.top, paint);
				} else {
					canvas.drawPath(DrawFigureBgHelper.getShapePath(type, box), paint);
				}
			}
			return thumbnail;
		}
	}
}
