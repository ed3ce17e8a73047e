package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.utils.PicframesRepository;

/**
 * Text typed over the photo: filled with a colour or a texture, with a border, shadows and a
 * substrate shape behind it. Keys reach the host through the view's OnKeyListener; a tap starts
 * typing, one finger moves the text, two turn and size it.
 */
public class TextEditorView extends View {

	EditorActionListener actionListener;
	/** The photo under the text: the data store's, fitted into the view by photoMatrix. */
	Bitmap photo;
	final Matrix photoMatrix = new Matrix();
	final RectF photoRect = new RectF();
	final StringBuilder text = new StringBuilder();
	final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint substratePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	int fillColor = 0xFF000000;
	Bitmap fillTexture;
	int textureAlpha = 255;
	/** Border width as a fraction of the text size; no border at 0. */
	float borderSize;
	int borderColor = 0xFF000000;
	boolean fillShadow;
	boolean borderShadow;
	DrawType drawType = DrawType.COLOR;
	ShapeType shapeType = ShapeType.NONE;
	int substrateColor;
	int substrateAlpha = 255;
	Bitmap substrateTexture;
	int blurCount;
	Bitmap blurred;
	/** 0 bottom: the text ends at its point; 1 centre; 2 top: it starts there. */
	int fontAlignment = 1;
	/** The text's point (view coordinates, set on the first layout), angle in degrees and scale. */
	float textX = -1;
	float textY;
	float angle;
	float textScale = 1;
	boolean editing;
	/** While the substrate is edited, a tap closes its panels instead of starting to type. */
	boolean modifying;
	private float touchAngle;
	private float touchDistance;
	private final GestureDetector gestures;

	public TextEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		fillPaint.setTextAlign(Paint.Align.CENTER);
		borderPaint.setTextAlign(Paint.Align.CENTER);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				boolean wasModifying = modifying;
				if (actionListener != null) {
					actionListener.closeActivePanels();
				}
				if (!wasModifying) {
					editing = true;
					showKeyboard();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (actionListener != null) {
					actionListener.showPasteButton();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				textX -= dx;
				textY -= dy;
				invalidate();
				return true;
			}
		});
	}

	public final void setActionListener(EditorActionListener listener) {
		actionListener = listener;
	}

	/**
	 * Fits the photo (the data store's unless one is set) into the view, centred.
	 */
	final void layoutPhoto() {
		if (photo == null && PSApplication.getDataStore() != null) {
			photo = PSApplication.getDataStore().getBitmap();
		}
		photoRect.set(0, 0, getWidth(), getHeight());
		photoMatrix.reset();
		blurred = null;
		if (photo != null) {
			RectF view = new RectF(photoRect);
			photoRect.set(0, 0, photo.getWidth(), photo.getHeight());
			photoMatrix.setRectToRect(new RectF(photoRect), view, Matrix.ScaleToFit.CENTER);
			photoMatrix.mapRect(photoRect);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPhoto();
		if (textX < 0) {
			textX = photoRect.centerX();
			textY = photoRect.centerY();
		}
	}

	final String[] getLines() {
		return text.toString().split("\n", -1);
	}

	/**
	 * The text's box before its rotation, in view coordinates; sets the paints' text size.
	 */
	final RectF getTextBox() {
		float size = Math.min(photoRect.width(), photoRect.height()) / 8 * textScale;
		fillPaint.setTextSize(size);
		borderPaint.setTextSize(size);
		float width = 0;
		String[] lines = getLines();
		for (String line : lines) {
			width = Math.max(width, fillPaint.measureText(line));
		}
		float height = lines.length * fillPaint.getFontSpacing();
		float top = textY - height * (2 - fontAlignment) / 2;
		return new RectF(textX - width / 2, top, textX + width / 2, top + height);
	}

	/**
	 * The text's box as it is drawn, turned by its angle.
	 */
	final RectF getTextBounds() {
		RectF box = getTextBox();
		Matrix rotation = new Matrix();
		rotation.setRotate(angle, textX, textY);
		rotation.mapRect(box);
		return box;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (photo != null) {
			canvas.drawBitmap(photo, photoMatrix, photoPaint);
		}
		RectF box = getTextBox();
		float size = fillPaint.getTextSize();
		float lineTop = box.top;
		if (shapeType != ShapeType.NONE && (hasText() || modifying)) {
			box.inset(-size * 0.4F, -size * 0.25F);
			Path path = DrawFigureBgHelper.getShapePath(shapeType, box);
			Matrix rotation = new Matrix();
			rotation.setRotate(angle, textX, textY);
			path.transform(rotation);
			canvas.drawPath(path, updateSubstratePaint());
		}
		if (!hasText()) {
			return;
		}
		canvas.save();
		canvas.rotate(angle, textX, textY);
		float shadow = size / 16;
		borderPaint.setStrokeWidth(borderSize * size);
		borderPaint.setColor(borderColor);
		borderPaint.setShadowLayer(borderShadow ? shadow : 0, shadow, shadow, 0xFF000000);
		fillPaint.setShadowLayer(fillShadow ? shadow : 0, shadow, shadow, 0xFF000000);
		if (fillTexture != null) {
			fillPaint.setShader(new BitmapShader(fillTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			fillPaint.setColor(textureAlpha << 24);
		} else {
			fillPaint.setShader(null);
			fillPaint.setColor(fillColor);
		}
		String[] lines = getLines();
		float spacing = fillPaint.getFontSpacing();
		float baseline = lineTop - fillPaint.getFontMetrics().ascent;
		if (borderSize > 0) {
			for (int i = 0; i < lines.length; i++) {
				canvas.drawText(lines[i], textX, baseline + i * spacing, borderPaint);
			}
		}
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], textX, baseline + i * spacing, fillPaint);
		}
		canvas.restore();
	}

	/**
	 * The substrate's paint: its colour, its texture or the blurred photo under it, with its alpha.
	 */
	private Paint updateSubstratePaint() {
		Paint paint = substratePaint;
		paint.setShader(null);
		paint.setColor(substrateColor & 0xFFFFFF | substrateAlpha << 24);
		BitmapShader shader = null;
		if (drawType == DrawType.IMAGE && substrateTexture != null) {
			shader = new BitmapShader(substrateTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else if (drawType == DrawType.BLUR && photo != null) {
			if (blurred == null) {
				// the slider's progress, -50..50: more blur to the right
				blurred = DrawFigureBgHelper.blur(photo, Math.max(2, 10 + blurCount / 4));
			}
			shader = new BitmapShader(blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix(photoMatrix);
			matrix.preScale((float) photo.getWidth() / blurred.getWidth(), (float) photo.getHeight() / blurred.getHeight());
			shader.setLocalMatrix(matrix);
		}
		if (shader != null) {
			paint.setShader(shader);
			paint.setColor(substrateAlpha << 24);
		}
		return paint;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			float dx = event.getX(1) - event.getX(0);
			float dy = event.getY(1) - event.getY(0);
			float touchAngleNow = (float) Math.toDegrees(Math.atan2(dy, dx));
			float distance = (float) Math.hypot(dx, dy);
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && touchDistance > 0) {
				angle += touchAngleNow - touchAngle;
				textScale = Math.max(0.2F, Math.min(5, textScale * distance / touchDistance));
				invalidate();
			}
			touchAngle = touchAngleNow;
			touchDistance = distance;
		} else {
			touchDistance = 0;
		}
		return gestures.onTouchEvent(event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * The soft keyboard sends plain key events, which the OnKeyListener gets.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_NULL;
		return new BaseInputConnection(this, false);
	}

	public final void showKeyboard() {
		requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this, 0);
	}

	public final void hideKeyboard() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public final void insertText(String chars) {
		text.append(chars);
		editing = true;
		invalidate();
	}

	/**
	 * Removes the last count characters (all there are when fewer).
	 */
	public final void deleteChars(int count) {
		text.delete(Math.max(0, text.length() - count), text.length());
		invalidate();
	}

	public final String getText() {
		return text.toString();
	}

	public final boolean hasText() {
		return text.length() > 0;
	}

	public final boolean isMultiline() {
		return text.indexOf("\n") >= 0;
	}

	public final boolean isEditing() {
		return editing;
	}

	public final void finishEditing() {
		editing = false;
		hideKeyboard();
	}

	/**
	 * Takes the keyboard and the blurred photo away (the screen is left or a panel opens); the
	 * text stays.
	 */
	public final void clearEntities() {
		hideKeyboard();
		blurred = null;
	}

	/**
	 * Redraws after a pause: what clearEntities dropped is made again when drawn.
	 */
	public final void invalidateEntries() {
		invalidate();
	}

	/**
	 * Every setter takes effect at once, so nothing waits: this redraws.
	 */
	public final void applyChanges() {
		invalidate();
	}

	public final void enableModification() {
		modifying = true;
		hideKeyboard();
		invalidate();
	}

	public final void disableModification() {
		modifying = false;
		invalidate();
	}

	/**
	 * The fill colour with its alpha; it replaces a fill texture.
	 */
	public final void setFillColor(int color) {
		fillColor = color;
		fillTexture = null;
		invalidate();
	}

	/**
	 * Fills the text with the texture of that id (PicframesRepository); none there: the colour.
	 */
	public final void setTexture(int id) {
		fillTexture = loadTexture(id);
		invalidate();
	}

	static Bitmap loadTexture(int id) {
		Texture texture = PicframesRepository.getInstance().getTexture(id);
		return texture == null ? null : texture.loadThumbnail();
	}

	/**
	 * The fill texture's alpha in percent.
	 */
	public final void updateTextureAlpha(int percent) {
		textureAlpha = Math.max(0, Math.min(255, percent * 255 / 100));
		invalidate();
	}

	public final void setBorderSize(float fraction) {
		borderSize = fraction;
		invalidate();
	}

	public final void setBorderColor(int color) {
		borderColor = color;
		invalidate();
	}

	public final void setBorderAlpha(int alpha) {
		borderColor = borderColor & 0xFFFFFF | alpha << 24;
		invalidate();
	}

	public final void setBorderDrawShadow(boolean shadow) {
		borderShadow = shadow;
		invalidate();
	}

	public final void setFillDrawShadow(boolean shadow) {
		fillShadow = shadow;
		invalidate();
	}

	/**
	 * The substrate's colour (the view's own background is left alone).
	 */
	@Override
	public void setBackgroundColor(int color) {
		substrateColor = color;
		invalidate();
	}

	public final void setSubstrateAlpha(int alpha) {
		substrateAlpha = alpha;
		invalidate();
	}

	public final void setSubstrateTexture(int id) {
		substrateTexture = loadTexture(id);
		invalidate();
	}

	public final void setSubstrateBlurCount(int count) {
		blurCount = count;
		blurred = null;
		invalidate();
	}

	public final void setDrawFigureDrawType(DrawType type) {
		drawType = type;
		invalidate();
	}

	public final void setDrawFigureShapeType(ShapeType type) {
		shapeType = type;
		invalidate();
	}

	public final void setFont(Typeface typeface) {
		fillPaint.setTypeface(typeface);
		borderPaint.setTypeface(typeface);
		invalidate();
	}

	/**
	 * Index of the font_alignment array: 0 bottom, 1 centre, 2 top.
	 */
	public final void setFontAlignment(int alignment) {
		fontAlignment = alignment;
		invalidate();
	}

	public final void setAngle(float degrees) {
		angle = degrees;
		invalidate();
	}

	/**
	 * Turns the text back level and drops a two-finger turn under way.
	 */
	public final void resetRotation() {
		angle = 0;
		touchDistance = 0;
		invalidate();
	}

	/**
	 * Moves the text to the photo's middle from top to bottom.
	 */
	public final void alignVertically() {
		textY += photoRect.centerY() - getTextBox().centerY();
		invalidate();
	}

	/**
	 * Moves the text to the photo's middle from left to right.
	 */
	public final void alignHorizontally() {
		textX = photoRect.centerX();
		invalidate();
	}

	public final int getTextTop() {
		return (int) getTextBounds().top;
	}

	public final int getTextBottom() {
		return (int) getTextBounds().bottom;
	}

	public final int getTextLeft() {
		return (int) getTextBounds().left;
	}

	/**
	 * The leftmost place for things put by the text: the photo's left edge.
	 */
	public final int getMinTextLeft() {
		return (int) photoRect.left;
	}
}
