package com.ixlevia.picframes.visual.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.picframes.manager.TextureCacheManager;
import com.ixlevia.picframes.utils.FrameSizeManager;
import com.ixlevia.picframes.utils.GradientRepository;
import com.ixlevia.picframes.utils.PicframesSettings;
import com.ixlevia.picframes.visual.PicframesChooserActivity;
import com.ixlevia.picframes.visual.PicframesEditorActivity;
import com.ixlevia.picframes.visual.components.frames.BaseArea;
import com.ixlevia.picframes.visual.components.frames.CArea;
import com.ixlevia.picframes.visual.components.frames.Frame;
import com.ixlevia.picframes.visual.components.frames.FrameElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The frame editor: the frame of the chosen template at FrameSizeManager's ratio, as large as fits
 * and centred, its borders, corners and background colour from the settings (followed when they
 * change), a texture or gradient background by id (-1: the colour). A tap selects an area, one
 * finger moves its photo, two zoom and turn it; with the markers shown they drag the dividers.
 */
public class PicframeEditorView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** The selection when no area is selected. */
	public final CArea emptyArea = new CArea(new RectF());
	private final Frame frame;
	private final RectF frameRect = new RectF();
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final SharedPreferences preferences;
	private final int touchSlop;
	private BaseArea selectedArea = emptyArea;
	private CArea swapSource;
	private FrameElement heldElement;
	private boolean moveMode;
	private int textureId = -1;
	private int backgroundColor;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private float touchDistance;
	private float touchAngle;

	public PicframeEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		preferences = context.getSharedPreferences("picframes_settings", Context.MODE_PRIVATE);
		frame = new Frame(this, Frame.getTemplate(templateId()));
		readSettings();
		layoutFrame();
	}

	/** The id of the template the user chose. */
	final int templateId() {
		return PicframesChooserActivity.templateId;
	}

	/** Tells the editor activity that the selection changed (its menu is made anew) or that areas moved. */
	final void tellActivity(boolean selectionChanged) {
		if (getContext() instanceof PicframesEditorActivity) {
			if (selectionChanged) {
				((PicframesEditorActivity) getContext()).updateImageMenu();
			} else {
				((PicframesEditorActivity) getContext()).updateMenuPosition();
			}
		}
	}

	/** Takes the background colour, borders and corners from the settings. */
	private void readSettings() {
		PicframesSettings settings = new PicframesSettings(getContext());
		backgroundColor = settings.getInt(PicframesSettings.BACKGROUND_COLOR);
		frame.setBorders(settings.getInt(PicframesSettings.EXTERNAL_BORDER), settings.getInt(PicframesSettings.INTERNAL_BORDER),
				settings.getInt(PicframesSettings.CORNER_SIZE));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (PicframesSettings.BACKGROUND_COLOR.equals(key) || PicframesSettings.EXTERNAL_BORDER.equals(key)
				|| PicframesSettings.INTERNAL_BORDER.equals(key) || PicframesSettings.CORNER_SIZE.equals(key)) {
			readSettings();
			applyLayout();
		}
	}

	/** Follows the settings from now on, and takes what changed since the view was made. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		preferences.registerOnSharedPreferenceChangeListener(this);
		readSettings();
		layoutFrame();
	}

	@Override
	protected void onDetachedFromWindow() {
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyLayout();
	}

	/** Fits the frame into the view, lays its areas out and redraws; the activity places its menu anew. */
	public final void applyLayout() {
		layoutFrame();
		tellActivity(false);
	}

	/**
	 * Fits the frame at the ratio into the view (before the view has a size: into FrameSizeManager's
	 * size, or 1000 x 1000), lays its areas out and redraws.
	 */
	private void layoutFrame() {
		float width = getWidth();
		float height = getHeight();
		if (width <= 0 || height <= 0) {
			width = FrameSizeManager.getWidth() > 0 ? FrameSizeManager.getWidth() : 1000;
			height = FrameSizeManager.getHeight() > 0 ? FrameSizeManager.getHeight() : 1000;
		}
		float ratio = FrameSizeManager.getRatio();
		float frameWidth = Math.min(width, height * ratio);
		float frameHeight = frameWidth / ratio;
		frameRect.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2,
				(height + frameHeight) / 2);
		if (getWidth() > 0) {
			FrameSizeManager.setWidth(getFrameWidth());
			FrameSizeManager.setHeight(getFrameHeight());
		}
		frame.layout(frameRect);
		updateBackground();
	}

	/** Shows the frame at FrameSizeManager's ratio. */
	public final void applyRatio() {
		applyLayout();
	}

	/** Lays the areas out anew, after their photos changed. */
	public final void updateAreas() {
		applyLayout();
	}

	/** Decodes the photos dropped by release or updatePhotoPath and lays the areas out anew. */
	public final void refreshAreas() {
		for (Object area : getAreas()) {
			((CArea) area).loadPhoto(null);
		}
		applyLayout();
	}

	private void updateBackground() {
		Shader shader = null;
		if (textureId >= GradientRepository.FIRST_ID && textureId <= 699) {
			GradientRepository.Gradient gradient = GradientRepository.getInstance().getGradient(textureId);
			shader = gradient != null ? gradient.createShader(frameRect) : null;
		} else if (textureId != -1) {
			Bitmap texture = TextureCacheManager.getInstance().getTexture(textureId);
			shader = texture != null ? new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null;
		}
		backgroundPaint.setShader(shader);
		backgroundPaint.setColor(shader != null ? 0xFF000000 : backgroundColor);
		invalidate();
	}

	/** The background colour shown while no texture or gradient is set (the view's own background stays). */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		updateBackground();
	}

	public final int getTextureId() {
		return textureId;
	}

	/** A texture id, a gradient id (600..699) or -1 for the background colour; an unknown id shows the colour. */
	public final void setTextureId(int id) {
		textureId = id;
		updateBackground();
	}

	public final Frame getFrame() {
		return frame;
	}

	/** The areas (CArea). */
	public final Vector getAreas() {
		return frame.getAreas();
	}

	public final void setAreas(Vector areas) {
		frame.setAreas(areas);
	}

	/** The dividers (FrameElement). */
	public final Vector getFrameElements() {
		return frame.getElements();
	}

	public final void setFrameElements(Vector elements) {
		frame.setElements(elements);
	}

	public final int getFrameWidth() {
		return Math.round(frameRect.width());
	}

	public final int getFrameHeight() {
		return Math.round(frameRect.height());
	}

	public final boolean hasPhotos() {
		for (Object area : getAreas()) {
			if (((CArea) area).getPhotoPath() != null) {
				return true;
			}
		}
		return false;
	}

	public final BaseArea getSelectedArea() {
		return selectedArea;
	}

	/** The selected area's index, -1 when none is selected. */
	public final int getSelectedAreaIndex() {
		return getAreas().indexOf(selectedArea);
	}

	/** Selects the area (null: none, emptyArea then stands for it) and marks it alone as selected. */
	public final void setSelectedArea(BaseArea area) {
		for (Object item : getAreas()) {
			((BaseArea) item).setSelected(false);
		}
		selectedArea = area != null ? area : emptyArea;
		selectedArea.setSelected(selectedArea != emptyArea);
		invalidate();
	}

	/** Selects the area of that index; none for an index out of range. */
	public final void selectArea(int index) {
		setSelectedArea(index >= 0 && index < getAreas().size() ? (BaseArea) getAreas().elementAt(index) : null);
	}

	/** Puts the photo in the selected area; in the first one when none is selected. */
	public final void setPhoto(PhotoPath photoPath) {
		if (selectedArea == emptyArea) {
			selectArea(0);
		}
		((CArea) selectedArea).setPhotoPath(photoPath);
	}

	/** Puts the photo in the area of that index, if there is one. */
	public final void setPhotoAt(PhotoPath photoPath, int index) {
		if (index < getAreas().size()) {
			((CArea) getAreas().elementAt(index)).setPhotoPath(photoPath);
		}
	}

	/** Splits the area in two, side by side (direction 0) or one above the other (1). */
	public final void splitArea(CArea area, int direction) {
		frame.split(area, direction);
	}

	/** Joins the area with a neighbour that shares a whole side with it. */
	public final void mergeArea(CArea area) {
		if (frame.merge(area)) {
			setSelectedArea(area);
			tellActivity(true);
		}
	}

	/** The next tapped area swaps photos with this one. */
	public final void startSwap(CArea area) {
		swapSource = area;
		invalidate();
	}

	public final boolean isSwapMode() {
		return swapSource != null;
	}

	public final void exitSwapMode() {
		swapSource = null;
		invalidate();
	}

	/** True while a divider is dragged by its marker. */
	public final boolean isMoveMode() {
		return moveMode;
	}

	public final void exitMoveMode() {
		moveMode = false;
		heldElement = null;
		frame.buildElements();
		invalidate();
	}

	/** Drops the areas' decoded photos. */
	public final void release() {
		for (Object area : getAreas()) {
			((CArea) area).release();
		}
		backgroundPaint.setShader(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		frame.draw(canvas, backgroundPaint, swapSource, true);
	}

	/** The frame as it is shown, without selection and markers, at frame size. */
	public final Bitmap getResultBitmap() {
		Bitmap result = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.translate(-frameRect.left, -frameRect.top);
		frame.draw(canvas, backgroundPaint, null, false);
		return result;
	}

	/**
	 * Writes the result as a PNG in the app's pictures folder, makes it the app's current photo and
	 * then runs done on the UI thread.
	 */
	public final void saveResult(Activity activity, Runnable done) {
		Bitmap result = getResultBitmap();
		File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		folder = folder != null ? folder : new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "frame_" + System.currentTimeMillis() + ".png"))) {
			result.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w("PicframeEditorView", "result not saved", e);
		}
		PSApplication.getInstance().setPhoto(new AppDataStore(result));
		activity.runOnUiThread(done);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				moveMode = frame.isMarkersVisible() && frame.getElementAt(x, y, 0, 0) != null;
				CArea touched = frame.getAreaAt(x, y);
				if (moveMode || touched == null) {
					break;
				}
				if (swapSource != null) {
					if (touched != swapSource) {
						swapSource.swapPhoto(touched);
					}
					exitSwapMode();
					tellActivity(true);
				} else if (touched != selectedArea) {
					setSelectedArea(touched);
					tellActivity(true);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchDistance = distance(event);
				touchAngle = angle(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int staying = event.getActionIndex() == 0 ? 1 : 0;
				x = event.getX(staying);
				y = event.getY(staying);
				break;
			case MotionEvent.ACTION_MOVE:
				if (moveMode) {
					if (heldElement == null && Math.hypot(x - downX, y - downY) > touchSlop) {
						heldElement = frame.getElementAt(downX, downY, x - downX, y - downY);
					}
					if (heldElement != null) {
						frame.moveElement(heldElement, x, y);
					}
				} else if (selectedArea != emptyArea && ((CArea) selectedArea).getBitmap() != null) {
					CArea area = (CArea) selectedArea;
					if (event.getPointerCount() > 1) {
						float distance = distance(event);
						float turn = angle(event);
						if (touchDistance > 0) {
							area.scale(distance / touchDistance);
						}
						area.setAngle(area.getAngle() + turn - touchAngle);
						touchDistance = distance;
						touchAngle = turn;
					} else {
						area.setOffsetX(area.getOffsetX() + (x - lastX) / area.getBounds().width());
						area.setOffsetY(area.getOffsetY() + (y - lastY) / area.getBounds().height());
					}
					area.applyAngle();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (moveMode) {
					exitMoveMode();
					tellActivity(false);
				}
				break;
			default:
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
