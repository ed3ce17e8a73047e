package com.ixlevia.picframes.visual.components.frames;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.algorithm.MiniatureLoader;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.PhotoPath;

import java.io.IOException;
import java.io.InputStream;

/**
 * An area that shows a photo: scaled to cover the area, then zoomed, turned by its angle (degrees)
 * and moved by its offsets (parts of the area's width and height) from the area's centre. Its photo
 * path travels in a Parcel.
 */
public class CArea extends BaseArea implements Parcelable {

	private static final float MIN_ZOOM = 0.5f;
	private static final float MAX_ZOOM = 8;
	private PhotoPath photoPath;
	private Bitmap bitmap;
	private float zoom = 1;
	private float angle;
	private float offsetX;
	private float offsetY;
	final Matrix matrix = new Matrix();

	public static final Creator<CArea> CREATOR = new Creator<CArea>() {
		@Override
		public CArea createFromParcel(Parcel in) {
			CArea area = new CArea(new RectF());
			String path = in.readString();
			String uri = in.readString();
			if (path != null || uri != null) {
				area.photoPath = new PhotoPath(path, uri);
			}
			return area;
		}

		@Override
		public CArea[] newArray(int size) {
			return new CArea[size];
		}
	};

	public CArea(RectF cell) {
		super(cell);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(photoPath != null ? photoPath.getPath() : null);
		out.writeString(photoPath != null ? photoPath.getUri() : null);
	}

	public final PhotoPath getPhotoPath() {
		return photoPath;
	}

	/** Puts a new photo in the area (none for null), decoded now, with no zoom, turn or offset. */
	public final void setPhotoPath(PhotoPath photoPath) {
		this.photoPath = photoPath;
		bitmap = null;
		load();
		resetTransform();
	}

	/** Another path of the same photo (edited elsewhere): decoded again by loadPhoto, the transform kept. */
	public final void updatePhotoPath(PhotoPath photoPath) {
		this.photoPath = photoPath;
		bitmap = null;
	}

	/** Decodes the photo when it is not decoded yet (after release or updatePhotoPath). */
	public final void loadPhoto(Activity activity) {
		load();
		updateTransform();
	}

	private void load() {
		if (bitmap == null && photoPath != null) {
			int size = (int) Math.max(256, Math.max(bounds.width(), bounds.height()));
			if (AppDataStore.fileExists(photoPath.getPath())) {
				bitmap = MiniatureLoader.decode(photoPath.getPath(), size, size);
			} else if (photoPath.getUri() != null) {
				bitmap = decode(Uri.parse(photoPath.getUri()), size);
			}
		}
	}

	/** The photo behind a content Uri, sampled down while both sides stay at least size; null when unreadable. */
	public static Bitmap decode(Uri uri, int size) {
		ContentResolver resolver = PSApplication.getInstance().getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			try (InputStream in = resolver.openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			int sample = 1;
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Drops the decoded photo; its path and transform stay. */
	public final void release() {
		bitmap = null;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	/** The decoded photo, as getBitmap. */
	public final Bitmap getPhoto() {
		return bitmap;
	}

	/** Exchanges the photos of the two areas, each shown anew with no zoom, turn or offset. */
	public final void swapPhoto(CArea other) {
		PhotoPath path = photoPath;
		Bitmap photo = bitmap;
		photoPath = other.photoPath;
		bitmap = other.bitmap;
		other.photoPath = path;
		other.bitmap = photo;
		resetTransform();
		other.resetTransform();
	}

	/** Zooms by the factor, kept within 0.5..8 times the covering size. */
	public final void scale(float factor) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
		updateTransform();
	}

	public final void zoomIn() {
		scale(1.25f);
	}

	public final void zoomOut() {
		scale(0.8f);
	}

	public final float getAngle() {
		return angle;
	}

	/** Sets the angle; applyAngle or updateTransform shows it. */
	public final void setAngle(float angle) {
		this.angle = angle;
	}

	/** Shows the set angle, brought into -360..360. */
	public final void applyAngle() {
		angle %= 360;
		updateTransform();
	}

	public final float getOffsetX() {
		return offsetX;
	}

	public final void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public final float getOffsetY() {
		return offsetY;
	}

	public final void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public final void resetTransform() {
		zoom = 1;
		angle = 0;
		offsetX = 0;
		offsetY = 0;
		updateTransform();
	}

	/** Places the photo in the area's bounds by its zoom, angle and offsets, and redraws. */
	public final void updateTransform() {
		if (bitmap != null) {
			float scale = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight()) * zoom;
			matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postScale(scale, scale);
			matrix.postRotate(angle);
			matrix.postTranslate(bounds.centerX() + offsetX * bounds.width(), bounds.centerY() + offsetY * bounds.height());
		}
		invalidate();
	}
}
