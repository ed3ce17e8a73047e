package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells its listener each time a bitmap is set on it.
 */
public class NotificableImageView extends ImageView {

	/** Told of every bitmap set on the view, null included. */
	public interface Listener {
		void onBitmapSet(NotificableImageView view, Bitmap bitmap);
	}

	private Listener listener;

	public NotificableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (listener != null) {
			listener.onBitmapSet(this, bitmap);
		}
	}
}
