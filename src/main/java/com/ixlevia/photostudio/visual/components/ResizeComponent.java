package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A small picture of the size being chosen: a grey frame around blue photos. Type 1 shows the
 * inner border (the gap between two photos), 2 the outer border, 3 the corners' roundness; the
 * value is in the frame's units, drawn as that many dp.
 */
public class ResizeComponent extends View {

	private static final int SIZE = 64;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int type;
	private int value;

	public ResizeComponent(Context context) {
		super(context);
	}

	/** Sets what it shows, and takes the id of its place in a dialog. */
	public final void init(int type, int id) {
		this.type = type;
		setId(id);
	}

	public final void setValue(int value) {
		this.value = value;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int size = (int) (SIZE * getResources().getDisplayMetrics().density);
		setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float dp = getResources().getDisplayMetrics().density;
		RectF frame = new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + SIZE * dp, getPaddingTop() + SIZE * dp);
		paint.setColor(0xFF9E9E9E);
		canvas.drawRect(frame, paint);
		paint.setColor(0xFF42A5F5);
		float gap = value * dp;
		if (type == 1) {
			canvas.drawRect(frame.left + 2 * dp, frame.top + 2 * dp, frame.centerX() - gap / 2, frame.bottom - 2 * dp, paint);
			canvas.drawRect(frame.centerX() + gap / 2, frame.top + 2 * dp, frame.right - 2 * dp, frame.bottom - 2 * dp, paint);
		} else if (type == 2) {
			canvas.drawRect(frame.left + gap, frame.top + gap, frame.right - gap, frame.bottom - gap, paint);
		} else {
			frame.inset(4 * dp, 4 * dp);
			canvas.drawRoundRect(frame, 2 * gap, 2 * gap, paint);
		}
	}
}
