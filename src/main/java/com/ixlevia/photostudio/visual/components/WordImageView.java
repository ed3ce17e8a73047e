package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button with its word (the content description) just under its image, so a button with
 * placeholder art still says what it does.
 */
public class WordImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		setScaleType(ScaleType.CENTER_INSIDE);
		setPadding(0, 0, 0, (int) paint.getFontSpacing());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF image = new RectF(getDrawable().getBounds());
		getImageMatrix().mapRect(image);
		canvas.drawText(getContentDescription().toString(), getWidth() / 2f, image.bottom - paint.ascent(), paint);
	}
}
