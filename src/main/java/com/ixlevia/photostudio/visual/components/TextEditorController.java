/*
 * Drives the text overlay editor. It wires the TextEditorComponent view to the menus, a color
 * picker overlay, a texture grid, a shape list and a bottom bar that is rebuilt on each change. It
 * keeps fill, border, shadow and substrate (the shape drawn behind the text) settings in fields
 * that are mirrored into the app settings store. The constructor reads the saved settings and
 * views, then posts RestoreState so the saved look is applied from the editor's queue. User
 * actions arrive through onClick, onItemClick, onScrollBarChanged, onKey and three
 * ColorPickerListener fields; each updates a field, pushes it to the editor (often through post)
 * and may persist it. Which panel is open is known only from view visibility, which the back,
 * apply and cross handlers test in a fixed order.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.collage.components.ComponentOverlay;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FontInfo;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.BroadcastActions;
import com.ixlevia.photostudio.utils.FontPackManager;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.utils.TextureAvailability;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.TextEditorFontSelectionActivity;
import com.ixlevia.photostudio.visual.adapter.OptionGridAdapter;
import com.ixlevia.picframes.utils.PicframesRepository;
import com.ixlevia.picframes.visual.components.ColorPickerListener;
import com.ixlevia.picframes.visual.components.frames.FrameColorUtils;

import java.util.Vector;

/**
 * One instance receives clicks, key events, grid and list taps and scroll bar changes through
 * these interfaces. The host activity must also implement TextEditorHost, because the constructor
 * casts it to that type.
 */
public final class TextEditorController implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, OnScrollBarListener, OnTextEditorEventListener
{
  /**
   * Substrate draw type used when no draw type has been saved.
   */
  private static final DrawFigureBgHelper.DrawType DEFAULT_DRAW_TYPE = DrawFigureBgHelper.DrawType.COLOR;
  /**
   * Intent extra key under which the current text is passed to the font selection screen.
   */
  private final String textTag     = "text";
  /**
   * Shared container for the fill and substrate category panels; it is hidden and shown together
   * with them.
   */
  RelativeLayout categoriesView;
  /**
   * Its visibility marks that the text fill panel is open; refreshTextureSelection and onItemClick
   * use it to decide whether a texture goes to the fill or to the substrate.
   */
  LinearLayout textCategoriesLayout;
  LinearLayout substrateCategoriesLayout;
  private FrameLayout categoriesFrame;
  private RelativeLayout pageLayout;
  private GridView gridView;
  private ImageView alignmentButton;
  private LinearLayout borderMenuLayout;
  private LinearLayout substrateMenuLayout;
  private BottomBar bottomBar;
  /**
   * Hosts the color picker; isVisible on it is how the handlers tell that a picker is open.
   */
  ComponentOverlay overlay;
  Activity activity;
  TextEditorComponent textEditor;
  private Dialog fontAlignDialog;
  private OptionGridAdapter frameAdapter;
  /**
   * Replaced by loadFonts, then indexed by the saved TEXT_EDITOR_FONT setting and by setFont.
   */
  private Vector fontInfos = new Vector();
  RelativeLayout rootLayout;
  
  private final int defaultTypeId = 1;
  /**
   * Number of miniature rows used to size the categories panel and the texture grid.
   */
  private int rowCount = 3;
  /**
   * Display width and height in pixels, set only in the constructor and read by the layout sizing
   * code.
   */
  private int[] screenSize;
  
  int fillColor;
  /**
   * -1 means the text is filled with a plain color; menu_fill opens the color picker or the
   * texture grid depending on this value.
   */
  int fillTextureId     = -1;
  /**
   * Copy of fillTexturePercent, passed to setTextureAlpha and to setSubstrate.
   */
  int textureOpacity    = 100;
  int borderColor;
  int substrateFillColor;
  private int substrateShape;
  private DrawFigureBgHelper.DrawType substrateDrawType;
  int substrateTextureId;
  /**
   * Alpha from 0 to 255 applied to fillColor through withAlpha, derived as fillColorPercent ×
   * 2.55.
   */
  private int fillAlpha         = 255;
  int borderColorAlpha   = 255;
  private int blurRadius;
  int substrateAlpha = 255;
  
  /**
   * The percentage fields are slider values: onScrollBarChanged stores progress + 50 in them, so a
   * progress of 0 gives 50.
   */
  private int fillColorPercent     = 100;
  private int fillTexturePercent   = 100;
  private int borderTransparencyPercent = 100;
  private int borderSizePercent    = 50;
  /**
   * Last committed border size. Back and cross restore borderSizePercent from it, and apply
   * updates it.
   */
  private int savedBorderSizePercent = 50;
  private int substrateAlphaPercent     = 50;
  
  float borderWidth;
  /**
   * Border width at 100 percent. toBorderWidth scales linearly from it, so 50 percent gives 0.075.
   */
  private float borderSizeFactor  = 0.15f;
  
  /**
   * Category icon currently shown as pressed; setCategorySelected reverts it before marking the
   * next one.
   */
  private ImageView categoryButton;
  private ImageView borderButton;
  ImageView shadowButton;
  
  private OptionGridAdapter shapeAdapter;
  private AdapterView horizontalList;
  
  /**
   * Divisor that turns a percentage into a fraction inside toBorderWidth.
   */
  private float percentScale    = 100.0F;
  /**
   * Set to true once a border is committed with apply. It decides whether leaving the border menu
   * restores the saved width or sets the width to zero.
   */
  private boolean borderApplied;
  
  /**
   * Starts false. RestoreState inverts it on its single run, so the shadow is on when editing
   * begins.
   */
  boolean shadowEnabled;

  /**
   * RestoreState is posted only after fillColor, borderColor and the substrate fields are loaded,
   * because it reads all of them. The editor view receives the photo before the host is told the
   * editor exists.
   */
  public TextEditorController(Activity hostActivity, Bitmap photo) {
    this.activity = hostActivity;
    // The display size is read once here, and later layout code divides it.
    DisplayMetrics metrics = new DisplayMetrics();
    hostActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    this.screenSize = new int[] {
      metrics.widthPixels, 
      metrics.heightPixels };
    
    // Each lookup assumes the layout contains the id with the declared view type; a mismatch fails
    // at the cast.
    this.textEditor = ((TextEditorComponent)hostActivity.findViewById(R.id.text_editor_view));
    this.textEditor.setBitmap(photo);
    ((TextEditorHost)hostActivity).onTextEditorCreated();
    
    this.categoriesView = ((RelativeLayout)hostActivity.findViewById(R.id.text_editor_categories));
    this.categoriesFrame = ((FrameLayout)hostActivity.findViewById(R.id.text_categories_frame));
    this.pageLayout = ((RelativeLayout)hostActivity.findViewById(R.id.page_relative));
    this.gridView = ((GridView)hostActivity.findViewById(R.id.grid_view));
    
    this.borderMenuLayout = 
      ((LinearLayout)hostActivity.findViewById(R.id.text_border_menu_buttons_layout));
    
    this.substrateMenuLayout = 
      ((LinearLayout)hostActivity.findViewById(R.id.text_substrate_menu_buttons_layout));
    
    this.textCategoriesLayout = 
      ((LinearLayout)hostActivity.findViewById(R.id.text_editor_categories_layout));
    this.substrateCategoriesLayout = 
      ((LinearLayout)hostActivity.findViewById(R.id.substrate_bg_categories_layout));
    
    // Only the free build listens for purchase updates and restores. Each action gets its own
    // receiver, and both receivers switch the bottom bar mode.
    if (PSApplication.isFreeVersion()) {
      PSApplication.getInstance().getApplicationContext().registerReceiver(new SubstrateBroadcastReceiver(), new IntentFilter(BroadcastActions.ACTION_PURCHASE_UPDATED));
      
      PSApplication.getInstance().getApplicationContext().registerReceiver(new SubstrateBroadcastReceiver(), new IntentFilter(BroadcastActions.ACTION_PURCHASE_RESTORED));
    }
    

    // Initial bar: the alignment and angle buttons, a spacer in portrait and apply, with no
    // slider.
    updateBottomBar(false, 0, 0, 0, false);
    
    // The overlay takes half the screen. In landscape it is half the width at full height (-1 is
    // MATCH_PARENT); in portrait it is full width and half the height, placed relative to the
    // bottom bar separator.
    int height = PSApplication.isLandscape() ? -1 : this.screenSize[1] / 2;
    
    int width = 
      PSApplication.isLandscape() ? this.screenSize[0] / 2 : -1;
    RelativeLayout.LayoutParams params = 
      new RelativeLayout.LayoutParams(width, height);
    if (PSApplication.isLandscape()) {
      params.addRule(11);
    } else {
      params.addRule(2, 
        R.id.bottom_bar_separator_layout);
    }
    this.overlay = new ComponentOverlay(hostActivity, params);
    
    this.fillColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FILL_COLOR");
    // An invalid stored border color is overwritten with a fixed fallback before being read into
    // borderColor.
    if (!FrameColorUtils.isValidColor(
      PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR"))) {
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", "-44204");
    }
    this.borderColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR");
    this.substrateFillColor = 
      PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
    
    // When no shape was saved, the shape id defaults to 4.
    if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE")) {
      this.substrateShape = 
        PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE");
    } else {
      this.substrateShape = 4;
    }
    // The saved draw type is an enum ordinal; values()[i] throws if the stored number lies outside
    // the enum.
    if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")) {
      this.substrateDrawType = 
        DrawFigureBgHelper.DrawType.values()[
        PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")];
    } else {
      this.substrateDrawType = DEFAULT_DRAW_TYPE;
    }
    // A saved texture that is no longer available falls back to color drawing. Both the id (-1)
    // and the draw type are written back, so the next start sees the same state. With no saved id
    // at all, the default is 1.
    if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
      this.substrateTextureId = 
        PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
      if ((this.substrateTextureId != -1) && (
        TextureAvailability.getInstance().isUnavailable(
        PicframesRepository.getInstance().getTexture(
        this.substrateTextureId)
        .getPath()))) {
        this.substrateTextureId = -1;
        PSApplication.getInstance().getSettings().setValue(
          "TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", 
          String.valueOf(this.substrateTextureId));
        this.substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
        PSApplication.getInstance().getSettings().setValue(
          "TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", 
          String.valueOf(this.substrateDrawType.ordinal()));
      }
    } else {
      this.substrateTextureId = 1;
    }
    // Key events on the editor view go to onKey.
    this.textEditor.setOnKeyListener(this);
    // Posting defers RestoreState until the editor view runs its message queue, which is after
    // this constructor returns.
    this.textEditor.post(new RestoreState(this));
    this.horizontalList = 
      ((AdapterView)hostActivity.findViewById(R.id.horizontal_list_view));
    this.shadowButton = ((ImageView)hostActivity.findViewById(R.id.menu_shadow));

    // Toggles the shadow flag and the button icon. The shadow layer itself is set in a posted
    // runnable: radius 4 with no offset when on, radius 0 when off.
    this.shadowButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View paramAnonymousView) {
        if (TextEditorController.this.shadowEnabled) {
          TextEditorController.this.shadowEnabled = (!TextEditorController.this.shadowEnabled);
          TextEditorController.this.shadowButton.setImageResource(R.drawable.shadow_off);
          TextEditorController.this.textEditor.post(new Runnable()
          {
            public void run() {
              TextEditorController.this.textEditor.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            }
          });
        } else {
          TextEditorController.this.shadowEnabled = (!TextEditorController.this.shadowEnabled);
          TextEditorController.this.shadowButton.setImageResource(R.drawable.shadow_on);
          TextEditorController.this.textEditor.post(new Runnable()
          {
            public void run() {
              TextEditorController.this.textEditor.setShadowLayer(4.0F, 0.0F, 0.0F, -16777216);
            }
          });
        }
      }
    });
    // The fonts must be loaded before the saved font index is checked against their count.
    loadFonts();
    
    // An out-of-range saved index is reset to 0; for example, a saved 7 with 5 fonts becomes 0.
    // The list must hold at least one font for elementAt to succeed.
    if (this.fontInfos.size() <= 
      PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT")) {
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FONT", "0");
    }
    this.textEditor.setTypeface(((FontInfo)this.fontInfos.elementAt(
      PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
    

    this.rootLayout = ((RelativeLayout)hostActivity.findViewById(R.id.root_layout));
    // On every layout pass, resizes the categories panel depending on whether the soft keyboard
    // appears to be open.
    this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      public final void onGlobalLayout() {
        Rect r = new Rect();
        TextEditorController.this.rootLayout.getWindowVisibleDisplayFrame(r);
        // Gap between the root view's height and the visible window frame. A gap of more than a
        // third of the screen height is treated as an open keyboard.
        int heightDiff = TextEditorController.this.rootLayout.getRootView().getHeight() - (r.bottom - r.top);
        if (heightDiff > TextEditorController.this.screenSize[1] / 3) {
          // With the keyboard open, the height is half the screen rounded down to a multiple of
          // rowCount; for example, 1921 px gives 961 / 3 * 3 = 960. Otherwise the height is
          // rowCount miniature rows.
          TextEditorController.this.categoriesView.getLayoutParams().height = 
            ((TextEditorController.this.screenSize[1] - TextEditorController.this.screenSize[1] / 2) / TextEditorController.this.rowCount * TextEditorController.this.rowCount);
        }
        else {
          TextEditorController.this.categoriesView.getLayoutParams().height = 
            (TextEditorController.this.activity.getResources()
            .getDimensionPixelSize(R.dimen.miniature_size) * TextEditorController.this.rowCount);
        }
      }
    });
    // The committed border size starts equal to the working size.
    this.savedBorderSizePercent = this.borderSizePercent;
    setAlignmentVisible(false);
    
    // Both the selected id and its position are set on the shape adapter, so the highlight and the
    // list position agree.
    Vector shapes = FontPackManager.getInstance().getItems();
    this.shapeAdapter = new OptionGridAdapter(hostActivity, 
      shapes, 
      OptionGridAdapter.MODE_SHAPES);
    this.horizontalList.setAdapter(this.shapeAdapter);
    this.shapeAdapter.setSelectedId(this.substrateShape);
    this.shapeAdapter.setSelectedPosition(this.shapeAdapter.getPosition(this.substrateShape));
    this.horizontalList.setOnItemClickListener(this);
    this.horizontalList
      .setScrollContainer(false);
    
    // Shows the main menu and hides the picker overlay.
    showEditorMenuButtons();
  }
  
  /**
   * Maps the stored shape id to a ShapeType through the shape adapter position and sends it to the
   * editor.
   */
  final void applySubstrateShape() {
    DrawFigureBgHelper.ShapeType type = getShapeType(this.substrateShape);
    this.textEditor.setSubstrateShape(type);
  }
  
  // Draws the substrate with the selected texture and stores the texture id.
  private void applySubstrateTexture() {
    // Called from the task queued in onItemClick. The shape and alpha are sent again together with
    // the texture; the draw type is not persisted here.
    applySubstrateShape();
    this.textEditor.setSubstrateDrawType(DrawFigureBgHelper.DrawType.IMAGE);
    this.textEditor.setSubstrateTextureId(this.substrateTextureId);
    this.textEditor.setSubstrateAlpha(this.substrateAlpha);
    PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", 
      String.valueOf(this.substrateTextureId));
  }

/**
 * Returns the page panel to a single miniature strip: a column miniature_layout_size wide in
 * landscape, or a row that tall in portrait, anchored to the bottom bar separator. It undoes the
 * sizes set by updateCategoryLayout and showSubstrateBlur.
 */
private void updatePageLayout() {
    RelativeLayout.LayoutParams params;
    if (PSApplication.isLandscape()) {
      params = new RelativeLayout.LayoutParams(
        this.activity.getResources().getDimensionPixelSize(
        R.dimen.miniature_layout_size), -1);
      params.addRule(11, 
        R.id.bottom_bar_separator_layout);
    }
    else
    {
      params = new RelativeLayout.LayoutParams(
        -1, 
        this.activity
        .getResources().getDimensionPixelSize(
        R.dimen.miniature_layout_size));
      params.addRule(2, 
        R.id.bottom_bar_separator_layout);
    }
    this.pageLayout.setLayoutParams(params);
  }
  
  /**
   * On the editor's queue, re-applies the fill color, the shadow and the border color. The border
   * color carries borderColorAlpha so that a transparency change shows; the shadow uses radius 4
   * when enabled and 0 otherwise.
   */
  final void postBorderTransparencyUpdate() {
    this.textEditor.post(new Runnable()
    {
      public final void run() {
        TextEditorController.this.textEditor.setFillColor(
          TextEditorController.withAlpha(TextEditorController.this.fillAlpha, TextEditorController.this.fillColor));
        TextEditorController.this.textEditor.setShadowLayer(TextEditorController.this.shadowEnabled ? 4.0F : 0.0F, 0.0F, 0.0F, -16777216);
        TextEditorController.this.textEditor.setBorderColor(
          TextEditorController.withAlpha(
          TextEditorController.this.borderColorAlpha, 
          TextEditorController.this.borderColor));
      }
    });
  }
  
  /**
   * Sets the border color without alpha and applies borderWidth. onScrollBarChanged posts this and
   * then the transparency update, and posted runnables run in order, so the later update puts the
   * alpha back.
   */
  final void postBorderSizeUpdate() {
    this.textEditor.post(new Runnable()
    {
      public final void run() {
        TextEditorController.this.textEditor.postInvalidate();
        TextEditorController.this.textEditor.setFillColor(
          TextEditorController.withAlpha(TextEditorController.this.fillAlpha, TextEditorController.this.fillColor));
        TextEditorController.this.textEditor.setShadowLayer(TextEditorController.this.shadowEnabled ? 4.0F : 0.0F, 0.0F, 0.0F, -16777216);
        TextEditorController.this.textEditor.setBorderColor(TextEditorController.this.borderColor);
        TextEditorController.this.textEditor.setBorderWidth(
          TextEditorController.this.borderWidth);
      }
    });
  }
  
  /**
   * Sets the border width to zero on the editor queue; used when a border is cancelled or was
   * never applied.
   */
  private void postResetBorderSize() {
    this.textEditor.post(new Runnable()
    {
      public final void run() {
        TextEditorController.this.textEditor.postInvalidate();
        TextEditorController.this.textEditor.setBorderWidth(0.0F);
      }
    });
  }
  
  /**
   * Queues a redraw behind any updates already posted to the editor.
   */
  final void postRedraw() {
    this.textEditor.post(new Runnable()
    {
      public final void run() {
        TextEditorController.this.textEditor.postInvalidate();
      }
    });
  }
  
  /**
   * Linear map from percent to width: factor / scale * percent, so 0.15 / 100 * 80 = 0.12.
   */
  private float toBorderWidth(float percentValue) {
    return this.borderSizeFactor / this.percentScale * percentValue;
  }
  
  /**
   * Shared entry point for the picker. It hides the main menu, collapses the picker, seeds it with
   * baseColor and routes selections to listener, then shows and refreshes the overlay.
   */
  private void showColorPicker(int baseColor, ColorPickerListener listener) {
    FrameColorUtils colorUtils = this.overlay.getColorPicker();
    hideEditorMenu();
    colorUtils.setExpanded(false);
    colorUtils.setColor(baseColor);
    colorUtils.setColorListener(listener);
    this.overlay.setVisible(true);
    this.overlay.refresh();
  }
  
  /**
   * Rebuilds the bar from empty on every call. The cross button comes first when createNew is set,
   * and the alignment and angle buttons appear only when both flags are false. Next comes a spacer
   * (portrait, no slider) or a scroll bar, and apply is always last. For example, enabled=true
   * with createNew=true gives cross, scroll bar, apply.
   */
  private void updateBottomBar(boolean enabled, int min, int max, int current, boolean createNew) {
    this.bottomBar = ((BottomBar)this.activity.findViewById(R.id.configuration_component_layout));
    this.bottomBar.removeAllViews();
    
    if (createNew) {
      this.bottomBar.addCrossButton();
    }
    
    if ((!createNew) && (!enabled)) {
      this.bottomBar.addAlignVerticalButton();
      this.bottomBar.addAlignHorizontalButton();
      this.bottomBar.addZeroAngleButton();
      this.bottomBar.addStraightAngleButton();
    }
    
    // In landscape with no slider, nothing is added between the buttons and apply.
    if ((!PSApplication.isLandscape()) && (!enabled)) {
      this.bottomBar.addSpace();
    } else if (enabled) {
      this.bottomBar.addScrollBar(min, max, current);
    }
    this.bottomBar.addApplyButton();
  }
  
  /**
   * Keeps the RGB bits of color and replaces its alpha, so withAlpha(127, 0xFFFF0000) gives
   * 0x7FFF0000. Only the low 8 bits of alpha survive the shift into the top byte.
   */
  static int withAlpha(int alpha, int color) {
    int red = color >> 16 & 0xFF;
    int green = color >> 8 & 0xFF;
    int blue = color >> 0 & 0xFF;
    alpha = alpha << 24 | red << 16 | green << 8 | blue;
    
    return alpha;
  }
  
  /**
   * Marks exactly one of the three substrate fill buttons as selected; an id that matches none of
   * them clears all three.
   */
  private void setSubstrateSelection(int id) {
    this.activity.findViewById(R.id.substrate_fill_color).setSelected(id == R.id.substrate_fill_color);
    
    this.activity.findViewById(R.id.substrate_fill_texture).setSelected(id == R.id.substrate_fill_texture);
    
    this.activity.findViewById(R.id.substrate_fill_blur).setSelected(id == R.id.substrate_fill_blur);
  }
  
  /**
   * Builds a new adapter over the texture list on each call and preselects textureId, where -1
   * means no selection.
   */
  final void setTextureGrid(int textureId) {
    this.frameAdapter = new OptionGridAdapter(
      this.activity, 
      PicframesRepository.getInstance().getTextures(true));
    if (textureId != -1) {
      int firstVisible = this.frameAdapter.getPosition(textureId);
      this.frameAdapter.setSelectedPosition(firstVisible);
      this.frameAdapter.setSelectedId(textureId);
    } else {
      this.frameAdapter.setSelectedPosition(-1);
      this.frameAdapter.setSelectedId(-1);
    }
    // In portrait the grid is rowCount miniatures tall; in landscape it fills the parent.
    int gridHeight = 
      this.activity.getResources().getDimensionPixelSize(
      R.dimen.miniature_size) * this.rowCount;
    RelativeLayout.LayoutParams params = 
      new RelativeLayout.LayoutParams(-1, gridHeight);
    if (PSApplication.isLandscape()) {
      params = 
        new RelativeLayout.LayoutParams(-1, -1);
    }
    this.gridView.setLayoutParams(params);
    this.gridView.setVisibility(View.VISIBLE);
    
    // Columns fit whole miniatures across the screen width, or half the width in landscape, and
    // the leftover width is split per column as vertical spacing. For example, 1080 px with 200 px
    // miniatures gives 5 columns and (1080 - 1000) / 5 = 16 px.
    int cols = this.screenSize[0] / 
      this.activity.getResources().getDimensionPixelSize(
      R.dimen.miniature_size);
    if (PSApplication.isLandscape()) {
      cols = this.screenSize[0] / 2 / 
        this.activity.getResources().getDimensionPixelSize(
        R.dimen.miniature_size);
    }
    this.gridView.setNumColumns(cols);
    this.gridView.setColumnWidth(this.activity
      .getResources().getDimensionPixelSize(
      R.dimen.miniature_size));
    if (PSApplication.isLandscape()) {
      this.gridView.setVerticalSpacing((this.screenSize[0] / 2 - 
        this.activity.getResources().getDimensionPixelSize(
        R.dimen.miniature_size) * cols) / cols);
    }
    else {
      this.gridView.setVerticalSpacing((this.screenSize[0] - 
        this.activity.getResources().getDimensionPixelSize(
        R.dimen.miniature_size) * cols) / cols);
    }
    this.gridView.setAdapter(this.frameAdapter);
    // Scrolls the grid so the preselected texture is in view.
    this.gridView.setSelection(this.frameAdapter.getSelectedPosition());
    this.gridView.setOnItemClickListener(this);
  }
  
  /**
   * Highlights the shape, applies it to the editor and persists its id. It does not change the
   * substrateShape field.
   */
  private void selectShape(int id) {
    this.shapeAdapter.setSelectedId(id);
    DrawFigureBgHelper.ShapeType type = getShapeType(id);
    this.textEditor.setSubstrateShape(type);
    this.shapeAdapter.notifyDataSetChanged();
    PSApplication.getInstance().getSettings().setValue(
      "TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", 
      String.valueOf(id));
  }
  
  /**
   * The adapter position of the id is used as the ShapeType ordinal, so the shape list order must
   * match the enum order.
   */
  private DrawFigureBgHelper.ShapeType getShapeType(int byId) {
    int index = this.shapeAdapter.getPosition(byId);
    return DrawFigureBgHelper.ShapeType.values()[index];
  }
  
  /**
   * Only the texture and color category buttons swap icons. Any other id is still stored as the
   * current button, but its icon is left unchanged.
   */
  private void setCategorySelected(int id) {
    if (this.categoryButton != null) {
      if (this.categoryButton.getId() == R.id.text_menu_category_texture) {
        this.categoryButton.setImageResource(R.drawable.i_textura_normal);
      }
      else if (this.categoryButton.getId() == R.id.text_menu_category_color) {
        this.categoryButton.setImageResource(R.drawable.i_color_normal);
      }
    }
    this.categoryButton = ((ImageView)this.activity.findViewById(id));
    if (id == R.id.text_menu_category_texture) {
      this.categoryButton.setImageResource(R.drawable.i_textura_pressed);
    }
    else if (id == R.id.text_menu_category_color) {
      this.categoryButton.setImageResource(R.drawable.i_color_pressed);
    }
  }
  
  /**
   * Enters substrate editing and shows the substrate menu with the saved fill color as the editor
   * background. It re-selects the saved shape and gives the bar a cross button.
   */
  private void showSubstrateMenu()
  {
    this.textEditor.startSubstrateEditing();
    this.substrateMenuLayout.setVisibility(View.VISIBLE);
    this.textEditor.setBackgroundColor(this.substrateFillColor);
    selectShape(this.substrateShape);
    updateBottomBar(false, 0, 0, 0, true);
  }
  
  /**
   * Persists the draw type the caller just set, then opens the picker on the saved substrate
   * color. It also applies that color at once, so the substrate shows it before any pick is made.
   */
  private void showSubstrateColor() {
    PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", 
      String.valueOf(this.substrateDrawType.ordinal()));
    this.textEditor.startSubstrateEditing();
    hideGrid();
    
    showColorPicker(this.substrateFillColor, this.substrateColorListener);
    updateCategoryLayout();
    this.substrateColorListener.onColorSelected(this.substrateFillColor);
    setSubstrateSelection(R.id.substrate_fill_color);
    // The slider starts at the current substrate alpha percent, and its changes arrive under
    // menu_substrate_alpha.
    updateBottomBar(true, 50, R.id.menu_substrate_alpha, substrateAlphaPercent, false);
  }
  
  /**
   * Texture variant: the picker overlay is hidden and the grid is built around the saved substrate
   * texture.
   */
  private void showSubstrateTexture()
  {
    PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", 
      String.valueOf(this.substrateDrawType.ordinal()));
    this.textEditor.startSubstrateEditing();
    hideOverlay();
    
    setTextureGrid(this.substrateTextureId);
    updateCategoryLayout();
    // After 400 ms, the alignment button is shown or hidden from the editor's multiline state.
    this.textEditor.postDelayed(new Runnable()
    {
      public final void run() {
        TextEditorController.this.setAlignmentVisible(TextEditorController.this.textEditor.isMultiline());
      }
    }, 400L);
    setSubstrateSelection(R.id.substrate_fill_texture);
    updateBottomBar(true, 50, R.id.menu_substrate_alpha, substrateAlphaPercent, false);
  }
  
  /**
   * Blur variant: the picker and grid are hidden, and the page panel is collapsed to zero width
   * (landscape) or zero height (portrait) next to the bottom bar.
   */
  private void showSubstrateBlur() {
    PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", 
      String.valueOf(this.substrateDrawType.ordinal()));
    this.textEditor.startSubstrateEditing();
    hideOverlay();
    hideGrid();
    RelativeLayout.LayoutParams params;
    if (PSApplication.isLandscape()) {
      params = new RelativeLayout.LayoutParams(
        0, -1);
      params.addRule(11, 
        R.id.configuration_component_layout);
    }
    else {
      params = new RelativeLayout.LayoutParams(-1, 
        0);
      params.addRule(2, 
        R.id.configuration_component_layout);
    }
    this.pageLayout.setLayoutParams(params);
    setSubstrateSelection(R.id.substrate_fill_blur);
    // Slider changes under menu_substrate_fill_blur set the blur radius directly from the raw
    // progress.
    updateBottomBar(true, 50, R.id.menu_substrate_fill_blur, substrateAlphaPercent, false);
  }
  
  private void hideEditorMenu() {
    this.activity.findViewById(R.id.text_editor_menu_buttons_layout).setVisibility(
      View.GONE);
  }
  
  /**
   * Shows the main menu again before hiding the border buttons.
   */
  private void hideBorderMenu() {
    showEditorMenu();
    this.borderMenuLayout.setVisibility(View.GONE);
  }
  
  /**
   * Leaves substrate editing and returns the bar to its default buttons.
   */
  private void hideSubstrateMenu() {
    this.substrateMenuLayout.setVisibility(View.GONE);
    this.textEditor.stopSubstrateEditing();
    updateBottomBar(false, 0, 0, 0, false);
  }
  
  /**
   * Closes the substrate fill categories and hides the control the current draw type uses: the
   * grid for IMAGE, the picker for COLOR, and nothing extra for BLUR.
   */
  private void hideSubstrateCategories() {
    this.categoriesView.setVisibility(View.GONE);
    this.substrateCategoriesLayout.setVisibility(View.GONE);
    this.categoriesFrame.setVisibility(View.GONE);
    updatePageLayout();
    switch (this.substrateDrawType)
    {
    case IMAGE: 
      hideGrid();
      break;
    case COLOR: 
      hideOverlay();
    }
    this.textEditor.stopSubstrateEditing();
    updateBottomBar(false, 0, 0, 0, false);
  }
  
  private void hideGrid() {
    this.gridView.setVisibility(View.GONE);
  }
  
  /**
   * Closes the shape list, leaves substrate editing and resets the bar.
   */
  private void hideShapeList() {
    this.horizontalList.setVisibility(View.GONE);
    this.textEditor.stopSubstrateEditing();
    updateBottomBar(false, 0, 0, 0, false);
  }
  
  private void hideOverlay() {
    this.overlay.setVisible(false);
  }
  
  private void showEditorMenu() {
    ((LinearLayout)this.activity.findViewById(
      R.id.text_editor_menu_buttons_layout))
      .setVisibility(View.VISIBLE);
  }
  
  /**
   * Restores the tracked button's background and, for the size button, its icon, then clears the
   * reference. It does nothing when no button is tracked.
   */
  private void resetBorderButton() {
    if (this.borderButton != null) {
      this.borderButton.setBackgroundResource(R.color.component_background);
      if (this.borderButton.getId() == R.id.menu_border_size) {
        this.borderButton.setImageResource(R.drawable.pf_border_normal);
      }
      this.borderButton = null;
    }
  }
  
  private void showFillColorPicker() {
    showColorPicker(this.fillColor, this.fillColorListener);
  }
  
  /**
   * Unlike showEditorMenu, this also hides the picker overlay.
   */
  private void showEditorMenuButtons() {
    this.overlay.setVisible(false);
    ((LinearLayout)this.activity.findViewById(
      R.id.text_editor_menu_buttons_layout))
      .setVisibility(View.VISIBLE);
  }
  
  /**
   * Opens the fill categories panel; updateCategoryLayout also hides the main menu.
   */
  private void showCategories() {
    this.categoriesView.setVisibility(View.VISIBLE);
    this.textCategoriesLayout.setVisibility(View.VISIBLE);
    this.categoriesFrame.setVisibility(View.VISIBLE);
    updateCategoryLayout();
  }
  
  /**
   * In landscape the panel is half the screen width at full height. In portrait it is full width
   * and rowCount miniatures tall, for example 3 × 200 px = 600 px.
   */
  private void updateCategoryLayout()
  {
    RelativeLayout.LayoutParams params;
    if (PSApplication.isLandscape())
    {
      params = new RelativeLayout.LayoutParams(this.screenSize[0] / 2, -1);
      params.addRule(11, 
        R.id.bottom_bar_separator_layout);
    }
    else
    {
      params = new RelativeLayout.LayoutParams(-1, 
        this.activity
        .getResources().getDimensionPixelSize(
        R.dimen.miniature_size) * this.rowCount);
      
      params.addRule(2, 
        R.id.bottom_bar_separator_layout);
    }
    this.pageLayout.setLayoutParams(params);
    hideEditorMenu();
  }
  
  /**
   * Uses the fill texture id while the text categories panel is visible, and the substrate texture
   * id otherwise, then moves the grid highlight to it. frameAdapter must already exist, so
   * setTextureGrid has to have run first.
   */
  final void refreshTextureSelection() {
    this.frameAdapter.setSelectedId(this.textCategoriesLayout.getVisibility() == View.VISIBLE ? this.fillTextureId : this.substrateTextureId);
    int selectedItemPosition = this.frameAdapter
      .getPosition(this.textCategoriesLayout.getVisibility() == View.VISIBLE ? this.fillTextureId : this.substrateTextureId);
    this.frameAdapter.setSelectedPosition(selectedItemPosition);
    this.frameAdapter.notifyDataSetChanged();
    postRedraw();
  }
  
  /**
   * Besides hiding the panels, it shows the keyboard again and restores the page panel through
   * updatePageLayout.
   */
  private void hideCategories() {
    this.textEditor.showKeyboard();
    this.gridView.setVisibility(View.GONE);
    this.categoriesView.setVisibility(View.GONE);
    this.textCategoriesLayout.setVisibility(View.GONE);
    this.categoriesFrame.setVisibility(View.GONE);
    updatePageLayout();
  }
  
  /**
   * Closes the innermost open panel, checked in a fixed order: fill categories, border menu (its
   * picker first, then the menu), substrate menu, substrate categories, shape list, picker
   * overlay. When none is open, non-empty text is cleared, and only an empty editor passes back to
   * the activity.
   */
  public final void handleBack()
  {
    if (this.textCategoriesLayout.getVisibility() == View.VISIBLE)
    {
      this.textEditor.showKeyboard();
      hideCategories();
      showEditorMenuButtons();
      updateBottomBar(false, 0, 0, 0, false);
    }
    else if (this.borderMenuLayout.getVisibility() == View.VISIBLE)
    {
      if (this.overlay.isVisible())
      {
        this.textEditor.showKeyboard();
        this.overlay.setVisible(false);
        // Closing the picker opened from the border menu returns to the border size slider with
        // its cross button.
        updateBottomBar(true, 50, R.id.menu_border_size, this.borderSizePercent, true);
        
        showBorderIcons();
      }
      else
      {
        // Leaving the border menu without apply restores the committed size, and a border that was
        // never applied is removed.
        this.borderSizePercent = this.savedBorderSizePercent;
        if (this.borderApplied) {
          this.borderWidth = toBorderWidth(this.borderSizePercent);
          postBorderSizeUpdate();
        } else {
          postResetBorderSize();
        }
        
        showEditorMenuButtons();
        
        updateBottomBar(false, 0, 0, 0, false);
        resetBorderButton();
        this.borderMenuLayout.setVisibility(View.GONE);
      }
    } else if (this.substrateMenuLayout.getVisibility() == View.VISIBLE) {
      hideSubstrateMenu();
      showEditorMenu();
      resetBorderButton();
    } else if (this.substrateCategoriesLayout.getVisibility() == View.VISIBLE)
    {
      hideSubstrateCategories();
      showSubstrateMenu();
      this.textEditor.showKeyboard();
    } else if (this.horizontalList.getVisibility() == View.VISIBLE)
    {
      hideShapeList();
      showSubstrateMenu();
    }
    else if (this.overlay.isVisible()) {
      // The open color picker is cancelled before the main menu returns.
      this.overlay.getColorPicker().cancel();
      this.textEditor.showKeyboard();
      this.textEditor.invalidate();
      showEditorMenuButtons();
      updateBottomBar(false, 0, 0, 0, false);
    } else if ((this.textEditor != null) && (this.textEditor.hasText())) {
      // Back on non-empty text clears the text instead of leaving the editor.
      this.textEditor.clearText();
      setAlignmentVisible(false);
    } else {
      this.textEditor.hideKeyboard();
      this.activity.onBackPressed();
    }
  }
  
  /**
   * item indexes fontInfos; it is not range-checked or persisted here.
   */
  public final void setFont(int item) {
    this.textEditor.setTypeface(
      ((FontInfo)this.fontInfos.elementAt(item)).getTypeface());
  }
  
  /**
   * Dispatches on the bar id. Percent bars map progress p to p + 50, and their alpha to (p + 50) ×
   * 2.55, so p = 0 gives 50 percent and alpha 127, while p = 50 gives 100 percent and 255. A
   * redraw is queued after every branch.
   */
  @Override
  public final void onScrollBarChanged(CustomScrollBar scrollBar) {
    if (scrollBar.getId() == R.id.menu_border_size) {
      // The border size is kept only in memory until apply persists it.
      this.borderSizePercent = scrollBar.getProgress() + 50;
      this.borderWidth = toBorderWidth(this.borderSizePercent);
      postBorderSizeUpdate();
      postBorderTransparencyUpdate();
    }
    else if (scrollBar.getId() == R.id.menu_border_transparency) {
      this.borderTransparencyPercent = (scrollBar.getProgress() + 50);
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_TRANSPARENCY_PERCENT", String.valueOf(this.borderTransparencyPercent));
      // The percentage is persisted, not the derived 0–255 alpha; RestoreState recomputes the
      // alpha from it.
      this.borderColorAlpha = ((int)(this.borderTransparencyPercent * 2.55F));
      postBorderTransparencyUpdate();
    }
    else if (scrollBar.getId() == R.id.menu_fill_texture) {
      this.fillTexturePercent = (scrollBar.getProgress() + 50);
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FILL_TEXTURE_PERCENT", String.valueOf(this.fillTexturePercent));
      this.textureOpacity = this.fillTexturePercent;
      this.textEditor.setTextureAlpha(this.textureOpacity);
    }
    else if (scrollBar.getId() == R.id.menu_fill_color) {
      this.fillColorPercent = (scrollBar.getProgress() + 50);
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FILL_COLOR_PERCENT", String.valueOf(this.fillColorPercent));
      this.fillAlpha = ((int)(this.fillColorPercent * 2.55F));
      this.textEditor.setFillColor(withAlpha(this.fillAlpha, this.fillColor));
    }
    else if (scrollBar.getId() == R.id.menu_substrate_alpha) {
      this.substrateAlphaPercent = scrollBar.getProgress() + 50;
      this.substrateAlpha = (int)(this.substrateAlphaPercent * 2.55F);
      this.textEditor.setSubstrateAlpha(this.substrateAlpha);
    } else if (scrollBar.getId() == R.id.menu_substrate_fill_blur) {
      // Blur uses the raw progress as the radius, without the +50 offset, and switches the
      // substrate to BLUR drawing.
      this.blurRadius = scrollBar.getProgress();
      this.textEditor.setSubstrateDrawType(DrawFigureBgHelper.DrawType.BLUR);
      this.textEditor.setBlurRadius(this.blurRadius);
    }
    postRedraw();
  }
  

  /**
   * Looks the button up once, then sets the menu weight sum to 6 when the button is shown and 5
   * when it is hidden, so the weights account for the extra button.
   */
  public final void setAlignmentVisible(boolean visible) {
    if (this.alignmentButton == null) {
      this.alignmentButton = ((ImageView)this.activity.findViewById(
        R.id.menu_font_alignment));
    }
    if ((visible) && (this.alignmentButton != null)) {
      LinearLayout menuLayout = 
        (LinearLayout)this.activity.findViewById(
        R.id.text_editor_menu_buttons_layout);
      this.alignmentButton.setVisibility(View.VISIBLE);
      menuLayout.setWeightSum(6.0F);
      menuLayout.invalidate();
    } else if ((!visible) && (this.alignmentButton != null)) {
      LinearLayout menuLayout = 
        (LinearLayout)this.activity
        .findViewById(R.id.text_editor_menu_buttons_layout);
      menuLayout.setWeightSum(5.0F);
      this.alignmentButton.setVisibility(View.GONE);
      menuLayout.invalidate();
    }
  }
  
  /**
   * Replaces the whole font list; indexes into it are not adjusted here.
   */
  protected final void loadFonts() {
    this.fontInfos = 
      FontRegistry.getInstance().getFonts();
  }
  
  /**
   * Presses change nothing; the id read has no effect.
   */
  @Override
  public final void onScrollBarPressed(CustomScrollBar scrollBar) {
    scrollBar.getId();
  }
  
  /**
   * A lighter version of handleBack: it closes only the fill categories, or the picker opened from
   * the border menu, and otherwise does nothing.
   */
  public final void cancelEdit() {
    if (this.textCategoriesLayout.getVisibility() == View.VISIBLE) {
      hideCategories();
      showEditorMenuButtons();
      updateBottomBar(false, 0, 0, 0, false);
    } else if ((this.borderMenuLayout.getVisibility() == View.VISIBLE) && 
      (this.overlay.isVisible())) {
      this.overlay.setVisible(false);
      updateBottomBar(false, 0, 0, 0, false);
    }
  }
  
  /**
   * Shows the border color and size buttons again, but only while the border menu is open;
   * menu_border_color hides them while its picker is up.
   */
  public final void showBorderIcons() {
    if ((this.borderMenuLayout != null) && 
      (this.borderMenuLayout.getVisibility() == View.VISIBLE)) {
      ImageView imageView = 
        (ImageView)this.activity.findViewById(R.id.menu_border_color);
      imageView.setVisibility(View.VISIBLE);
      imageView = 
        (ImageView)this.activity.findViewById(R.id.menu_border_size);
      imageView.setVisibility(View.VISIBLE);
    }
  }
  
  public final void showEditor() {
    this.textEditor.setVisibility(View.VISIBLE);
  }
  
  public final boolean isEditorVisible() {
    return this.textEditor.getVisibility() == View.VISIBLE;
  }
  
  /**
   * Follows the same cascade as handleBack and returns false whenever a step was handled. When
   * nothing is open and the text is empty, it hides the editor, overlay and main menu, closes the
   * editor and returns true, instead of calling the activity's onBackPressed.
   */
  public final boolean handleBackAndClose() {
    if (this.textCategoriesLayout.getVisibility() == View.VISIBLE)
    {
      this.textEditor.showKeyboard();
      hideCategories();
      showEditorMenuButtons();
      updateBottomBar(false, 0, 0, 0, false);
      return false; }
    if (this.borderMenuLayout.getVisibility() == View.VISIBLE)
    {
      if (this.overlay.isVisible())
      {
        this.textEditor.showKeyboard();
        this.overlay.setVisible(false);
        updateBottomBar(true, 50, R.id.menu_border_size, this.borderSizePercent, true);
        
        showBorderIcons();
      }
      else
      {
        this.borderSizePercent = this.savedBorderSizePercent;
        if (this.borderApplied) {
          this.borderWidth = toBorderWidth(this.borderSizePercent);
          postBorderSizeUpdate();
        } else {
          postResetBorderSize();
        }
        
        showEditorMenuButtons();
        
        updateBottomBar(false, 0, 0, 0, false);
        resetBorderButton();
        this.borderMenuLayout.setVisibility(View.GONE);
      }
      return false; }
    if (this.substrateMenuLayout.getVisibility() == View.VISIBLE)
    {
      hideSubstrateMenu();
      showEditorMenu();
      resetBorderButton();
      return false; }
    if (this.substrateCategoriesLayout.getVisibility() == View.VISIBLE)
    {
      hideSubstrateCategories();
      showSubstrateMenu();
      this.textEditor.showKeyboard();
      return false; }
    if (this.horizontalList.getVisibility() == View.VISIBLE)
    {
      hideShapeList();
      showSubstrateMenu();
      return false; }
    if (this.overlay.isVisible()) {
      this.overlay.getColorPicker().cancel();
      this.textEditor.showKeyboard();
      this.textEditor.invalidate();
      showEditorMenuButtons();
      updateBottomBar(false, 0, 0, 0, false);
      return false; }
    if ((this.textEditor != null) && (this.textEditor.hasText())) {
      this.textEditor.clearText();
      setAlignmentVisible(false);
      return false;
    }
    
    this.textEditor.setVisibility(View.GONE);
    this.overlay.setVisible(false);
    
    ((LinearLayout)this.activity.findViewById(R.id.text_editor_menu_buttons_layout)).setVisibility(View.GONE);
    
    this.textEditor.close();
    return true;
  }
  
  /**
   * Routes clicks by view id. The apply and cross buttons act on whichever panel is visible,
   * tested in a fixed order.
   */
  @Override
  public final void onClick(View v) {
    switch (v.getId())
    {
    // In the border menu, outside the picker, apply commits the size: it saves and persists the
    // size and sets borderApplied. Elsewhere apply closes the open panel, and with nothing open it
    // hides the keyboard and goes back.
    case R.id.bottom_bar_apply_button: 
      if (this.textCategoriesLayout.getVisibility() == View.VISIBLE) {
        this.textEditor.showKeyboard();
        hideCategories();
        showEditorMenuButtons();
        updateBottomBar(false, 0, 0, 0, false);
      } else if (this.borderMenuLayout.getVisibility() == View.VISIBLE) {
        if (this.overlay.isVisible()) {
          this.textEditor.showKeyboard();
          this.overlay.setVisible(false);
          updateBottomBar(true, 50, R.id.menu_border_size, this.borderSizePercent, true);
          
          showBorderIcons();
        }
        else
        {
          this.savedBorderSizePercent = this.borderSizePercent;
          PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_SIZE_PERCENT", String.valueOf(this.borderSizePercent));
          this.borderMenuLayout.setVisibility(View.GONE);
          resetBorderButton();
          hideBorderMenu();
          showEditorMenuButtons();
          updateBottomBar(false, 0, 0, 0, false);
          this.borderApplied = true;
        }
      } else { if (this.substrateMenuLayout.getVisibility() == View.VISIBLE) {
          hideSubstrateMenu();
          showEditorMenu();
        }
        else if (this.substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
          hideSubstrateCategories();
          showSubstrateMenu();
          this.textEditor.showKeyboard();
        }
        else if (this.horizontalList.getVisibility() == View.VISIBLE) {
          hideShapeList();
          showSubstrateMenu();
        } else {
          this.textEditor.hideKeyboard();
          
          this.activity.onBackPressed();
        }
      }
      break;
    // Cross discards. In the border menu it sets the width to zero and clears borderApplied; in
    // the substrate menu or shape list it sets the substrate shape to NONE. The main menu is shown
    // afterwards in every case.
    case R.id.bottom_bar_cross_button: 
      if (this.borderMenuLayout.getVisibility() == View.VISIBLE) {
        this.borderApplied = false;
        this.borderSizePercent = this.savedBorderSizePercent;
        postResetBorderSize();
        if (this.overlay.isVisible()) {
          this.overlay.setVisible(false);
        }
        updateBottomBar(false, 0, 0, 0, false);
        hideBorderMenu();
      } else if (this.substrateMenuLayout.getVisibility() == View.VISIBLE) {
        this.textEditor.setSubstrateShape(DrawFigureBgHelper.ShapeType.NONE);
        hideSubstrateMenu();
      }
      else if (this.horizontalList.getVisibility() == View.VISIBLE) {
        this.textEditor.setSubstrateShape(DrawFigureBgHelper.ShapeType.NONE);
        hideShapeList();
        
        showEditorMenu();
        updateBottomBar(false, 0, 0, 0, false);
      }
      resetBorderButton();
      showEditorMenuButtons();
      break;
    case R.id.menu_align_vertical: 
      this.textEditor.alignVertically();
      break;
    case R.id.menu_align_horizontal: 
      this.textEditor.alignHorizontally();
      break;
    // The rotation is reset before the fixed angle is set, and invalidate redraws the view.
    case R.id.menu_zero_angle: 
      this.textEditor.resetRotation();
      this.textEditor.setAngle(0.0F);
      this.textEditor.invalidate();
      break;
    case R.id.menu_straight_angle: 
      this.textEditor.resetRotation();
      this.textEditor.setAngle(90.0F);
      this.textEditor.invalidate();
      break;
    // Fill texture category: the picker is hidden, the grid is built around the current fill
    // texture, and the slider controls texture opacity.
    case R.id.text_menu_category_texture: 
      this.overlay.setVisible(false);
      setCategorySelected(v.getId());
      setTextureGrid(this.fillTextureId);
      showCategories();
      updateBottomBar(true, 50, R.id.menu_fill_texture, this.fillTexturePercent, false);
      
      break;
    // Fill color category: the grid is hidden, the picker opens on fillColor, and the slider
    // controls fill transparency.
    case R.id.text_menu_category_color: 
      setCategorySelected(v.getId());
      this.gridView.setVisibility(View.GONE);
      showFillColorPicker();
      updateBottomBar(true, 50, R.id.menu_fill_color, this.fillColorPercent, false);
      
      break;
    // Each substrate fill button sets the draw type before its show method runs, because that
    // method persists it.
    case R.id.substrate_fill_color: 
      this.substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
      showSubstrateColor();
      break;
    case R.id.substrate_fill_texture: 
      this.substrateDrawType = DrawFigureBgHelper.DrawType.IMAGE;
      showSubstrateTexture();
      break;
    case R.id.substrate_fill_blur: 
      this.substrateDrawType = DrawFigureBgHelper.DrawType.BLUR;
      showSubstrateBlur();
      break;
    // Opens font selection with the current text; 33 is the request code that comes back with the
    // result.
    case R.id.menu_font_style: 
      Intent intent = new Intent(this.activity, 
        TextEditorFontSelectionActivity.class);
      intent.putExtra(this.textTag, this.textEditor.getText());
      this.activity.startActivityForResult(intent, 33);
      break;
    // Opens the panel for the current fill kind: the color picker when fillTextureId is -1, the
    // texture grid otherwise.
    case R.id.menu_fill: 
      this.textEditor.hideKeyboard();
      if (this.fillTextureId == -1) {
        setCategorySelected(R.id.text_menu_category_color);
        showCategories();
        this.gridView.setVisibility(View.GONE);
        showFillColorPicker();
        updateBottomBar(true, 50, R.id.menu_fill_color, this.fillColorPercent, false);
      }
      else {
        setCategorySelected(R.id.text_menu_category_texture);
        this.overlay.setVisible(false);
        setTextureGrid(this.fillTextureId);
        showCategories();
        
        updateBottomBar(true, 50, R.id.menu_fill_texture, this.fillTexturePercent, false);
      }
      break;
    case R.id.menu_substrate: 
      hideEditorMenu();
      showSubstrateMenu();
      break;
    // If the border color equals the fill color, it is replaced with a contrasting color and
    // persisted, so the outline differs from the fill. A zero size is raised to 50 percent, and
    // the width is computed and posted so the border appears at once.
    case R.id.menu_border: 
      if (this.borderColor == this.fillColor) {
        this.overlay.getColorPicker();
        this.borderColor = FrameColorUtils.getContrastColor(this.borderColor);
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", 
          String.valueOf(this.borderColor));
      }
      hideEditorMenu();
      this.borderMenuLayout.setVisibility(View.VISIBLE);
      if (this.borderSizePercent == 0) {
        this.borderSizePercent = 50;
      }
      updateBottomBar(true, 50, R.id.menu_border_size, this.borderSizePercent, true);
      
      this.borderWidth = toBorderWidth(this.borderSizePercent);
      showBorderIcons();
      postBorderSizeUpdate();
      
      break;
    // Builds a new dialog each time. The chosen item index (0, 1 or 2) selects one of three
    // gravity values for the text, and any other index changes nothing.
    case R.id.menu_font_alignment: 
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(
        this.activity
        .getResources().getString(R.string.font_alignment));
      builder.setItems(this.activity
        .getResources().getStringArray(R.array.font_alignment), 
        new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case 0: 
            TextEditorController.this.textEditor.setTextGravity(0x50);
            break;
          case 1: 
            TextEditorController.this.textEditor.setTextGravity(17);
            break;
          case 2: 
            TextEditorController.this.textEditor.setTextGravity(0x30);
          }
        }
      });
      this.fontAlignDialog = builder.create();
      this.fontAlignDialog.show();
      break;
    // Border color picker: the border buttons are hidden while it is up, and the slider switches
    // to border transparency.
    case R.id.menu_border_color: 
      showColorPicker(this.borderColor, this.borderColorListener);
      resetBorderButton();
      
      ((ImageView)this.activity.findViewById(R.id.menu_border_color)).setVisibility(View.GONE);
      ((ImageView)this.activity.findViewById(R.id.menu_border_size)).setVisibility(View.GONE);
      updateBottomBar(true, 50, R.id.menu_border_transparency, this.borderTransparencyPercent, false);
      
      this.textEditor.hideKeyboard();
      break;
    case R.id.menu_border_size: 
      updateBottomBar(true, 50, R.id.menu_border_size, this.borderSizePercent, true);
      
      break;
    // Leaves the substrate menu for its fill categories and opens the panel that matches the saved
    // draw type.
    case R.id.menu_substrate_fill: 
      hideSubstrateMenu();
      this.textEditor.startSubstrateEditing();
      this.categoriesView.setVisibility(View.VISIBLE);
      this.substrateCategoriesLayout.setVisibility(View.VISIBLE);
      this.categoriesFrame.setVisibility(View.VISIBLE);
      updateBottomBar(false, 0, 0, 0, false);
      switch (this.substrateDrawType)
      {
      case BLUR: 
        showSubstrateBlur();
        return;
      case IMAGE: 
        showSubstrateTexture();
        return;
      case COLOR: 
        showSubstrateColor();
      }
      break;
    // Leaves the substrate menu for the shape list and re-selects the saved shape.
    case R.id.menu_substrate_shape: 
      hideSubstrateMenu();
      this.textEditor.startSubstrateEditing();
      
      this.shapeAdapter.setSelectedId(this.substrateShape);
      this.horizontalList.setVisibility(View.VISIBLE);
      selectShape(this.substrateShape);
      updateBottomBar(false, 0, 0, 0, true);
    }
    
  }
  
  /**
   * Serves both the texture grid and the shape list. With no categories panel open, a tap is a
   * shape pick if the shape list is showing. Otherwise the more-textures cell opens add-ons, and a
   * tap on the already selected texture closes the panels. Any other texture is applied to the
   * fill or the substrate, depending on which categories panel is visible.
   */
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
    if ((parent instanceof GridView)) {
      this.frameAdapter.setSelectedPosition(position);
      // Grid cells are wrappers whose first child carries the texture id, so that child replaces
      // the tapped view.
      view = ((LinearLayout)view).getChildAt(0);
    }
    if (((this.textCategoriesLayout.getVisibility() != View.VISIBLE) && (this.substrateCategoriesLayout.getVisibility() != View.VISIBLE))) {
        if (this.horizontalList.getVisibility() == View.VISIBLE) {
            // Shape list items carry the shape id as their view id.
            this.substrateShape = view.getId();
            selectShape(this.substrateShape);
          }
    }
    else if (view.getId() == R.id.more_textures) {
      Intent intent = 
        new Intent(this.activity, 
        AddOnsSwipeyTabsActivity.class);
      // 300 is used both as the pack type extra and as the request code.
      intent.putExtra("packtype", 
        300);
      this.activity
        .startActivityForResult(intent, 
        300);
    }
    else if (((this.fillTextureId == view.getId()) && (this.textCategoriesLayout.getVisibility() == View.VISIBLE)) || ((this.substrateTextureId == view.getId()) && (this.substrateCategoriesLayout.getVisibility() == View.VISIBLE))) {
      hideCategories();
      showEditorMenuButtons();
      hideSubstrateCategories();
    } else {
      final View clicked = view;
      if (this.textCategoriesLayout.getVisibility() == View.VISIBLE) {
        // The texture id and texture change are set inside the task handed to
        // PSApplication.execute.
        PicframesRepository.getInstance().getTexture(clicked.getId()).getPath();
        PSApplication.execute(new Runnable()
        {
          public final void run() {
            TextEditorController.this.fillTextureId = clicked.getId();
            TextEditorController.this.textEditor.setFillTexture(PicframesRepository.getInstance().getTexture(
                  clicked.getId()).getPath());
          }
        });
      } else {
        // For the substrate, the task also forces IMAGE drawing before applySubstrateTexture reads
        // the id.
        PicframesRepository.getInstance().getTexture(clicked.getId()).getPath();
        PSApplication.execute(new Runnable()
        {
          public final void run() {
            TextEditorController.this.substrateTextureId = clicked.getId();
            TextEditorController.this.substrateDrawType = DrawFigureBgHelper.DrawType.IMAGE;
            TextEditorController.this.applySubstrateTexture();
          }
        });
      }
      
      refreshTextureSelection();
    }
  }
  
  /**
   * Builds the text from key events. Back is never consumed here, so it reaches the normal back
   * handling. On ACTION_UP single keys are handled, and on ACTION_MULTIPLE a whole string is
   * appended.
   */
  @Override
  public final boolean onKey(View paramView, int keyCode, KeyEvent keyEvent) {
  	
  	boolean retVal = false;
  	
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      if (keyEvent.getAction() == 1) {
        switch (keyCode)
        {
        default: 
          char pressedKey = (char)keyEvent.getUnicodeChar();
          // A key without a character (arrows, volume) is left to its own action.
          if (pressedKey == 0) {
            return false;
          }
          this.textEditor.appendText(String.valueOf(pressedKey));
          retVal = true;
          break;
        // Enter adds a line break; if the text is now multi-line, the alignment button is shown.
        case KeyEvent.KEYCODE_ENTER: 
          this.textEditor.appendText("\n");
          if (this.textEditor.isMultiline()) {
            setAlignmentVisible(true);
          }
          retVal = true;
          break;
        // Deletes one character; when the text is back to a single line, the alignment button is
        // hidden.
        case KeyEvent.KEYCODE_DEL: 
          this.textEditor.deleteChars(1);
          this.textEditor.hasText();
          if (!this.textEditor.isMultiline()) {
            setAlignmentVisible(false);
          }
          retVal = true;
          break;
        // Shift alone is consumed without changing the text.
        case KeyEvent.KEYCODE_SHIFT_LEFT: 
        case KeyEvent.KEYCODE_SHIFT_RIGHT: 
          retVal = true;
          break;
        } } else if (keyEvent.getAction() == 2) {
        String keyEvents = keyEvent.getCharacters();
        this.textEditor.appendText(keyEvents);
        retVal = true;
      }
    }
    return retVal;
  }
  
  /**
   * Applies the saved look to the editor once after construction: shadow on, border width, color
   * and alpha, fill alpha and color, then the substrate draw type, texture, color, alpha and
   * shape.
   */
  private final class RestoreState implements Runnable {
    private RestoreState(TextEditorController paramTextEditorController) {
    }
    
    public final void run() {
      // shadowEnabled starts false, so this turns the shadow on; the layer itself is set in a
      // further posted runnable.
      TextEditorController.this.shadowEnabled = (!TextEditorController.this.shadowEnabled);
      TextEditorController.this.shadowButton.setImageResource(R.drawable.shadow_on);
      TextEditorController.this.textEditor.post(new Runnable()
      {
        public void run() {
          TextEditorController.this.textEditor.setShadowLayer(4.0F, 0.0F, 0.0F, -16777216);
        }
      });
      TextEditorController.this.borderSizePercent = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_SIZE_PERCENT");
      

      // Same formula as toBorderWidth; for example, a saved 60 gives 0.15 / 100 × 60 = 0.09.
      TextEditorController.this.borderWidth = TextEditorController.this.borderSizeFactor / TextEditorController.this.percentScale * TextEditorController.this.borderSizePercent;
      
      TextEditorController.this.textEditor.setBorderWidth(TextEditorController.this.borderWidth);
      TextEditorController.this.textEditor.setBorderColor(TextEditorController.this.borderColor);
      
      TextEditorController.this.borderTransparencyPercent = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_TRANSPARENCY_PERCENT");
      
      // A stored 0 is read as 100, which gives a fully opaque alpha of 100 × 2.55 = 255.
      if (TextEditorController.this.borderTransparencyPercent == 0) {
        TextEditorController.this.borderTransparencyPercent = 100;
      }
      
      TextEditorController.this.borderColorAlpha = ((int)(TextEditorController.this.borderTransparencyPercent * 2.55F));
      
      TextEditorController.this.fillColorPercent = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FILL_COLOR_PERCENT");
      
      // Same rule for the fill color percentage: 0 becomes 100, and fillAlpha becomes 255.
      if (TextEditorController.this.fillColorPercent == 0) {
        TextEditorController.this.fillColorPercent = 100;
      }
      
      TextEditorController.this.fillAlpha = ((int)(TextEditorController.this.fillColorPercent * 2.55F));
      
      TextEditorController.this.fillTexturePercent = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FILL_TEXTURE_PERCENT");
      
      // Same rule for the fill texture percentage, which then becomes textureOpacity.
      if (TextEditorController.this.fillTexturePercent == 0) {
        TextEditorController.this.fillTexturePercent = 100;
      }
      TextEditorController.this.textEditor.setFillColor(
      	TextEditorController.withAlpha(TextEditorController.this.fillAlpha, TextEditorController.this.fillColor));
      

      TextEditorController.this.textureOpacity = TextEditorController.this.fillTexturePercent;
      // setSubstrate receives textureOpacity, which is the fill texture percentage.
      TextEditorController.this.textEditor.setSubstrate(TextEditorController.this.substrateDrawType, TextEditorController.this.substrateTextureId, TextEditorController.this.textureOpacity);
      TextEditorController.this.textEditor.setBackgroundColor(TextEditorController.this.substrateFillColor);
      

      TextEditorController.this.textEditor.setSubstrateAlpha(TextEditorController.this.substrateAlpha);
      
      // selectShape also persists the shape id; applySubstrateShape then sets the same shape
      // again.
      TextEditorController.this.selectShape(TextEditorController.this.substrateShape);
      
      TextEditorController.this.applySubstrateShape();
      
      // The draw type and alpha are sent again after the shape has been set.
      TextEditorController.this.textEditor.setSubstrateDrawType(TextEditorController.this.substrateDrawType);
      TextEditorController.this.textEditor.setSubstrateAlpha(TextEditorController.this.substrateAlpha);
    }
  }
  

  /**
   * Switches the bottom bar to NoneMode when a purchase update or restore is broadcast. It looks
   * the bar up by id when the broadcast arrives and does nothing if activity is null.
   */
  private final class SubstrateBroadcastReceiver
    extends BroadcastReceiver
  {
    private SubstrateBroadcastReceiver(){  	
    }
    public void onReceive(Context context, Intent intent)
    {
      if (TextEditorController.this.activity != null) {
        BottomBar bottomBar = 
        (BottomBar)TextEditorController.this.activity.findViewById(R.id.configuration_component_layout);
        bottomBar.setMode(BottomBar.RemoeAdsButtonMode.NoneMode);
      }
    }
  }
  
  /**
   * On a pick, it re-applies the fill color, then stores and persists the border color and applies
   * it with the current border alpha. It ensures a non-zero width, so a 0 percent size becomes 50
   * percent with width 0.075. It then redraws, restores the border buttons and sets a zero-radius
   * shadow layer without changing shadowEnabled.
   */
  private ColorPickerListener borderColorListener = new ColorPickerListener()
  {
    public final void onColorSelected(int paramAnonymousInt) {
      TextEditorController.this.textEditor.setFillColor(
        TextEditorController.withAlpha(TextEditorController.this.fillAlpha, TextEditorController.this.fillColor));
      TextEditorController.this.borderColor = paramAnonymousInt;
      TextEditorController.this.textEditor.setBorderColor(TextEditorController.withAlpha(TextEditorController.this.borderColorAlpha, TextEditorController.this.borderColor));
      
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(TextEditorController.this.borderColor));
      if (TextEditorController.this.borderSizePercent == 0) {
        TextEditorController.this.borderSizePercent = 50;
        TextEditorController.this.borderWidth = TextEditorController.this.toBorderWidth(TextEditorController.this.borderSizePercent);
        TextEditorController.this.textEditor.setBorderWidth(TextEditorController.this.borderWidth);
      }
      else {
        TextEditorController.this.textEditor.setBorderWidth(TextEditorController.this.borderWidth);
      }
      
      TextEditorController.this.postRedraw();
      TextEditorController.this.showBorderIcons();
      TextEditorController.this.textEditor.setShadowLayer(0.0F, 0.0F, 0.0F, -16777216);
    }
    
    // Closing the panel needs no action for the border.
    public final void onPanelClosed() {}
  };
  /**
   * Stores and persists the picked fill color and derives fillAlpha again from fillColorPercent,
   * so the slider's transparency is kept across a color change.
   */
  private ColorPickerListener fillColorListener = new ColorPickerListener()
  {
    public final void onColorSelected(int paramAnonymousInt) {
      TextEditorController.this.fillColor = paramAnonymousInt;
      TextEditorController.this.fillAlpha = ((int)(TextEditorController.this.fillColorPercent * 2.55F));
      TextEditorController.this.textEditor.setFillColor(TextEditorController.withAlpha(TextEditorController.this.fillAlpha, TextEditorController.this.fillColor));
      
      PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FILL_COLOR", String.valueOf(TextEditorController.this.fillColor));
      
      TextEditorController.this.postRedraw();
    }
    
    public final void onPanelClosed() {}
  };
  /**
   * Closing the panel applies the stored substrate color again.
   */
  private ColorPickerListener substrateColorListener = new ColorPickerListener()
  {
    public final void onPanelClosed() {
      TextEditorController.this.substrateColorListener.onColorSelected(TextEditorController.this.substrateFillColor);
    }
    
    // The pick is handled in a task given to PSApplication.execute, which stores, persists and
    // applies the color, derives the alpha again from substrateAlphaPercent and forces COLOR
    // drawing.
    public final void onColorSelected(final int paramAnonymousInt) {
      PSApplication.execute(new Runnable()
      {
        public final void run() {
          TextEditorController.this.substrateFillColor = paramAnonymousInt;
          TextEditorController.this.substrateAlpha = ((int)(TextEditorController.this.substrateAlphaPercent * 2.55F));
          
          TextEditorController.this.textEditor.setSubstrateAlpha(TextEditorController.this.substrateAlpha);
          PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(TextEditorController.this.substrateFillColor));
          
          TextEditorController.this.substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
          TextEditorController.this.textEditor.setSubstrateColor(TextEditorController.this.substrateDrawType, TextEditorController.this.substrateFillColor);
          // Passing substrate_fill_color makes it the current category button without an icon
          // change, after any pressed fill category icon is reverted.
          TextEditorController.this.setCategorySelected(R.id.substrate_fill_color);
        }
      });
    }
  };
}
