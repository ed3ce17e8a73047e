package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The substrate: a shape behind the text, filled with a colour, a texture or the blurred photo.
 */
public final class DrawFigureBgHelper {

	/**
	 * How the shape is filled. The ordinals are stored in the settings: keep the order.
	 */
	public enum DrawType {
		COLOR, IMAGE, BLUR
	}

	/**
	 * The shapes, in the order of the shape list (ids are the ordinals).
	 */
	public enum ShapeType {
		NONE, RECTANGLE, ROUNDED_RECTANGLE, OVAL, BUBBLE, DIAMOND
	}

	private DrawFigureBgHelper() {
	}

	/**
	 * The outline of the shape around the box (the text's bounds with a margin); empty for NONE.
	 */
	public static Path getShapePath(ShapeType type, RectF box) {
		Path path = new Path();
		float w = box.width(), h = box.height(), cx = box.centerX(), cy = box.centerY();
		switch (type) {
			case RECTANGLE:
				path.addRect(box, Path.Direction.CW);
				break;
			case ROUNDED_RECTANGLE:
				path.addRoundRect(box, h / 3, h / 3, Path.Direction.CW);
				break;
			case OVAL:
				// an ellipse through the box's corners
				path.addOval(new RectF(cx - w * 0.71F, cy - h * 0.71F, cx + w * 0.71F, cy + h * 0.71F), Path.Direction.CW);
				break;
			case BUBBLE:
				// a rounded box with a tail down at its left quarter
				path.addRoundRect(box, h / 3, h / 3, Path.Direction.CW);
				Path tail = new Path();
				tail.moveTo(box.left + w * 0.2F, box.bottom - 1);
				tail.lineTo(box.left + w * 0.15F, box.bottom + h * 0.45F);
				tail.lineTo(box.left + w * 0.4F, box.bottom - 1);
				tail.close();
				path.op(tail, Path.Op.UNION);
				break;
			case DIAMOND:
				path.moveTo(cx, cy - h);
				path.lineTo(cx + w, cy);
				path.lineTo(cx, cy + h);
				path.lineTo(cx - w, cy);
				path.close();
				break;
			default:
				break;
		}
		return path;
	}

	/**
	 * The photo shrunk about sample times by halving steps (each step averages 2x2 pixels): drawn
	 * scaled back up with filtering, it is the photo blurred.
	 */
	public static Bitmap blur(Bitmap photo, int sample) {
		Bitmap small = photo;
		int w = photo.getWidth(), h = photo.getHeight();
		while (w > 1 && h > 1 && photo.getWidth() / w < sample) {
			w = Math.max(1, w / 2);
			h = Math.max(1, h / 2);
			Bitmap next = Bitmap.createScaledBitmap(small, w, h, true);
			if (small != photo) {
				small.recycle();
			}
			small = next;
		}
		return small;
	}
}
