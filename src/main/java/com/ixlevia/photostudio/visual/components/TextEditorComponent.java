package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.picframes.data.Texture;

/**
 * The text editor view under the names a TextEditorController calls it by.
 */
public class TextEditorComponent extends TextEditorView {

	/**
	 * The chosen fill texture and the fill colour then: the controller's updates of the same colour
	 * (on border changes) keep it, a new colour drops it.
	 */
	private Bitmap texture;
	private int textureColor;

	public TextEditorComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setBitmap(Bitmap bitmap) {
		photo = bitmap;
		layoutPhoto();
		invalidate();
	}

	public final void setTypeface(Typeface typeface) {
		setFont(typeface);
	}

	/**
	 * Shadows under the fill and the border when the radius is above 0 (the view sizes them).
	 */
	public final void setShadowLayer(float radius, float dx, float dy, int color) {
		fillShadow = radius > 0;
		borderShadow = fillShadow;
		invalidate();
	}

	public final void setSubstrateShape(ShapeType type) {
		setDrawFigureShapeType(type);
	}

	public final void setSubstrateDrawType(DrawType type) {
		setDrawFigureDrawType(type);
	}

	public final void setSubstrateTextureId(int id) {
		setSubstrateTexture(id);
	}

	/**
	 * The substrate's draw type and texture, and the fill texture's opacity in percent.
	 */
	public final void setSubstrate(DrawType type, int textureId, int opacity) {
		drawType = type;
		substrateTexture = loadTexture(textureId);
		updateTextureAlpha(opacity);
	}

	public final void setSubstrateColor(DrawType type, int color) {
		drawType = type;
		setBackgroundColor(color);
	}

	/** The border's width as a fraction of the text size. */
	public final void setBorderWidth(float fraction) {
		setBorderSize(fraction);
	}

	public final void startSubstrateEditing() {
		enableModification();
	}

	public final void stopSubstrateEditing() {
		disableModification();
	}

	public final void setTextureAlpha(int percent) {
		updateTextureAlpha(percent);
	}

	public final void setBlurRadius(int count) {
		setSubstrateBlurCount(count);
	}

	/** The fill texture of the image at the path (an asset or a file). */
	public final void setFillTexture(String path) {
		texture = new Texture(-1, 0, path).loadThumbnail();
		textureColor = fillColor;
		fillTexture = texture;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (((fillColor ^ textureColor) & 0xFFFFFF) != 0) {
			texture = null;
		}
		fillTexture = texture;
		super.onDraw(canvas);
	}

	public final void appendText(String chars) {
		insertText(chars);
	}

	public final void clearText() {
		text.setLength(0);
		invalidate();
	}

	/** BOTTOM, CENTER or TOP: where the text stands to its point. */
	public final void setTextGravity(int gravity) {
		setFontAlignment(gravity == Gravity.BOTTOM ? 0 : gravity == Gravity.TOP ? 2 : 1);
	}

	/** The editor is hidden: editing ends, the keyboard goes, the fill texture with it. */
	public final void close() {
		editing = false;
		texture = null;
		clearEntities();
	}
}
