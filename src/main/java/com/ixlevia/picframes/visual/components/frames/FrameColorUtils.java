package com.ixlevia.picframes.visual.components.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.picframes.visual.components.ColorPickerListener;

/**
 * A colour picker: a palette of swatches (eight hues from light to dark and a column of greys;
 * three rows, six when expanded), with an alpha strip under it when enabled. A tap on a swatch
 * chooses its colour, a second tap on the chosen one confirms it.
 */
public class FrameColorUtils extends View {

	private static final int COLUMNS = 9;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean expanded;
	private boolean alphaEnabled;
	private int color;
	private int initialColor;
	private int alpha = 255;
	private ColorPickerListener listener;

	public FrameColorUtils(Context context) {
		super(context);
		setBackgroundColor(0xFF303030);
		setClickable(true);
	}

	/** A stored colour is valid when it is opaque, as every palette colour is. */
	public static boolean isValidColor(int color) {
		return Color.alpha(color) == 255;
	}

	/** Black for a light colour, white for a dark one. */
	public static int getContrastColor(int color) {
		int light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
		return light > 128000 ? Color.BLACK : Color.WHITE;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
		invalidate();
	}

	public final void setAlphaEnabled(boolean enabled) {
		alphaEnabled = enabled;
		invalidate();
	}

	public final void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public final int getColor() {
		return color;
	}

	/** The colour cancel goes back to. */
	public final void setInitialColor(int color) {
		initialColor = color;
	}

	/** Starts a pick for this listener: the colour shown now is the one cancel goes back to. */
	public final void setColorListener(ColorPickerListener listener) {
		this.listener = listener;
		initialColor = color;
	}

	/** Goes back to the initial colour and tells the listener. */
	public final void cancel() {
		setColor(initialColor);
		if (listener != null) {
			listener.onColorSelected(color);
			listener.onColorPicked(color, alpha);
		}
	}

	/** Chooses no colour. */
	public final void reset() {
		initialColor = 0;
		setColor(0);
	}

	private int rows() {
		return expanded ? 6 : 3;
	}

	/** The swatch at row and column: hues go from light (top) to dark, the last column is grey. */
	static int swatch(int row, int column, int rows) {
		float t = row / (float) (rows - 1);
		if (column == COLUMNS - 1) {
			return Color.HSVToColor(new float[] { 0f, 0f, 1f - t });
		}
		return Color.HSVToColor(new float[] { column * 45f, Math.min(1f, 0.3f + 1.4f * t), Math.min(1f, 1.5f - t) });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int rows = rows();
		float w = getWidth() / (float) COLUMNS;
		float h = getHeight() / (float) (rows + (alphaEnabled ? 1 : 0));
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < COLUMNS; c++) {
				int swatch = swatch(r, c, rows);
				paint.setShader(null);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(swatch);
				canvas.drawRect(c * w + 2, r * h + 2, (c + 1) * w - 2, (r + 1) * h - 2, paint);
				if (swatch == color) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(4);
					paint.setColor(getContrastColor(swatch));
					canvas.drawRect(c * w + 6, r * h + 6, (c + 1) * w - 6, (r + 1) * h - 6, paint);
				}
			}
		}
		if (alphaEnabled) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, getWidth(), 0, color & 0xFFFFFF, color | 0xFF000000, Shader.TileMode.CLAMP));
			canvas.drawRect(2, rows * h + 2, getWidth() - 2, getHeight() - 2, paint);
			paint.setShader(null);
			paint.setColor(Color.WHITE);
			float x = alpha * getWidth() / 255f;
			canvas.drawRect(x - 3, rows * h, x + 3, getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP || getWidth() == 0 || getHeight() == 0) {
			return true;
		}
		int rows = rows();
		int row = (int) (event.getY() * (rows + (alphaEnabled ? 1 : 0)) / getHeight());
		int column = Math.min(COLUMNS - 1, (int) (event.getX() * COLUMNS / getWidth()));
		if (row >= rows) {
			alpha = Math.max(0, Math.min(255, (int) (event.getX() * 255 / getWidth())));
			invalidate();
			if (listener != null) {
				listener.onAlphaChanged(alpha);
			}
			return true;
		}
		int picked = swatch(Math.max(0, row), column, rows);
		if (picked == color) {
			if (listener != null) {
				listener.onApply();
			}
			return true;
		}
		setColor(picked);
		if (listener != null) {
			listener.onColorSelected(picked);
			listener.onColorPicked(picked, alpha);
		}
		return true;
	}
}
