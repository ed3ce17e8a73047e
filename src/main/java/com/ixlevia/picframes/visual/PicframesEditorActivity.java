/*
 * Runs the picture-frame editor screen: it shows the frame template in a PicframeEditorView, lets
 * the user fill its areas with photos from the gallery or camera, and changes background (texture,
 * gradient or plain colour), ratio, border and corner sizes through a horizontal menu list, a
 * background grid and dialogs. Choices are stored in PicframesSettings, so the editor view and
 * later starts read the same values. Before leaving for the main editor, the camera or the
 * chooser, saveEditorState copies the frame's areas, offsets, angles and photo paths into static
 * fields, and onCreate reads them back when restoreFromEditor is set. Rotation and recreation are
 * instead handled through onSaveInstanceState and the saved Bundle. Photo results come back
 * through onActivityResult, and several picked photos are loaded one by one through
 * MultiPhotoLoader calling onPhotoSelected.
 */
package com.ixlevia.picframes.visual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.collage.components.ComponentOverlay;
import com.ixlevia.photostudio.collage.components.ImageMenuComponent;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.BroadcastActions;
import com.ixlevia.photostudio.utils.MultiPhotoLoader;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.TextureAvailability;
import com.ixlevia.photostudio.visual.AboutActivity;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudio.visual.SettingsActivity;
import com.ixlevia.photostudio.visual.WhatsNewActivity;
import com.ixlevia.photostudio.visual.adapter.OptionGridAdapter;
import com.ixlevia.photostudio.visual.adapter.PicframesMenuAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.OnScrollBarListener;
import com.ixlevia.photostudio.visual.components.OnTextEditorEventListener;
import com.ixlevia.photostudio.visual.components.PhotoLoadListener;
import com.ixlevia.photostudio.visual.components.ResizeComponent;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.manager.TemplateTypeManager;
import com.ixlevia.picframes.manager.TextureCacheManager;
import com.ixlevia.picframes.utils.FrameConstants;
import com.ixlevia.picframes.utils.FrameSizeManager;
import com.ixlevia.picframes.utils.GradientRepository;
import com.ixlevia.picframes.utils.PicframesRepository;
import com.ixlevia.picframes.utils.PicframesSettings;
import com.ixlevia.picframes.visual.adapter.RatioAdapter;
import com.ixlevia.picframes.visual.components.ColorPickerListener;
import com.ixlevia.picframes.visual.components.PicframeEditorView;
import com.ixlevia.picframes.visual.components.frames.BaseArea;
import com.ixlevia.picframes.visual.components.frames.CArea;
import com.ixlevia.picframes.visual.components.frames.FrameColorUtils;
import com.ixlevia.picframes.visual.components.frames.FrameElement;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as its own listener for clicks, list and grid item clicks, scroll-bar changes and photo
 * loading, so most of the screen's behaviour is dispatched from onClick, onItemClick and
 * onScrollBarChanged by view id or by the kind of adapter the horizontal list currently holds.
 */
public class PicframesEditorActivity extends FramesBaseActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener, OnScrollBarListener, OnTextEditorEventListener, PhotoLoadListener, ScrollBarListener {
	
    /**
     * Set when the editor state has been saved for restoring on the next start
     */
    public static boolean restoreFromEditor;
	
	/**
	 * Set in onCreate when a new instance starts after a saved editor state, cleared once that
	 * state has been applied; saveEditorState also sets it.
	 */
	public static boolean restoreState;
	/**
	 * Registered on the application context in onCreate and unregistered in onDestroy, both only
	 * when PSApplication.isReceiverEnabled() is true, so the two calls stay paired.
	 */
	private final EditorBroadcastReceiver receiver = new EditorBroadcastReceiver(this);
	/**
	 * When true, a restore puts back the saved areas and frame elements as they were; when false,
	 * only photo paths, angles and offsets are poured into the current template's areas.
	 */
	private static boolean keepAreaLayout;
    /**
     * Set by setOpenPhotoPath; onCreate puts savedPhotoPath into the first area and clears the
     * flag, so it applies to one start only.
     */
    private static boolean openFromPath;
    /**
     * These static fields hold the snapshot written by saveEditorState; being static, they outlive
     * this activity instance and are read by the next onCreate in the same process.
     */
    private static Vector savedAreas;
    private static Vector savedFrameElements;
    /**
     * Offsets of each saved area, indexed like savedAreas; reused with savedAreaAngles when the
     * restore runs.
     */
    private static PointF[] savedAreaCenters;
    /**
     * Only updated when the current texture is not in a locked pack, so a locked texture keeps the
     * previously saved id.
     */
    private static int savedTextureId;
    private static int savedTemplateId;
    private static int savedWidth;
    private static int savedHeight;
    private static CArea savedSelectedArea;
    private static float[] savedAreaAngles;
    private static PointF[] savedOffsets;
    private static PhotoPath[] savedPhotoPaths;
    private static String savedPhotoPath;
    /**
     * Prefix for the settings key written in onDestroy.
     */
    private static String texturePrefix = "T_";

    
	// scroll bar for resizing external borders
    CustomScrollBar externalBorderBar;
	// scroll bar for resizing internal borders
    CustomScrollBar internalBorderBar;
	// scroll bar for resizing corners
	CustomScrollBar cornerBar;
    
    /**
     * Bar positions in the -50..50 range given by toScrollProgress when a dialog opens.
     */
    int internalBorderProgress;
    int externalBorderProgress;
    
    /**
     * Hold the chosen widths; after a drag onScrollBarChanged stores real sizes here, which the
     * dialogs' OK buttons write into settings.
     */
    int internalBorderWidth;
    int externalBorderWidth;
    
	int cornerWidth;
    
	/**
	 * Shown while several picked photos are being loaded and dismissed by onPhotoSelected once the
	 * last one is done.
	 */
	LoadingDialog progressDialog;
	
	private ResizeComponent externalResize;
	private ResizeComponent internalResize;
	/**
	 * Raised by any scroll-bar change and cleared when a borders or corners dialog is confirmed or
	 * cancelled.
	 */
	boolean borderChanging;
	int cornerProgress;
	private ResizeComponent cornerResize;	
	
	private HorizontalListView horizontalList;

	private PicframesMenuAdapter menuAdapter;
	private BottomBar bottomBar;
	private OptionGridAdapter textureAdapter;
	
	private RatioAdapter ratioAdapter;
    
	/**
	 * Overlay holding the colour picker; shown for the colour category and hidden when textures or
	 * gradients are shown.
	 */
	ComponentOverlay colorComponent;
	
    private PicframesSettings settings;
    int backgroundColor;
    
    /**
     * Panel above the bottom bar that holds the menu and background lists.
     */
	private RelativeLayout pageLayout;
	
	private int[] screenSize;
	
	private GridView gridView;
	
	/**
	 * Number of thumbnail rows; sets the height of the background grid, the category panel and the
	 * colour overlay.
	 */
	private int visibleRows = 3;
	
	/**
	 * Ratio last committed; onBackPressed returns to it when the ratio list is left without
	 * confirming.
	 */
	private int savedRatioId;
	
	private RelativeLayout categoriesLayout;
	
	private FrameLayout categoriesFrame;
	
	/**
	 * The category icon currently shown in its pressed state; highlightCategory swaps it back to
	 * normal before marking a new one.
	 */
	private ImageView selectedCategoryView;

	private ImageMenuComponent imageMenu;
	
    /**
     * True while area markers are shown; updateImageMenu clears it, and the marker menu item
     * toggles it.
     */
    boolean markerEnabled = true;
    
    /**
     * True when the template has more than one area; decides whether the menu adapter keeps
     * multi-area items and whether Replace is offered.
     */
    private boolean multipleAreas = false;
    
    /**
     * Uris of several photos picked at once; onResume starts the loader while this is set and
     * onPhotoSelected clears it when done.
     */
    private String[] selectedPhotoUrls;
    
    private MultiPhotoLoader multiPhotoLoader = new MultiPhotoLoader();
    
    /**
     * Live preview for the colour picker: each change is drawn on the editor view right away and
     * only persisted when the colour is confirmed.
     */
    private ColorPickerListener colorChangeListener = new ColorPickerListener() {
    	public void onColorPicked(int color, int alpha) {
			// A picked colour replaces any texture, so the texture id is set to -1 and passed on
			// to the view.
			backgroundColor = color;
			editorView.setBackgroundColor(color);
			currentTextureId = -1;
			editorView.setTextureId(currentTextureId);
			editorView.invalidate();
		}
		public void onAlphaChanged(int alpha) {
			// Rebuilds the ARGB value with an alpha byte of 255 - alpha over the same RGB. For
			// alpha 55 the top byte is 200, giving 0xC8000000 plus the RGB; for alpha 0 the
			// product 255 * 0x1000000 wraps in int to the bit pattern 0xFF000000, a fully opaque
			// colour.
			backgroundColor = (255 - alpha) * 0x1000000 + (backgroundColor & 0x00ffffff);
			editorView.setBackgroundColor(backgroundColor);
			currentTextureId = -1;
			editorView.invalidate();
		}
		public void onApply() {
			onColorConfirmed();
		}
    };
	/**
	 * View that renders frame template.
	 */
	PicframeEditorView editorView;

	/**
	 * Used by selectTexture to post the redraw after the texture id changes.
	 */
	private Handler handler = new Handler();

	/**
	 * Set when a different ratio is previewed from the ratio list; onKeyDown uses it to send Back
	 * through onBackPressed, which restores savedRatioId.
	 */
	boolean ratioChanged = false;

	/**
	 * Id of the background texture being shown; -1 means a plain colour, and ids in 600..699 are
	 * handled as gradients throughout this class.
	 */
	int currentTextureId = 0;

	boolean externalBorderChanged = false;
	boolean internalBorderChanged = false;
	boolean cornerChanged = false;

	// convert a size in pixels to custom scroll bar progress (-50..50)
	private static int toScrollProgress(int p, int maxProgress) {	
		// Maps a size 0..maxProgress onto -50..50 with integer division. With maxProgress 8: size
		// 0 gives -50, size 4 gives 0, size 8 gives 50.
		return (p * 100) / maxProgress - 50;
	}

	/**
	 * Clears the template choice, both restore flags and the saved area snapshots so the next
	 * editor start builds a fresh frame.
	 */
	public static void resetState() {
        PicframesChooserActivity.templateId = -1;
        restoreFromEditor = false;
        restoreState = false;

        savedAreas = null;
        savedFrameElements = null;
        savedAreaCenters = null;
	}

	/**
	 * Shared by the action-bar menu and the bottom-bar popup menu, so both open the same screens
	 * for the same item ids; unknown ids are ignored.
	 */
	private void handleMenuItem(MenuItem menuItem) {
		// Handle item selection
		switch (menuItem.getItemId()) {
			case R.id.whats_new:
				startActivity(new Intent(this, WhatsNewActivity.class));
				break;
			case R.id.about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.settings:
				startActivity(new Intent(this, SettingsActivity.class));				
				break;
			case R.id.support:
				PSApplication.getInstance().openSupport(this);
				break;
			case R.id.like:
				PSApplication.rateApp(this);
				break;
			case R.id.add_ons:
				startActivity(new Intent(this, AddOnsSwipeyTabsActivity.class));
				break;
			default:
				break;

		}
	}

	// opens the editor with the given photo path
	public static void setOpenPhotoPath(String path) {
		// Paired with savedPhotoPath; onCreate checks openFromPath before any saved state, so an
		// opened path takes priority over a restore.
		openFromPath = true;
		savedPhotoPath = path;
	}
	
	/**
	 * Hides markers and ends swap and move modes so the frame is in its plain state, grabs the
	 * result bitmap with capturingBitmap raised around the call, and has the editor view save it.
	 * When openToEditor is true, the callback records the selected area's photo path and the full
	 * layout, then switches to the main menu and finishes.
	 */
	private void exportToEditor(final boolean openToEditor) {
    	// Ids outside -1 and the 600..699 gradient range are looked up in the texture repository
    	// before memory is released.
    	if (currentTextureId >= 0
    			&& (currentTextureId < 600 || currentTextureId > 699)) {
    		Texture texture = PicframesRepository.getInstance().getTexture(currentTextureId);
    		texture.getPackId();
    		PSApplication.releaseMemory();
    	}
    	
    	// disable all areas
    	capturingBitmap = true;
    	// These three calls must come before getResultBitmap, as the markers and swap or move
    	// state are part of what the view draws.
    	editorView.getFrame().setMarkersVisible(false);
    	editorView.exitSwapMode();
    	editorView.exitMoveMode();
    	
    	// get frame editor result bitmap
    	final Bitmap bitmap = editorView.getResultBitmap();
    	
    	capturingBitmap = false;
    	
    	// open result in editor when requested
    	editorView.saveResult(this, new Runnable() {
			@Override
			public void run() {
		    	if (openToEditor) {
					// The frame is kept, so that the main screen's Frames button brings it back.
					PhotoPath photoPath = ((CArea) editorView.getSelectedArea()).getPhotoPath();
					PSApplication.getInstance().setPhotoPath(photoPath);
					// keepAreaLayout true lets the next editor start put the same areas back; a
					// null photo path is stored as null rather than dereferenced.
					saveEditorState(true, photoPath == null ? null : photoPath.getPath());
					Intent intent = new Intent(PicframesEditorActivity.this, MainMenuActivity.class);
					startActivity(intent);
					
					finish();
		    	}
			}
    	});
	}
	
	/**
	 * Saves current state of editor view in order to restore it when the
	 * activity is started again.
	 */
	private void saveEditorState(boolean keepAreaLayout, String photoPath) {
        // Copies everything needed to rebuild the frame into static fields and raises both restore
        // flags; the next onCreate reads them. The area and frame-element vectors are kept as the
        // editor's own objects, while centres, angles, offsets and photo paths are copied into
        // arrays indexed like those vectors.
        restoreFromEditor = true;

		// Only a CArea can be restored as the selection, and only when the layout is kept;
		// otherwise the restore picks a selection itself.
		if (editorView.getSelectedArea() instanceof CArea && keepAreaLayout) {
			savedSelectedArea = (CArea) editorView.getSelectedArea();
		} else {
			savedSelectedArea = null;
		}

		savedPhotoPath = photoPath;

		PicframesEditorActivity.keepAreaLayout = keepAreaLayout;

		savedTemplateId = PicframesChooserActivity.templateId;
		savedWidth = editorView.getFrameWidth();
		savedHeight = editorView.getFrameHeight();
		savedAreas = editorView.getAreas();
		savedFrameElements = editorView.getFrameElements();

		// Arrays are reallocated whenever the area count changes, so no slot keeps an entry of an
		// older save.
		if (savedAreaCenters == null || savedAreaCenters.length != savedAreas.size()) {
			savedAreaCenters = new PointF[savedAreas.size()];
			savedAreaAngles = new float[savedAreas.size()];
			savedOffsets = new PointF[savedFrameElements.size()];
			savedPhotoPaths = new PhotoPath[savedAreas.size()];
		}

		// Offsets are sized by the frame-element count, which can grow while the area count stays
		// the same, so this array is grown on its own.
		if (savedFrameElements.size() > savedOffsets.length) {
			savedOffsets = new PointF[savedFrameElements.size()];
		}

		for (int i = 0; i < savedFrameElements.size(); i++) {
			savedOffsets[i] = new PointF(
                    ((FrameElement) savedFrameElements.elementAt(i)).getOffsetX(),
                    ((FrameElement) savedFrameElements.elementAt(i)).getOffsetY());
		}

		for (int i = 0; i < savedAreas.size(); i++) {
			CArea area = (CArea) savedAreas.elementAt(i);
			savedAreaCenters[i] = new PointF(area.getOffsetX(), area.getOffsetY());
			savedAreaAngles[i] = area.getAngle();
			savedPhotoPaths[i] = area.getPhotoPath();
		}
			
		Texture texture = PicframesRepository.getInstance().getTexture(editorView.getTextureId());
		// A null texture (such as id -1 for a plain colour) is saved as is, while a texture from a
		// locked pack leaves the earlier savedTextureId untouched.
		if (texture == null || !TextureAvailability.getInstance().isPackLocked(texture.getPackId())) {
			savedTextureId = editorView.getTextureId();
		}

		restoreState = true;
	}

	/**
	 * Applies the texture to the editor view.
	 */
	void selectTexture(int textureId) {
		// The redraw is posted to the handler rather than run here, so it happens on a later pass
		// of the main loop after the id change.
		editorView.setTextureId(textureId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				editorView.invalidate();
			}
		});
	}

	/**
	 * Rebuilds the bottom bar from scratch each time. Zoom buttons appear only when showDone is
	 * true and the selected area is a CArea that already has a bitmap; the menu button appears
	 * only when the application puts its menu there.
	 */
	private void updateBottomBar(boolean showDone) {
		bottomBar = (BottomBar)findViewById(R.id.configuration_component_layout);
		bottomBar.removeAllViews();
		if (PSApplication.hasMenuInBottomBar()) {
			bottomBar.addMenuButton();
		}
		bottomBar.addOpenFileButton();
		bottomBar.addCameraButton();
		if (showDone && editorView.getSelectedArea() != null
				&& editorView.getSelectedArea() instanceof CArea && ((CArea) editorView.getSelectedArea()).getBitmap() != null) {
			bottomBar.addZoomButtons();
		}
		bottomBar.addToEditorButton();
		bottomBar.addSpace();
		bottomBar.addApplyButton();
	}

    /**
     * Swaps the previous category icon back to its normal drawable and the new one to its pressed
     * drawable. An id with no matching view leaves selectedCategoryView null, and ids other than
     * the three categories change no image.
     */
    private void highlightCategory(int categoryId) {
    	if (selectedCategoryView != null) {
    		if (selectedCategoryView.getId() == R.id.menu_category_texture) {
    			selectedCategoryView.setImageResource(R.drawable.i_textura_normal);
    		} else if (selectedCategoryView.getId() == R.id.menu_category_color) {
    			selectedCategoryView.setImageResource(R.drawable.i_color_normal);
    		} else if (selectedCategoryView.getId() == R.id.menu_category_gradient) {
    		    selectedCategoryView.setImageResource(R.drawable.gradient_off);
    		}
    	}
    	selectedCategoryView = (ImageView)findViewById(categoryId);
    	if (selectedCategoryView != null) {
    		if (categoryId == R.id.menu_category_texture) {
    			selectedCategoryView.setImageResource(R.drawable.i_textura_pressed);
    		} else if (categoryId == R.id.menu_category_color) {
    			selectedCategoryView.setImageResource(R.drawable.i_color_pressed);
    		} else if (categoryId == R.id.menu_category_gradient) {
    			selectedCategoryView.setImageResource(R.drawable.gradient_on);
    		}
    	}
    }

	/**
	 * Creates a fresh settings object and writes -1, so the plain background colour is used
	 * instead of a texture.
	 */
	private void resetToDefaultTexture() {
		currentTextureId = -1;
		settings = new PicframesSettings(this);
		settings.setValue(PicframesSettings.TEXTURE_ID, String.valueOf(currentTextureId));
	}

	/**
	 * Marks the texture category, fills the grid with textures and pre-selects currentTextureId,
	 * then sizes the grid for visibleRows rows of thumbnails.
	 */
	final void showTextureList() {
		highlightCategory(R.id.menu_category_texture);

		// show textures
		textureAdapter = new OptionGridAdapter(this,
				PicframesRepository.getInstance().getTextures(true));
		// A -1 id has no grid item, so no position or id is selected.
		if (currentTextureId != -1) {
			int tmpPos = textureAdapter.getPosition(currentTextureId);
			textureAdapter.setSelectedPosition(tmpPos);
			textureAdapter.setSelectedId(currentTextureId);
		} else {
			textureAdapter.setSelectedPosition(-1);
			textureAdapter.setSelectedId(-1);
		}
		showCategoryLayout();
		RelativeLayout.LayoutParams params; 
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        		getResources().getDimensionPixelSize(R.dimen.miniature_size) * visibleRows);
        gridView.setLayoutParams(params);
        gridView.setVisibility(View.VISIBLE);
        // Columns are how many thumbnails fit across the screen, and the leftover width is shared
        // as vertical spacing. A 1080 px wide screen with 160 px thumbnails gives 6 columns and
        // (1080 - 960) / 6 = 20 px spacing.
        int columns = screenSize[0] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
        gridView.setVerticalSpacing((screenSize[0] - getResources().getDimensionPixelSize(R.dimen.miniature_size) * columns) / columns);
		gridView.setAdapter(textureAdapter);
		gridView.setSelection(textureAdapter.getSelectedPosition());
		gridView.setOnItemClickListener(this);
	}

	private static Uri cameraPhotoUri;

	private int ratioId;
	private String textureKey;
	private int defaultTextureId;
	
	/**
	 * Same layout steps as showTextureList but with the gradient set and the GRADIENTS mode of the
	 * adapter; it does not change the highlighted category itself, callers do.
	 */
	private void showGradientList() {
		textureAdapter = new OptionGridAdapter(this,
				GradientRepository.getInstance().getGradients(), OptionGridAdapter.GRADIENTS);
		if (currentTextureId != -1) {
			int tmpPos = textureAdapter.getPosition(currentTextureId);
			textureAdapter.setSelectedPosition(tmpPos);
			textureAdapter.setSelectedId(currentTextureId);
		} else {
			textureAdapter.setSelectedPosition(-1);
			textureAdapter.setSelectedId(-1);
		}
		showCategoryLayout();
        RelativeLayout.LayoutParams params; 
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
        		getResources().getDimensionPixelSize(R.dimen.miniature_size) * visibleRows);
        gridView.setLayoutParams(params);
        gridView.setVisibility(View.VISIBLE);
        int columns = screenSize[0] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
        gridView.setVerticalSpacing((screenSize[0] - getResources().getDimensionPixelSize(R.dimen.miniature_size) * columns) / columns);
		gridView.setAdapter(textureAdapter);
		gridView.setSelection(textureAdapter.getSelectedPosition());
		gridView.setOnItemClickListener(this);
	}
	
	@Override
	public final void onPhotoSelected(int position) {
		
		if (selectedPhotoUrls != null && position < selectedPhotoUrls.length) {
			PSApplication.getInstance();
			// The uri string is kept beside the resolved path so the photo can still be reached if
			// the path is not usable.
			String path = PSApplication.getPathFromUri(Uri.parse(selectedPhotoUrls[position]), this);
			editorView.setPhotoAt(new PhotoPath(path, selectedPhotoUrls[position]), position);
		} else {
			editorView.updateAreas();
			updateImageMenu();
			selectedPhotoUrls = null;
			progressDialog.dismiss();
			multiPhotoLoader.stop();
		}
	}

	@Override
	protected final void recycleView(View view) {
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				recycleView(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
				// AdapterView does not support removeAllViews()
			}
		}
	}

    /**
     * Leaves for the template chooser. restoreFromEditor is cleared first; if the frame holds
     * photos, saveEditorState sets it again with the layout not kept, so the next editor start
     * moves the photos into the newly chosen template.
     */
    private void openChooserScreen() {
        restoreFromEditor = false;

        startActivity(new Intent(this, PicframesChooserActivity.class));
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_in_left);
        if (editorView.hasPhotos()) {
        	saveEditorState(false, null);
        }
        finish();
    }
    
    /**
     * Makes the editor's selected area agree with the areas' own selected flags. If the current
     * one is flagged nothing changes; otherwise each flagged area found is made the selection, so
     * with several the last one wins.
     */
    final void syncSelectedArea() {
    	if (((CArea)editorView.getSelectedArea()).isSelected()) {
    		return;
    	}
		Vector vector = editorView.getFrame().getAreas();
    	for (int i = 0; i < vector.size(); i++) {
    		CArea area = (CArea) vector.elementAt(i);
    		if (area.isSelected()) {
    			editorView.setSelectedArea((BaseArea) area);
    		}
    	}
    }

    /**
     * Shows the main menu list and hides the background categories
     */
    private void showMenuList() {
    	gridView.setVisibility(View.GONE);
    	categoriesLayout.setVisibility(View.GONE);
    	categoriesFrame.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams miniaturesLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
		miniaturesLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		pageLayout.setLayoutParams(miniaturesLayoutParams);
		horizontalList.setVisibility(View.VISIBLE);
		horizontalList.setListAdapter(menuAdapter);
		
		updateBottomBar(false);
    }

    /**
     * Starts the picker at the current background colour with alpha editing off and routes its
     * changes to colorChangeListener.
     */
    private void showColorPicker() {
    	horizontalList.setVisibility(View.GONE);
    	FrameColorUtils colorPicker = colorComponent.getColorPicker();
    	colorPicker.setAlphaEnabled(false);
    	colorPicker.setInitialColor(backgroundColor);
    	colorPicker.setColor(backgroundColor);
    	colorPicker.setColorListener(colorChangeListener);
    	colorComponent.setVisible(true);
    	colorComponent.refresh();
    }

    /**
     * The menu adapter is made once, on first call; multi-area items are hidden then, using the
     * multipleAreas value set earlier in onCreate.
     */
    private void showFrameList() {
    	if (colorComponent != null) {
			colorComponent.setVisible(false);
		}
    	horizontalList.setVisibility(View.VISIBLE);
    	if (menuAdapter == null) {
			menuAdapter = new PicframesMenuAdapter(this, 0);
			if (!multipleAreas) {
				menuAdapter.hideMultiAreaItems();
			}
		}
    	horizontalList.setListAdapter(menuAdapter);
    	horizontalList.setOnItemClickListener(this);
    	horizontalList.invalidate();
    }

	/**
	 * Persists the picker colour and -1 as the texture, then reads the texture id back so
	 * currentTextureId becomes -1, and makes the stored colour the picker's new starting colour.
	 */
	private void saveColorSelection() {
		settings.setValue(PicframesSettings.BACKGROUND_COLOR, String.valueOf(colorComponent.getColorPicker().getColor()));
        settings.setValue(PicframesSettings.TEXTURE_ID, "-1");
		currentTextureId = settings.getInt(PicframesSettings.TEXTURE_ID);
		colorComponent.getColorPicker().setInitialColor(settings.getInt(PicframesSettings.BACKGROUND_COLOR));
    }

    private void saveTextureSelection() {
    	settings.setValue(PicframesSettings.TEXTURE_ID, "" + currentTextureId);
    }

	/**
	 * Shows the category tabs and frame, hides the horizontal list and grows the panel to
	 * visibleRows thumbnail rows.
	 */
	private void showCategoryLayout() {
		categoriesLayout.setVisibility(View.VISIBLE);
		categoriesFrame.setVisibility(View.VISIBLE);
		horizontalList.setVisibility(View.GONE);
		RelativeLayout.LayoutParams miniaturesLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				getResources().getDimensionPixelSize(R.dimen.miniature_size) * visibleRows);
		miniaturesLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		pageLayout.setLayoutParams(miniaturesLayoutParams);
	}

	private void resetBackgroundColor() {
		// Zero is transparent black; the picker is reset too so its state matches.
		backgroundColor = 0;
		colorComponent.getColorPicker().reset();
	}
	
	@Override
	public final void onColorConfirmed() {
		saveColorSelection();
		showMenuList();
		showFrameList();
	}

	/**
	 * Always returns true; after the texture lookup and memory release it returns the panel to the
	 * menu list.
	 */
	public final boolean applyCurrentTexture() {
		Texture texture = PicframesRepository.getInstance().getTexture(currentTextureId);
		texture.getPackId();
		PSApplication.releaseMemory();
		showMenuList();

		return true;
	}

	/**
	 * Rebuilds the floating image menu for the selected area: Edit only when the area has a
	 * bitmap, Replace only when there are several areas, and Split and Merge always. Showing it
	 * hides markers, adds zoom buttons where allowed and turns marker mode off in the adapter and
	 * field, so menuAdapter must already exist.
	 */
	public final void updateImageMenu() {
		// disable all areas
		editorView.getFrame().setMarkersVisible(false);
		imageMenu.removeButtons();
		imageMenu.reset();
		if (editorView.getSelectedArea() instanceof CArea
				&& ((CArea) editorView.getSelectedArea()).getBitmap() != null) {
			imageMenu.addButton(R.id.button_edit_view, R.drawable.image_menu_edit_selector);
			if (multipleAreas) {
				imageMenu.addButton(R.id.button_replace, R.drawable.picframes_replace_selector);
			}
		}
		imageMenu.addButton(R.id.button_split, R.drawable.picframes_split_selector);
		imageMenu.addButton(R.id.button_merge, R.drawable.picframes_merge_selector);
		imageMenu.showMenu();
		updateBottomBar(true);
		menuAdapter.setMarkerEnabled(false);
		updateMenuPosition();
		markerEnabled = false;
	}

	/**
	 * Puts the image menu on the side away from the selected area. It moves right only when the
	 * area starts within one miniature-layout width of the left edge and more than that width is
	 * left on the right; with a 200 px width on a 1080 px screen, an area from 100 to 500 px
	 * leaves 580 px, so the menu moves right.
	 */
	public final void updateMenuPosition() {
		if (!(editorView.getSelectedArea() instanceof CArea)) {
			return;
		}
		if (imageMenu == null || imageMenu.getVisibility() != View.VISIBLE
				|| ((CArea) editorView.getSelectedArea()).getBounds() == null) {
			return;
		}
		int rectLeft = (int) ((CArea) editorView.getSelectedArea()).getBounds().left;
		int rectRight = (int) ((CArea) editorView.getSelectedArea()).getBounds().width() + rectLeft;

		int miniaturesWidth = getResources().getDimensionPixelSize(R.dimen.miniature_layout_size);
		if (rectLeft <= miniaturesWidth && screenSize[0] - rectRight > miniaturesWidth) {
			imageMenu.moveToRight();
		} else {
			imageMenu.moveToLeft();
		}
	}

	public final boolean isMarkerEnabled() {
		return markerEnabled;
	}
	
	public final ImageMenuComponent getImageMenu() {
		return imageMenu;
	}
	
	private boolean capturingBitmap;

	/**
	 * Lets other components check whether the view is being drawn for the exported bitmap.
	 */
	public final boolean isCapturingBitmap() {
		return capturingBitmap;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == 200) {
					// multiple photos may have been selected
					if (data != null) {
						ArrayList<String> photoUrlList = (ArrayList<String>)
								data.getSerializableExtra("SELECTED_PHOTOS_URL_LIST_KEY");
						// Several photos are only stored here; onResume then starts the loader
						// that places them one by one.
						if (photoUrlList != null && photoUrlList.size() > 0) {
							selectedPhotoUrls = photoUrlList.toArray(new String[photoUrlList.size()]);
						} else {
							// get path or uri to image in gallery
							Uri selectedImage = data.getData();
							PSApplication.getInstance();
					        String path = PSApplication.getPathFromUri(selectedImage, this);
					        String uri = null;
					        // The uri string is kept only when the resolved path is not an
					        // existing file, so the photo can be opened from the uri instead.
					        if (!AppDataStore.fileExists(path)) {
					        	uri = selectedImage.toString();
					        }
							editorView.setPhoto(new PhotoPath(path, uri));
							editorView.updateAreas();
							updateImageMenu();
						}
					} else {
						PSApplication.getInstance().logEvent("Can't open file", new String[]{"reason", "data is null", "where", "picframes"});
						Toast.makeText(PicframesEditorActivity.this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == 100) {
					// if we want to set path to photo from camera
					if (cameraPhotoUri != null) {
						// cameraPhotoUri is static and was set when the camera was launched, so it
						// is still known if this activity was created again meanwhile; it is
						// cleared after use.
						currentPhotoPath = cameraPhotoUri.getPath();
						editorView.setPhoto(new PhotoPath(currentPhotoPath, null));
						PhotoPath photoPath = ((CArea) editorView.getSelectedArea()).getPhotoPath();
						PSApplication.getInstance().setPhotoPath(photoPath);
						// The new photo and layout are saved at once, so a later restore keeps the
						// camera picture in the selected area.
						saveEditorState(true, photoPath.getPath());
						cameraPhotoUri = null;
						updateImageMenu();
					}
				} else if (requestCode == 1) {
				// if we want to get new texture from store
					PicframesRepository.getInstance();
					// Texture data is reloaded so the grid shows the textures just obtained.
					PicframesRepository.reload();
					showTextureList();
					applyCurrentTexture();
				} else if (requestCode == 300) {
					// if we want to process result from addons
					Texture texture = PicframesRepository.getInstance().getTexture(currentTextureId);
					
					// If the texture that was in use no longer exists after visiting add-ons, the
					// setting falls back to the plain colour.
					boolean isTexturePresent = texture != null;
					if (!isTexturePresent) {
						resetToDefaultTexture();
					}
					
					if (currentTextureId == -1) {
						editorView.setTextureId(currentTextureId);
						editorView.setBackgroundColor(colorComponent.getColorPicker().getColor());
					}
					showTextureList();
				}
			}
		} catch (Exception e) {
			Toast.makeText(PicframesEditorActivity.this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
		}
	}
	
	private String currentPhotoPath;

	@Override
	public void onBackPressed() {
		if (editorView.isSwapMode()) {
			editorView.exitSwapMode();
			updateImageMenu();
		} else if (editorView.isMoveMode()) {
			editorView.exitMoveMode();
		} else {
			if (horizontalList.getListAdapter() instanceof RatioAdapter) {
				FrameSizeManager.getInstance();
				FrameSizeManager.setRatio(savedRatioId);
				ratioId = savedRatioId;
				ratioChanged = false;
				editorView.applyRatio();
				editorView.requestLayout();
				ratioAdapter.setSelectedId(savedRatioId);

				showFrameList();
			} else if (categoriesFrame.getVisibility() == View.VISIBLE) {	    		
				// The stored colour and texture are the last confirmed ones, so reading them back
				// discards whatever was previewed on the panel.
				backgroundColor = settings.getInt(PicframesSettings.BACKGROUND_COLOR);
				colorComponent.getColorPicker().setInitialColor(backgroundColor);
				colorComponent.getColorPicker().setColor(backgroundColor);
				editorView.setBackgroundColor(backgroundColor);
				
				if (settings.getInt(PicframesSettings.TEXTURE_ID) == -1) {
					resetToDefaultTexture();
					editorView.setTextureId(-1);
					editorView.setBackgroundColor(backgroundColor);
					editorView.invalidate();
				} else {
					currentTextureId = settings.getInt(PicframesSettings.TEXTURE_ID);
					selectTexture(currentTextureId);
				}
				
				showMenuList();
		
				showFrameList();
			} else {
				openChooserScreen();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bottom_bar_apply_button:
				BaseAdapter adapter = (BaseAdapter)horizontalList.getListAdapter();
				// While the background panel is open, Apply commits the preview instead of
				// exporting: the colour picker if shown, else the selected gradient or texture,
				// then returns to the menu list.
				if (categoriesFrame.getVisibility() == View.VISIBLE) {
					if (colorComponent.isVisible()) {
						currentTextureId = -1;
						editorView.setTextureId(-1);
						editorView.setBackgroundColor(backgroundColor);
						colorComponent.getColorPicker().setInitialColor(backgroundColor);
						editorView.invalidate();
						saveColorSelection();
					} else if (currentTextureId != -1) {
						if (currentTextureId >= 600 && currentTextureId <= 699) {
				    		saveTextureSelection();
						} else {
							Texture texture = PicframesRepository.getInstance().getTexture(currentTextureId);
							texture.getPackId();
							PSApplication.releaseMemory();	
							saveTextureSelection();
						}
					}
					showMenuList();
    				showFrameList();
					break;
				}
				// Outside the panel, Apply exports the frame without opening the editor from the
				// main menu list, or commits the previewed ratio from the ratio list.
				if (adapter instanceof PicframesMenuAdapter) {
					exportToEditor(false);
				} else if (adapter instanceof RatioAdapter) {
					savedRatioId = ratioId;
					showFrameList();
				}
				break;
        		case R.id.bottom_bar_zoom_in:
        			((CArea)editorView.getSelectedArea()).zoomIn();
        			break;
        		case R.id.bottom_bar_zoom_out:
        			((CArea)editorView.getSelectedArea()).zoomOut();
        			break;
			case R.id.bottom_bar_to_editor_button:
				exportToEditor(true);
				break;
			// Swap mode is ended first, then the layout is saved with the current photo path
			// before the camera starts, so the result handler for code 100 can rebuild the frame
			// around the new photo.
			case R.id.bottom_bar_camera_button:
				if (editorView.isSwapMode()) {
					editorView.exitSwapMode();
				}
				PhotoPath photoPath = ((CArea) editorView.getSelectedArea()).getPhotoPath(); 
				PSApplication.getInstance().setPhotoPath(photoPath);
				saveEditorState(true, photoPath == null ? null : photoPath.getPath());
				cameraPhotoUri = PSApplication.getInstance().takePhoto(this);
				break;
			case R.id.bottom_bar_open_file_button:
				if (editorView.isSwapMode()) {
					editorView.exitSwapMode();
				}
				// Request code 200 is the one onActivityResult reads for gallery results.
				PSApplication.pickPhoto(this, 200);
				break;
		    case R.id.bottom_bar_menu:
		        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
		        MenuInflater inflater = popup.getMenuInflater();
		        inflater.inflate(R.menu.mainmenu, popup.getMenu());

		        // Restore and save-suite items of the shared main menu are hidden on this screen.
		        popup.getMenu().findItem(R.id.restore).setVisible(false);
		        popup.getMenu().findItem(R.id.action_bar_save_suite).setVisible(false);

		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
				        handleMenuItem(item);
						return true;
					}
		        });
		        popup.show();
		    	break;
			case R.id.button_edit_view:
				// Hands the selected area's photo to the main editor: syncs the selection, clears
				// the current photo, stores path and uri in the settings store and the
				// application, saves the layout so it returns with this frame, then finishes.
				if (editorView.getSelectedArea() instanceof CArea) {
					syncSelectedArea();
		            PhotoPath photoPath1 = ((CArea) editorView.getSelectedArea()).getPhotoPath();
                    PSApplication.getInstance().setPhoto((AppDataStore) null);
					PSApplication.getInstance().getSettingsStore().putString("SELECTED_PATH", photoPath1.getPath());
					PSApplication.getInstance().getSettingsStore().putString("SELECTED_URI", photoPath1.getUri());
					PSApplication.getInstance().setStartMode(1);
					PSApplication.getInstance().setPhotoPath(photoPath1);
					Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
					saveEditorState(true, photoPath1.getPath());
					startActivity(mainMenuIntent);

					finish();
				}
				break;
			case R.id.button_split:
				PSApplication.prepareAreaOperation();
				String title = "";
				String description = "";
				// The dialog lists split vertically, split horizontally and cancel; the item
				// position is passed to splitArea as the split direction.
				String[] items = new String[]{getResources().getString(R.string.split_vertically),
						getResources().getString(R.string.split_horizontally),
						getResources().getString(R.string.cancel)};
				AlertDialogListener listener = new AlertDialogListener() {
					public void onAcceptButtonClicked() {
						editorView.splitArea((CArea)editorView.getSelectedArea(), 0);
						updateImageMenu();
					}
					public void onCancelButtonClicked() {
						/* ignore */
					}
					public void onSelectedItem(int position) {
						// the last item is "cancel"
						if (position < 2) {
							editorView.splitArea((CArea)editorView.getSelectedArea(), position);
							updateImageMenu();
						}
					}
				};
				new AlertDialogRunnable(this, title, items, description, listener).show();
                break;
            case R.id.button_merge:
				PSApplication.prepareAreaOperation();
                // The selection is synced first so the merge works on the area actually marked as
                // selected.
                syncSelectedArea();
				editorView.mergeArea((CArea)editorView.getSelectedArea());
                break;
			case R.id.button_replace:
				// Swap mode starts from the selected area; the image menu is hidden until swap
				// mode ends through Back.
				editorView.startSwap((CArea)editorView.getSelectedArea());
				imageMenu.hideMenu();
				break;
			case R.id.menu_category_texture:
				highlightCategory(R.id.menu_category_texture);
				if (colorComponent != null) {
					colorComponent.setVisible(false);
				}
				showTextureList();
				break;
			// Shows the category panel over the menu list and opens the colour picker inside it.
			case R.id.menu_category_color:
				highlightCategory(R.id.menu_category_color);
				showMenuList();
				showCategoryLayout();
				showColorPicker();
				break;	
			case R.id.menu_category_gradient:
				highlightCategory(R.id.menu_category_gradient);
				colorComponent.setVisible(false);
				showGradientList();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PSApplication.isReceiverEnabled()) {
			Context applicationContext = PSApplication.getInstance().getApplicationContext();
			applicationContext.registerReceiver(receiver,
					new IntentFilter(BroadcastActions.ACTION_PICFRAMES));
		}
        // if requested from editor, restore the size of the previous instance
        if ((restoreState = restoreFromEditor && savedInstanceState == null) && keepAreaLayout) {
            // restore w/h
            PicframesChooserActivity.templateId = savedTemplateId;
            // This branch is reached only when restoring from the editor with the layout kept. The
            // condition above also sets restoreState on a new start with a saved editor state,
            // whatever keepAreaLayout is; a recreation shows its own saved instance state, not
            // that older one. These values are set ahead of setContentView, which creates the
            // editor view.
            FrameSizeManager.getInstance();
            FrameSizeManager.setWidth(savedWidth);
            FrameSizeManager.getInstance();
            FrameSizeManager.setHeight(savedHeight);
        } else if (savedInstanceState != null) {
        	// On recreation the template id and type come from the Bundle written by
        	// onSaveInstanceState.
        	PicframesChooserActivity.templateId = savedInstanceState.getInt("currentTemplateId", 0);
        	TemplateTypeManager.getInstance().setType(savedInstanceState.getInt("currentTemplateType", 0));
        }
		// The texture cache is pointed at the repository before the layout creates the editor
		// view.
		TextureCacheManager.getInstance().setRepository(PicframesRepository.getInstance());

		PSApplication.getInstance();
		PSApplication.initActivity(this);
		setContentView(R.layout.frame_editor_activity);
		
		// get screen width and height
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenSize = new int[]{displaymetrics.widthPixels, displaymetrics.heightPixels};
		
		// init image menu component
		imageMenu = (ImageMenuComponent)findViewById(R.id.image_menu_buttons_layout);
		
		pageLayout = (RelativeLayout)findViewById(R.id.page_relative);
		gridView = (GridView)findViewById(R.id.grid_view);
		categoriesLayout = (RelativeLayout)findViewById(R.id.background_categories);
		categoriesFrame = (FrameLayout)findViewById(R.id.background_categories_frame);
		// The bottom bar is built before the colour overlay and list so the overlay can be placed
		// above its separator.
		updateBottomBar(false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				screenSize[0],
				getResources().getDimensionPixelSize(R.dimen.miniature_size) * visibleRows);
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		colorComponent = new ComponentOverlay(this, layoutParams);
		
		horizontalList = (HorizontalListView)findViewById(R.id.horizontal_list_view);
		
        editorView = (PicframeEditorView) findViewById(R.id.templateEditorView);

        // Must run before showFrameList, which creates the menu adapter and decides whether
        // multi-area items are hidden.
        multipleAreas = editorView.getAreas().size() > 1;
        showFrameList();

		if (openFromPath) {
			// The same string is used as both path and uri; the first area is selected and laid
			// out around it.
			PhotoPath photoPath = new PhotoPath(savedPhotoPath, savedPhotoPath);
			((CArea) editorView.getAreas().firstElement()).setPhotoPath(photoPath);
			openFromPath = false;
			editorView.selectArea(0);
			editorView.updateAreas();
			editorView.applyLayout();
		} else if (restoreState) {
			// With the layout not kept savedSelectedArea is null here, so the loop below chooses a
			// selection.
			editorView.setSelectedArea((BaseArea)savedSelectedArea);

			if (keepAreaLayout) {
				// The selected area takes the photo path now held by the application, which may be
				// a photo edited or taken meanwhile; a saved path that differs from it is dropped.
				savedSelectedArea.updatePhotoPath(PSApplication.getInstance().getPhotoPath());
				if (savedPhotoPath != null && !savedPhotoPath.equals(PSApplication.getInstance().getPhotoPath().getPath())) {
					savedPhotoPath = null;
				}
			}

			if (keepAreaLayout) {
				editorView.setAreas(savedAreas);
				editorView.setFrameElements(savedFrameElements);
			}

			editorView.applyLayout();
			for (int i = 0; i < editorView.getAreas().size(); i++) {
				CArea area;
				if (keepAreaLayout) {
					area = (CArea)savedAreas.elementAt(i);
					if (area.getPhoto() != null) {
						area.setPhotoPath(area.getPhotoPath());
					}
				} else {
					if (i >= editorView.getAreas().size()) {
						break;
					}
					area = (CArea)editorView.getAreas().elementAt(i);
					if (area != null) {
						// When the new template has a different area count, each area takes the
						// next saved photo path that is still set and clears it, so photos fill
						// areas in order. With saved paths [a, null, b] and three new areas, area
						// 0 gets a, area 1 gets b and area 2 finds none.
						if (savedAreas.size() != editorView.getAreas().size()) {
							for (int j = 0; j < savedPhotoPaths.length; j++) {
								if (savedPhotoPaths[j] != null) {
									area.setPhotoPath(savedPhotoPaths[j]);
									// The first area given a photo becomes the selection when
									// nothing is selected yet, and its photo is loaded.
									if (editorView.getSelectedArea() == null || (editorView.getSelectedArea() instanceof CArea && !((CArea) editorView.getSelectedArea()).isSelected())) {
										editorView.setSelectedArea((BaseArea)area);
										area.setSelected(true);
										area.loadPhoto(this);
									}
									savedPhotoPaths[j] = null;
									break;
								}
							}
						} else {
							// Same area count: paths are copied index by index and area 0 becomes
							// the selection.
							area.setPhotoPath(savedPhotoPaths[i]);
							if (i == 0) {
								editorView.setSelectedArea((BaseArea)area);
								area.setSelected(true);
								area.loadPhoto(this);
							}
						}
					}
				}
				if (area.getBitmap() != null) {
					// Angles follow the same rule as photos: with a different count, the first
					// non-zero saved angle is applied and zeroed so the next area takes the next
					// one; with the same count, each area's transform is reset and gets its own
					// saved angle and offset.
					if (savedAreas.size() != editorView.getAreas().size()) {
						for (int j = 0; j < savedAreaAngles.length; j++) {
							if (Float.compare(savedAreaAngles[j], 0) != 0) {
								area.setAngle(savedAreaAngles[j]);
								area.applyAngle();
								area.setOffsetX(savedAreaCenters[i].x);
								area.setOffsetY(savedAreaCenters[i].y);
								savedAreaAngles[j] = 0;
								break;
							}
						}
					} else {
						area.resetTransform();
						area.setAngle(savedAreaAngles[i]);
						area.setOffsetX(savedAreaCenters[i].x);
						area.setOffsetY(savedAreaCenters[i].y);
					}
					if (area.getBitmap() != null) {
						area.updateTransform();
					}
				}
			}
			if (keepAreaLayout) {
				for (int i = 0; i < savedFrameElements.size(); i++) {
				}
			}
			editorView.refreshAreas();
			// -1 means no texture was saved, so the id set by settings further down stays.
			if (savedTextureId != -1) {
				editorView.setTextureId(savedTextureId);
			}
			// Cleared so the snapshot is applied only once.
			restoreState = false;
		} else if (savedInstanceState != null) {
			// when user rotated the screen or switched to another activity
        	Parcelable[] array = savedInstanceState.getParcelableArray("templateAreas");
        	if (array != null && array.length > 0) {
				CArea area;
	        	for (int i = 0; i < array.length && i < editorView.getAreas().size(); i++) {
    				// Areas come back by index into the current template's areas. Saved areas past
    				// the template's count (made by a split) have no area to come back to.
    				area = (CArea)array[i];
    				((CArea) editorView.getAreas().elementAt(i)).setPhotoPath(area.getPhotoPath());
	        	}
    		}
        	// Selection is restored by index into the current areas.
        	editorView.selectArea(savedInstanceState.getInt("selectedAreaIndex"));
        } else {
        	// new instance: select the first area
            CArea area = (CArea)editorView.getFrame().getAreas().elementAt(0);
            area.setSelected(true);
            area.loadPhoto(this);
            editorView.setSelectedArea((BaseArea)area);
			
			// update image menu
			updateImageMenu();
        }

		settings = new PicframesSettings(this);
    	// An invalid stored colour is replaced with a fixed default value before it is read below.
    	if (!FrameColorUtils.isValidColor(settings.getInt(PicframesSettings.BACKGROUND_COLOR))) {
    		settings.setValue(PicframesSettings.BACKGROUND_COLOR, "-135969");
    	}

		currentTextureId = settings.getInt(PicframesSettings.TEXTURE_ID);
		// Textures from packs that are locked fall back to the plain colour, and the setting is
		// rewritten so later reads agree.
		if (currentTextureId >= PicframesRepository.PACK_TEXTURES_START) {
			Texture texture = PicframesRepository.getInstance().getTexture(currentTextureId);
			if (texture != null && TextureAvailability.getInstance().isPackLocked(texture.getPackId())) {
				currentTextureId = -1;
				settings.setValue(PicframesSettings.TEXTURE_ID, "-1");
			}
		}
		editorView.setTextureId(currentTextureId);

        if (settings.contains(PicframesSettings.RATIO_ID)) {
			// A missing or negative stored ratio becomes ratio 0; the same value is also taken as
			// the committed savedRatioId.
			ratioId = settings.getInt(PicframesSettings.RATIO_ID) >= 0 ? settings.getInt(PicframesSettings.RATIO_ID) : 0;
			FrameSizeManager.getInstance();
			FrameSizeManager.setRatio(ratioId);
		} else {
			ratioId = 0;
			FrameSizeManager.getInstance();
			FrameSizeManager.setRatio(ratioId);
		}
		
		savedRatioId = ratioId;
        editorView.applyRatio();

		backgroundColor = settings.getInt(PicframesSettings.BACKGROUND_COLOR);
		
		progressDialog = new LoadingDialog(PicframesEditorActivity.this);
		
		// The image menu is shown at start only for a real area that already holds a bitmap, not
		// the editor's empty placeholder area.
		if (editorView.getSelectedArea() != null && editorView.getSelectedArea() instanceof CArea
				&& editorView.getSelectedArea() != editorView.emptyArea
				&& ((CArea) editorView.getSelectedArea()).getBitmap() != null) {
			updateImageMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.picframes_editor_menu, menu);
		return true;
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
		if (PSApplication.isReceiverEnabled()) {
			PSApplication.getInstance().getApplicationContext().unregisterReceiver(receiver);
		}
        // Recycling runs after super.onDestroy and walks the whole layout from the root.
        recycleView(findViewById(R.id.root_layout));
        
		// Areas kept in the static snapshot are released, as is the editor view.
		if (savedAreas != null) {
			for (int i = 0; i < savedAreas.size(); i++) {
				((CArea)savedAreas.elementAt(i)).release();
			}
			editorView.release();
		}
		
        // The last ratio is written back so the next start uses it.
        if (ratioId >= 0) {
            new PicframesSettings(this).setValue(PicframesSettings.RATIO_ID, String.valueOf(ratioId));
        }
        TextureCacheManager.getInstance().release();
        editorView.release();

		SettingsStore store = PSApplication.getInstance().getSettingsStore();
		long time = System.currentTimeMillis();
		// Stores the current time and the default texture id as "time,id" under the prefixed key.
		store.putString(texturePrefix + textureKey, String.valueOf(time) + "," + String.valueOf(defaultTextureId));
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (parent instanceof GridView) {
			textureAdapter.setSelectedPosition(position);
			v = ((LinearLayout)v).getChildAt(0);
		}
		if (categoriesFrame.getVisibility() == View.VISIBLE) {

			// The more-textures tile opens the add-ons screen with request code 300.
			if (v.getId() == R.id.more_textures) {
				Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
				intent.putExtra("packtype", 300);
				startActivityForResult(intent, 300);
			} else {
				// Tapping the item already shown confirms it; a gradient only needs saving, while
				// a texture also goes through applyCurrentTexture.
				if (currentTextureId == v.getId()) {
					if (v.getId() >= 600 && v.getId() <= 699) {
			    		showMenuList();
			    		saveTextureSelection();	
					} else {
			    		applyCurrentTexture();
			    		saveTextureSelection();	
					}
				} else {
					// A first tap previews the item: the background colour is cleared and the new
					// id is selected and drawn but not yet saved.
					resetBackgroundColor();

					textureAdapter.setSelectedPosition(position);
					currentTextureId = v.getId();
					textureAdapter.setSelectedId(v.getId());
					textureAdapter.notifyDataSetChanged();
					currentTextureId = v.getId();
					selectTexture(v.getId());
				}
			}
		} else if (horizontalList.getListAdapter() instanceof PicframesMenuAdapter) {
			switch (v.getId()) {

				case R.id.picframes_frames:
					openChooserScreen();
					break;

				case R.id.picframes_ratio:
					ratioAdapter = new RatioAdapter(this, ratioId);
					horizontalList.setListAdapter(ratioAdapter);
					horizontalList.setSelection(ratioId);
					horizontalList.setSelectedId(ratioId);
					horizontalList.invalidate();
					break;

				case R.id.picframes_background:
					showCategoryLayout();

					// The stored texture id decides which category opens: 600..699 opens
					// gradients, -1 the colour picker, and any other id the textures, which are
					// only offered when the frame has a border wider than zero.
					currentTextureId = settings.getInt(PicframesSettings.TEXTURE_ID);
					if (currentTextureId >= 600 && currentTextureId <= 699) {
						resetBackgroundColor();
						highlightCategory(R.id.menu_category_gradient);
						showGradientList();
					} else if (currentTextureId == -1) {
						highlightCategory(R.id.menu_category_color);
				        backgroundColor = settings.getInt(PicframesSettings.BACKGROUND_COLOR);
						showColorPicker();
					} else {
						if (editorView.getFrame().getBorderWidth() > 0) {
							resetBackgroundColor();
							showTextureList();
						} else {
							Toast.makeText(this, R.string.border_is_absent, Toast.LENGTH_LONG).show();
						}
					}
					
					break;

				case R.id.picframes_borders:
					{
						// A local settings object shadows the field so the dialog's OK handler
						// writes through its own instance.
						final PicframesSettings settings = new PicframesSettings(this);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						Context context = getApplicationContext();
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.borders_resize_alert, null);
						builder.setTitle(getResources().getString(R.string.borders));
						
						LinearLayout resize_component_external = (LinearLayout)layout.findViewById(R.id.external_resize_component);
						externalResize = new ResizeComponent(this);
						context.getResources().getString(R.string.border_width_external);
						// Each slider drives a ResizeComponent preview; the bar's listeners are
						// this activity, so dragging reaches onScrollBarChanged.
						externalResize.init(2, R.id.external_resize_component);
						
						int externalBorderSize = settings.getInt(PicframesSettings.EXTERNAL_BORDER);
						int layoutHeight = getResources().getDimensionPixelSize(R.dimen.menu_height);
						externalResize.setValue(externalBorderSize);
						// Half the menu height is used as top padding above the preview.
						externalResize.setPadding(0, layoutHeight >> 1, 0, 0);
						LinearLayout borderLayoutExternal = (LinearLayout)layout.findViewById(R.id.scroll_bar_resize_external);
						
						LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight);
						
						externalBorderBar = new CustomScrollBar(this);
						externalBorderBar.setLayoutParams(controlParams);
						externalBorderBar.setId(R.id.scroll_bar_resize_external);
						externalBorderBar.setOnScrollBarListener((OnScrollBarListener) this);
						externalBorderBar.setScrollBarListener((ScrollBarListener) this);
						externalBorderBar.setOperation(7);
						externalBorderBar.hideTitle();
						externalBorderBar.hideValue();
						externalBorderBar.removeButtons();

						// The progress value is also stored in externalBorderWidth. The OK button
						// writes externalBorderWidth only after onScrollBarChanged has set a real
						// width and raised externalBorderChanged.
						externalBorderProgress = externalBorderWidth = toScrollProgress(externalBorderSize, FrameConstants.MAX_BORDER_WIDTH);
						externalBorderBar.createScrollBar();
                        externalBorderBar.setProgress(externalBorderProgress);
						
						resize_component_external.addView(externalResize);
						borderLayoutExternal.addView(externalBorderBar);

						LinearLayout resize_component_internal = (LinearLayout)layout.findViewById(R.id.internal_resize_component);
						internalResize = new ResizeComponent(this);
						context.getResources().getString(R.string.border_width_internal);
						internalResize.init(1, R.id.internal_resize_component);
						
						int internalBorderSize = settings.getInt(PicframesSettings.INTERNAL_BORDER);
						internalResize.setValue(internalBorderSize);
						LinearLayout borderLayoutInternal = (LinearLayout)layout.findViewById(R.id.scroll_bar_resize_internal);
						internalBorderBar = new CustomScrollBar(this);
						internalBorderBar.setLayoutParams(controlParams);
						internalBorderBar.setId(R.id.scroll_bar_resize_internal);
						internalBorderBar.setOnScrollBarListener((OnScrollBarListener) this);
						internalBorderBar.setScrollBarListener((ScrollBarListener) this);
						internalBorderBar.setOperation(7);
						internalBorderBar.hideTitle();
						internalBorderBar.hideValue();
						internalBorderBar.removeButtons();
						internalBorderBar.createScrollBar();
						internalBorderProgress = internalBorderWidth = toScrollProgress(internalBorderSize, FrameConstants.MAX_BORDER_WIDTH);
                        internalBorderBar.setProgress(internalBorderProgress);
						resize_component_internal.addView(internalResize);
						borderLayoutInternal.addView(internalBorderBar);

						builder.setView(layout);
						
				        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	externalBorderChanged = false;
				            	internalBorderChanged = false;
				            	borderChanging = false;
				            }
				        })
				        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
								// Only widths that were changed by dragging are written, so a
								// dialog opened and confirmed without a drag leaves the stored
								// sizes as they were.
								if (externalBorderChanged) {
									settings.setValue(PicframesSettings.EXTERNAL_BORDER, String.valueOf(externalBorderWidth));
								}
							
								if (internalBorderChanged) {
									settings.setValue(PicframesSettings.INTERNAL_BORDER, String.valueOf(internalBorderWidth));
								}
								externalBorderChanged = false;
								internalBorderChanged = false;
								borderChanging = false;
				            }
				        });
						builder.show();
					}
					break;

				case R.id.picframes_cornes:
					{
						PicframesSettings cornerSettings = new PicframesSettings(this);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						Context context = getApplicationContext();
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.corners_resize_alert, null);
						builder.setTitle(getResources().getString(R.string.corner));

						LinearLayout resize_component_corner = (LinearLayout)layout.findViewById(R.id.resize_component_corners);
						cornerResize = new ResizeComponent(this);
						context.getResources().getString(R.string.brush_width_sample);
						cornerResize.init(3, R.id.resize_component_corners);
						int layoutHeight = getResources().getDimensionPixelSize(R.dimen.menu_height);
						cornerResize.setPadding(0, layoutHeight >> 1, 0, 0);
						// The stored corner size is shown on a bar with a maximum of 8.
						int cornerSize = cornerSettings.getInt(PicframesSettings.CORNER_SIZE);
						LinearLayout cornerLayout = (LinearLayout)layout.findViewById(R.id.scroll_bar_resize_corners);	
							
						LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight);
							
						cornerBar = new CustomScrollBar(this);
						cornerBar.setLayoutParams(controlParams);
						cornerBar.setId(R.id.scroll_bar_resize_corners);
						cornerBar.setOnScrollBarListener((OnScrollBarListener) this);
						cornerBar.setScrollBarListener((ScrollBarListener) this);
						cornerBar.setOperation(7);
						cornerBar.hideTitle();
						cornerBar.hideValue();
						cornerBar.removeButtons();
						// The corner maximum of 8 must match the factor used for corners in
						// onScrollBarChanged.
						cornerProgress = cornerWidth = toScrollProgress(cornerSize, 8);
						cornerBar.createScrollBar();
	                    cornerBar.setProgress(cornerProgress);
						
						resize_component_corner.addView(cornerResize);
						cornerLayout.addView(cornerBar);
							
						builder.setView(layout);
							
				        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	cornerChanged = false;
				            	borderChanging = false;
				            }
				        })
				        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
								// As with borders, the corner size is written only after a drag
								// has set cornerWidth to a real size.
								if (cornerChanged) {
									new PicframesSettings(PicframesEditorActivity.this)
											.setValue(PicframesSettings.CORNER_SIZE, String.valueOf(cornerWidth));
								}
								cornerChanged = false;
								borderChanging = false;
				            }
				        });
						builder.show();
					}
					break;
				case R.id.picframes_marker:
					// Turning markers on hides the image menu and zoom buttons and shows the area
					// markers; turning them off goes through updateImageMenu, which hides markers
					// again.
					markerEnabled = !markerEnabled;
					if (markerEnabled) {
						menuAdapter.setMarkerEnabled(markerEnabled);
						imageMenu.hideMenu();
						updateBottomBar(false);
						editorView.getFrame().setMarkersVisible(true);
					} else {
						updateImageMenu();
					}
					break;
			}
		} else if (horizontalList.getListAdapter() instanceof RatioAdapter) {
			// Tapping a new ratio previews it and marks ratioChanged; tapping the ratio already
			// shown commits it and returns to the main menu list.
			if (v.getId() != ratioId) {
				FrameSizeManager.getInstance();
				FrameSizeManager.setRatio(v.getId());
				ratioChanged = true;
				editorView.applyRatio();
				editorView.requestLayout();
				ratioAdapter.setSelectedId(v.getId());
				ratioId = v.getId();
			} else if (v.getId() == ratioId) {
                savedRatioId = ratioId;
				showFrameList();
			}
		}
	}

	@Override
	public final void onScrollBarChanged(CustomScrollBar view) {
		borderChanging = true;
		if (view.getId() == R.id.scroll_bar_resize_external) {
			int width = (FrameConstants.MAX_BORDER_WIDTH * (view.getProgress() + 50)) / 100;
			externalBorderChanged = true;
			externalBorderWidth = width;
			externalResize.setValue(width);
		} else if (view.getId() == R.id.scroll_bar_resize_internal) {
			int width = (FrameConstants.MAX_BORDER_WIDTH * (view.getProgress() + 50)) / 100;
			internalBorderChanged = true;
			internalResize.setValue(width);
			internalBorderWidth = width;
		} else if (view.getId() == R.id.scroll_bar_resize_corners) {
			int width = (view.getProgress() + 50) * 8 / 100;
			cornerChanged = true;
			cornerWidth = width;
			cornerResize.setValue(width);
		}
	}

	@Override
	public final void onScrollBarReleased(CustomScrollBar v) {
		// A release applies the final position the same way as a change.
		onScrollBarChanged(v);
	}

	@Override
	public final void onScrollBarPressed(CustomScrollBar v) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleMenuItem(item);
		// Returning false lets the system continue its own handling of the item after the shared
		// menu code runs.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The texture id in use is kept in this activity's own preferences so onResume can read it
		// back.
		SharedPreferences.Editor e = getPreferences(0).edit();
		e.putInt("currTextureId", currentTextureId);
		e.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Defaults to 0 when nothing was stored yet.
		currentTextureId = getPreferences(0).getInt("currTextureId", 0);
		// A pending batch of picked photos starts loading here, with this activity receiving each
		// onPhotoSelected call.
		if (selectedPhotoUrls != null) {
			progressDialog.showLoading();
			multiPhotoLoader.setListener(this);
			multiPhotoLoader.start();
		}
		// If the texture grid is showing but the texture in use is gone from the repository, the
		// view falls back to the default texture and the grid is rebuilt.
		if (gridView != null && gridView.getVisibility() == View.VISIBLE
				&& selectedCategoryView.getId() == R.id.menu_category_texture
				&& PicframesRepository.getInstance().getTexture(currentTextureId) == null) {
			currentTextureId = 0;
			editorView.setTextureId(defaultTextureId);
			editorView.setBackgroundColor(backgroundColor);
			editorView.invalidate();
			showTextureList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("currentTemplateId", PicframesChooserActivity.templateId);
		savedInstanceState.putInt("currentTemplateType", TemplateTypeManager.getInstance().getType());

		Parcelable[] array = new Parcelable[editorView.getAreas().size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (CArea)editorView.getAreas().elementAt(i);
		}
        savedInstanceState.putParcelableArray("templateAreas", array);
      
        savedInstanceState.putInt("selectedAreaIndex", editorView.getSelectedAreaIndex());
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK && ratioChanged) {
    		onBackPressed();
    	} else if (keyCode == KeyEvent.KEYCODE_BACK && !ratioChanged && gridView.getVisibility() == View.VISIBLE) {
    		showMenuList();
    		showFrameList();
    	} else if (keyCode == KeyEvent.KEYCODE_MENU && PSApplication.hasMenuInBottomBar()) {
            return true;
        } else {
    		return super.onKeyDown(keyCode, event);
    	}
    	return true;
    }

}
