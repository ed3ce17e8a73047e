/*
 * Runs the text editing screen, where the user types into a TextEditorView and styles the text
 * with a fill (color or texture), a border (color, size, transparency), a substrate behind the
 * text (a shape filled with a color, texture or blur) and a shadow. Panels are switched by showing
 * and hiding views. onBackPressed and the apply and cross buttons in onClick test which panel is
 * visible, in a fixed priority order, to decide what to close or commit. Slider moves arrive in
 * onScrollBarChanged, which turns progress into percent and alpha fields and pushes them to the
 * view, often through runnables posted to the view's queue. Style choices are saved under
 * TEXT_EDITOR_* settings keys and restored in onCreate.
 */
package com.ixlevia.photostudio.visual;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.collage.components.ComponentOverlay;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.FontInfo;
import com.ixlevia.photostudio.utils.BroadcastActions;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontPackManager;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.utils.TextureAvailability;
import com.ixlevia.photostudio.utils.history.OperationFactory;
import com.ixlevia.photostudio.visual.adapter.OptionGridAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorActionListener;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.picframes.utils.PicframesRepository;
import com.ixlevia.picframes.visual.components.ColorPickerListener;
import com.ixlevia.picframes.visual.components.frames.FrameColorUtils;

import java.util.Vector;

/**
 * Receives key events from mainImage, slider events from the bottom bar's scroll bar and editor
 * callbacks such as closeActivePanels and showPasteButton. gridView, pageLayout, bottomBar,
 * displaySize, pressedButton, progressDialog, context, operation and textMode are inherited fields
 * that this class reads and assigns.
 */
public class TextEditorActivity extends EditorBaseActivity implements View.OnKeyListener, ScrollBarListener, EditorActionListener {
    /**
     * Substrate draw type used by onCreate when no TEXT_EDITOR_SUBSTRATE_DRAW_TYPE setting has
     * been stored yet.
     */
    private static final DrawType defaultDrawType = DrawType.COLOR;
    private final int defaultMode = 1;
    protected TextEditorView mainImage;
    /**
     * Raw Vector of FontInfo entries filled by loadFontList; the TEXT_EDITOR_FONT setting is an
     * index into it, so that index is checked against its size before every lookup.
     */
    protected Vector fonts = new Vector<>();
    /**
     * Number of miniature rows a panel takes in portrait: the texture grid, color picker and
     * category page are all miniature_size * rowCount pixels tall.
     */
    private int rowCount = 3;
    /**
     * Id of the texture used as the text fill, or -1 when the fill is a plain color; menu_fill
     * opens the color picker for -1 and the texture grid otherwise, and picking a color resets it
     * to -1.
     */
    int selectedTextureCategory = -1;
    ComponentOverlay frameOverlay;
    /**
     * Together with scaleDenominator this gives the factor 0.15 / 100 = 0.0015 that
     * scaleBorderSize applies to a border percent.
     */
    private float scaleNumberator = 0.15F;
    private float scaleDenominator = 100.0F;
    /**
     * The RGB of this color is merged with fillAlpha by combineColorAlpha before it reaches the
     * view; only its red, green and blue parts are used.
     */
    int fillColor;
    private int fillAlpha = 255;
    /**
     * Kept in percent units (slider progress + 50) and handed to updateTextureAlpha as is, unlike
     * the other alphas, which are scaled by 2.55.
     */
    int textureAlpha = 100;
    int borderAlpha = 255;
    int borderColor;
    /**
     * Border width in view units, derived from a percent by scaleBorderSize; it stays 0 until the
     * border menu or a slider sets it, so the first posted update in onCreate draws a zero-width
     * border.
     */
    float borderSize;
    /**
     * Texture id for the substrate; 1 when no setting exists and -1 after onCreate finds that the
     * stored texture's pack is locked.
     */
    int textureId;
    int substrateColor;
    int substrateAlpha = 255;
    /**
     * The *Percent fields hold slider progress plus 50 and are passed back to configureBottomBar
     * as the slider offset when a panel reopens.
     */
    private int fillColorPercent = 100;
    private int textureAlphaPercent = 100;
    private int borderAlphaPercent = 100;
    private int borderSizePercent = 50;
    /**
     * Border percent at the last apply; cancel and back restore borderSizePercent from it, and
     * apply overwrites it.
     */
    private int borderSizePrevious = 50;
    private int substrateAlphaPercent = 50;
    /**
     * Raw blur slider progress with no offset, passed to setSubstrateBlurCount.
     */
    private int substrateBlur;
    /**
     * Current substrate fill mode; its ordinal is stored in settings, and hideSubstrateCategories
     * and menu_substrate_fill switch on it to pick the panel.
     */
    private DrawType drawType;
    ImageView shadowButton;
    private ImageView selectedCategoryView;
    /**
     * True after the border menu is applied and false after it is cancelled; back in the border
     * menu uses it to choose between an immediate size update and a posted reset.
     */
    private boolean borderApplied;

    AppDataStore dataStore;
    RelativeLayout categoriesLayout;
    RelativeLayout substrateCategoriesLayout;
    private FrameLayout categoriesFrame;
    RelativeLayout rootLayout;
    private AdapterView shapeListView;
    private LinearLayout substrateMenuLayout;
    private LinearLayout borderMenuLayout;
    boolean shadowEnabled;
    /**
     * Id of the selected substrate shape as known to shapeAdapter; its adapter position indexes
     * ShapeType.values() in shapeTypeAt.
     */
    private int shapeTypeId;
    private ImageView alignmentButton;
    private Dialog alignmentDialog;
    /**
     * Non-null while a FontLoadTask is running, so repeated apply taps do not start a second task.
     */
    private FontLoadTask fontLoadTask;
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy, both only
     * when PSApplication.isAddonsEnabled() is true, so the two calls stay paired.
     */
    private final EditorBroadcastReceiver packReceiver = new EditorBroadcastReceiver();
    private TextView pasteTextView;
    private OptionGridAdapter textureAdapter;
    private OptionGridAdapter shapeAdapter;

    /**
     * Border color picks are saved and then drawn through postTextViewUpdate, which merges the
     * color with the current borderAlpha.
     */
    private ColorPickerListener borderColorListener = new ColorPickerListener() {
        @Override
        public void onColorSelected(int color) {
            borderColor = color;
            PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(borderColor));
            postTextViewUpdate();
        }
    };

    /**
     * A fill color pick sets selectedTextureCategory to -1, so the fill switches from texture to
     * color and the next menu_fill opens the color picker.
     */
    private ColorPickerListener frameListener = new ColorPickerListener() {
        @Override
        public void onColorSelected(int color) {
            fillColor = color;
            selectedTextureCategory = -1;
            PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FILL_COLOR", String.valueOf(fillColor));
            mainImage.setFillColor(combineColorAlpha(fillAlpha, fillColor));
        }
    };

    /**
     * Reapplies the stored shape before switching the substrate to COLOR mode, so the color lands
     * on the chosen shape with the current substrate alpha.
     */
    private ColorPickerListener substrateColorListener = new ColorPickerListener() {
        @Override
        public void onColorSelected(int color) {
            substrateColor = color;
            PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(substrateColor));
            applyShapeType();
            mainImage.setDrawFigureDrawType(DrawType.COLOR);
            mainImage.setBackgroundColor(substrateColor);
            mainImage.setSubstrateAlpha(substrateAlpha);
        }
    };

    /**
     * Runs on the view's message queue and reads borderSize and borderAlpha when it runs, not when
     * it is posted, so later field changes before it runs are what get drawn.
     */
    final void postBorderUpdate() {
        mainImage.post(new Runnable() {

            public void run() {
                mainImage.setBorderSize(borderSize);
                mainImage.setBorderAlpha(borderAlpha);
            }
        });
    }

    /**
     * Recomputes borderSize from borderSizePrevious inside the runnable, so the restored width is
     * set only when the post runs.
     */
    private void postBorderReset() {
        mainImage.post(new Runnable() {

            public void run() {
                borderSize = scaleBorderSize(borderSizePrevious);
                mainImage.setBorderSize(borderSize);
            }
        });
    }

    // Merges the alpha with the RGB part of the color
    static int combineColorAlpha(int alpha, int color) {
        // Keeps the low eight bits of alpha as the top byte and the RGB bytes of color; for
        // example alpha 128 (0x80) with color 0xFF102030 gives 0x80102030, and alpha 255 gives a
        // fully opaque color.
        return ((alpha << 24) & 0xFF000000) | ((Color.red(color) << 16) & 0x00FF0000) | ((Color.green(color) << 8) & 0x0000FF00) | (Color.blue(color) & 0x000000FF);
    }

    /**
     * Posts the border color merged with borderAlpha; the transparency slider and the border color
     * picker both go through here.
     */
    final void postTextViewUpdate() {
        mainImage.post(new Runnable() {

            public void run() {
                mainImage.setBorderColor(combineColorAlpha(borderAlpha, borderColor));
            }
        });
    }

    /**
     * Posted invalidate, used after slider changes and texture grid refreshes so the view redraws
     * after the other posted updates ahead of it.
     */
    final void postInvalidateTextView() {
        mainImage.post(new Runnable() {

            public void run() {
                mainImage.invalidate();
            }
        });
    }

    /**
     * Fills the FontRegistry font list off the UI thread, then on the UI thread closes the
     * progress dialog, clears fontLoadTask and opens font selection with request code 33, which
     * onActivityResult handles by reapplying the stored font.
     */
    private class FontLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FontRegistry.getInstance().getFonts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            fontLoadTask = null;
            startActivityForResult(new Intent(TextEditorActivity.this, TextEditorFontSelectionActivity.class), 33);
        }

    }

    /**
     * On pack installed or pack progress broadcasts, only redraws the texture grid if one has been
     * built; the texture list itself is not reloaded here.
     */
    private class EditorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (textureAdapter != null) {
                textureAdapter.notifyDataSetChanged();
            }
        }
    }

    // Converts the border slider value into the border width
    private float scaleBorderSize(float value) {
        // Maps a border percent to a width: 50 gives 0.15 / 100 * 50 = 0.075, and 100 gives 0.15.
        return scaleNumberator / scaleDenominator * value;
    }

    private void showMenuButtons() {
        LinearLayout menuButtonsView = (LinearLayout) findViewById(R.id.text_editor_menu_buttons_layout);
        menuButtonsView.setVisibility(View.VISIBLE);
    }

    private void hideMenuButtons() {
        findViewById(R.id.text_editor_menu_buttons_layout).setVisibility(View.GONE);
    }

    /**
     * Marks exactly the button whose id matches as selected among the three substrate fill buttons
     * and clears the other two; an id matching none clears all three.
     */
    private void updateSubstrateSelection(int id) {
        findViewById(R.id.substrate_fill_color).setSelected(id == R.id.substrate_fill_color);
        findViewById(R.id.substrate_fill_texture).setSelected(id == R.id.substrate_fill_texture);
        findViewById(R.id.substrate_fill_blur).setSelected(id == R.id.substrate_fill_blur);
    }

    private void openFillColorPicker() {
        openFramePicker(fillColor, frameListener);
    }

    /**
     * One color picker is shared by fill, border and substrate; the listener passed in decides
     * which color field a pick changes. In landscape page_relative takes half the screen width on
     * the right, and in portrait it takes rowCount miniature rows above the bottom bar.
     */
    private void openFramePicker(int color, ColorPickerListener frameColorListener) {
        FrameColorUtils frameColorUtils = frameOverlay.getColorPicker();
        hideMenuButtons();
        RelativeLayout pageRelative = (RelativeLayout) findViewById(R.id.page_relative);
        LayoutParams params;
        if(PSApplication.isLandscape()) {
            params = new LayoutParams(displaySize[0]/2, displaySize[1]);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params = new LayoutParams(displaySize[0], getResources().getDimensionPixelSize(R.dimen.miniature_size)*rowCount);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        pageRelative.setLayoutParams(params);
        frameColorUtils.setExpanded(false);
        frameColorUtils.setColor(color);
        frameColorUtils.setColorListener(frameColorListener);
        frameOverlay.setVisible(true);
        frameOverlay.refresh();
    }

    /**
     * Builds a new texture adapter on each call and marks selectedId, or clears the selection for
     * -1. Columns are the usable width divided by miniature_size, and the vertical spacing is the
     * leftover width per column: for 1080 px width and 200 px miniatures, portrait gives 5 columns
     * and (1080 - 1000) / 5 = 16 px, while landscape uses 540 px and gives 2 columns and 70 px.
     */
    private void setupTextureGrid(int selectedId) {
        Vector textures = PicframesRepository.getInstance().getTextures(true);
        textureAdapter = new OptionGridAdapter(this, textures);
        if (selectedId != -1) {
            int position = textureAdapter.getPosition(selectedId);
            textureAdapter.setSelectedPosition(position);
            textureAdapter.setSelectedId(selectedId);
        } else {
            textureAdapter.setSelectedPosition(-1);
            textureAdapter.setSelectedId(-1);
        }
        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.miniature_size)*rowCount);
        if(PSApplication.isLandscape()) {
            gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        gridView.setLayoutParams(gridParams);
        gridView.setVisibility(View.VISIBLE);
        int numCols = displaySize[0] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        if(PSApplication.isLandscape()) {
            numCols = displaySize[0] / 2 / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        }
        gridView.setNumColumns(numCols);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
        if(PSApplication.isLandscape()) {
            gridView.setVerticalSpacing((displaySize[0] / 2 - getResources().getDimensionPixelSize(R.dimen.miniature_size) * numCols) / numCols);
        } else {
            gridView.setVerticalSpacing((displaySize[0] - getResources().getDimensionPixelSize(R.dimen.miniature_size) * numCols) / numCols);
        }
        gridView.setAdapter(textureAdapter);
        gridView.setSelection(textureAdapter.getSelectedPosition());
        gridView.setOnItemClickListener(this);
    }

    /**
     * The highlighted texture is the fill texture while the fill category frame is visible and the
     * substrate texture otherwise, so the same grid and adapter serve both panels.
     */
    final void refreshTextureGrid() {
        textureAdapter.setSelectedId(categoriesFrame.getVisibility() == View.VISIBLE ? selectedTextureCategory : textureId);
        int index = textureAdapter.getPosition(categoriesFrame.getVisibility() == View.VISIBLE ? selectedTextureCategory : textureId);
        textureAdapter.setSelectedPosition(index);
        textureAdapter.notifyDataSetChanged();
        postInvalidateTextView();
    }

    /**
     * Expands the page area to the panel size (half width in landscape, rowCount rows in portrait)
     * and hides the main menu buttons.
     */
    private void updateCategoryLayout() {
        LayoutParams params;
        if(PSApplication.isLandscape()) {
            int width = displaySize[0] / 2;
            params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.bottom_bar_separator_layout);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.miniature_size)*rowCount);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        pageLayout.setLayoutParams(params);
        hideMenuButtons();
    }

    /**
     * Shrinks the page area back to a single miniature_layout_size strip, the size used while the
     * plain menu is shown.
     */
    private void resetCategoryLayout() {
        LayoutParams params;
        if(PSApplication.isLandscape()) {
            int width = getResources().getDimensionPixelSize(R.dimen.miniature_layout_size);
            params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.bottom_bar_separator_layout);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        pageLayout.setLayoutParams(params);
    }

    private void showCategoryPanel() {
        categoriesLayout.setVisibility(View.VISIBLE);
        categoriesFrame.setVisibility(View.VISIBLE);
        updateCategoryLayout();
    }

    /**
     * Commits pending view changes before hiding the grid and the fill category views.
     */
    private void hideCategoryPanel() {
        mainImage.applyChanges();
        gridView.setVisibility(View.GONE);
        categoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
        resetCategoryLayout();
    }

    /**
     * Turns off substrate modification on the view and restores the default bottom bar of angle
     * and alignment buttons.
     */
    private void hideSubstrateMenu() {
        substrateMenuLayout.setVisibility(View.GONE);
        mainImage.disableModification();
        configureBottomBar(false, 0, 0, 0, false);
    }

    private void hideBorderMenu() {
        showMenuButtons();
        borderMenuLayout.setVisibility(View.GONE);
    }

    private void hideShapeList() {
        shapeListView.setVisibility(View.GONE);
        mainImage.disableModification();
        configureBottomBar(false, 0, 0, 0, false);
    }

    /**
     * Hides whichever picker the current draw type opened: the color overlay for COLOR, the
     * texture grid for IMAGE, and nothing for BLUR, which opens no picker.
     */
    private void hideSubstrateCategories() {
        substrateCategoriesLayout.setVisibility(View.GONE);
        resetCategoryLayout();
        switch (drawType) {
            case COLOR:
                hideFrameOverlay();
                break;
            case IMAGE:
                hideTextureGrid();
                break;
            default:
                break;
        }
        mainImage.disableModification();
        configureBottomBar(false, 0, 0, 0, false);
    }

    private void hideTextureGrid() {
        gridView.setVisibility(View.GONE);
    }

    private void hideFrameOverlay() {
        frameOverlay.setVisible(false);
    }

    /**
     * Returns the remembered pressed button to its normal background, and for the border size
     * button its normal icon, then forgets it.
     */
    private void clearPressedButton() {
        if (pressedButton != null) {
            pressedButton.setBackgroundResource(R.color.component_background);
            if (pressedButton.getId() == R.id.menu_border_size) {
                pressedButton.setImageResource(R.drawable.pf_border_normal);
            }
            pressedButton = null;
        }
    }

    private void resetToMenu() {
        hideFrameOverlay();
        showMenuButtons();
    }

    /**
     * Sizes page_relative back to the miniature_layout_size strip after the color picker has
     * enlarged it.
     */
    private void updateEditorLayout() {
        RelativeLayout pageRelative = (RelativeLayout) findViewById(R.id.page_relative);
        LayoutParams params;
        if(PSApplication.isLandscape()) {
            params = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_layout_size), displaySize[1]);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params = new LayoutParams(displaySize[0], getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        pageRelative.setLayoutParams(params);
    }

    /**
     * Dispatches on the slider's id, and every path ends with a posted invalidate. Each percent is
     * progress + 50, and alphas are percent * 2.55, so percent 100 gives 255 and 50 gives 127.
     */
    @Override
    public void onScrollBarChanged(CustomScrollBar scrollBar) {
        if (scrollBar.getId() == R.id.menu_border_size) {
            // Example: progress 20 gives 70 percent and a border width of 0.0015 * 70 = 0.105; the
            // color is posted again as well, because setBorderColor carries borderAlpha.
            borderSizePercent = scrollBar.getProgress() + 50;
            borderSize = scaleBorderSize(borderSizePercent);
            postBorderUpdate();
            postTextViewUpdate();
        } else if (scrollBar.getId() == R.id.menu_border_transparency) {
            borderAlphaPercent = scrollBar.getProgress() + 50;
            borderAlpha = (int) (borderAlphaPercent * 2.55F);
            postTextViewUpdate();
        } else if(scrollBar.getId() == R.id.menu_fill_texture) {
            textureAlphaPercent = scrollBar.getProgress() + 50;
            // Texture alpha stays in percent units, so progress 30 sends 80.
            textureAlpha = textureAlphaPercent;
            mainImage.updateTextureAlpha(textureAlpha);
        } else if(scrollBar.getId() == R.id.menu_fill_color) {
            fillColorPercent = scrollBar.getProgress() + 50;
            fillAlpha = (int) (fillColorPercent * 2.55F);
            // The fill alpha only reaches the view through setFillColor, so the color and alpha
            // are merged again on every move.
            mainImage.setFillColor(combineColorAlpha(fillAlpha, fillColor));
        } else if (scrollBar.getId() == R.id.menu_substrate_alpha) {
            substrateAlphaPercent = scrollBar.getProgress() + 50;
            substrateAlpha = (int) (substrateAlphaPercent * 2.55F);
            mainImage.setSubstrateAlpha(substrateAlpha);
        } else if (scrollBar.getId() == R.id.menu_substrate_fill_blur) {
            substrateBlur = scrollBar.getProgress();
            // Moving the blur slider switches the substrate to BLUR mode before setting the blur
            // amount.
            mainImage.setDrawFigureDrawType(DrawType.BLUR);
            mainImage.setSubstrateBlurCount(substrateBlur);
        }
        postInvalidateTextView();
    }

    @Override
    public void onScrollBarReleased(CustomScrollBar scrollBar) {
        switch (scrollBar.getId()) {
            case R.id.menu_border_size:
                break;
            case R.id.menu_border_transparency:
                break;
            case R.id.menu_fill_color:
                break;
            case R.id.menu_fill_texture:
                break;
            case R.id.menu_substrate_alpha:
                break;
            case R.id.menu_substrate_fill_blur:
                break;
        }
    }

    /**
     * The caller sets drawType first, because its ordinal is saved here. updateCategoryLayout runs
     * after openFramePicker and sets page_relative's layout params again, so its params are the
     * ones kept. Calling the listener directly shows the current substrate color at once, without
     * a pick.
     */
    private void selectSubstrateColor() {
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
        mainImage.enableModification();
        hideTextureGrid();
        openFramePicker(substrateColor, substrateColorListener);
        updateCategoryLayout();
        substrateColorListener.onColorSelected(substrateColor);
        updateSubstrateSelection(R.id.substrate_fill_color);
        configureBottomBar(true, 50, R.id.menu_substrate_alpha, substrateAlphaPercent, false);
    }

    /**
     * Applies the shape first, then switches the view to IMAGE mode with textureId and the current
     * substrate alpha, and saves textureId.
     */
    private void applySubstrateTexture() {
        applyShapeType();
        mainImage.setDrawFigureDrawType(DrawType.IMAGE);
        mainImage.setSubstrateTexture(textureId);
        mainImage.setSubstrateAlpha(substrateAlpha);
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(textureId));
    }

    /**
     * Builds the grid around the stored substrate texture, then applies that texture through the
     * view's queue 400 ms later, after the grid and layout calls here have run.
     */
    private void selectSubstrateTexture() {
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
        mainImage.enableModification();
        hideFrameOverlay();
        setupTextureGrid(textureId);
        updateCategoryLayout();
        mainImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                applySubstrateTexture();
            }
        }, 400L);
        updateSubstrateSelection(R.id.substrate_fill_texture);
        configureBottomBar(true, 50, R.id.menu_substrate_alpha, substrateAlphaPercent, false);
    }

    /**
     * Blur needs no picker, so the page area is set to zero height in portrait or zero width in
     * landscape, next to the bottom bar that holds the blur slider.
     */
    private void selectSubstrateBlur() {
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
        mainImage.enableModification();
        hideFrameOverlay();
        hideTextureGrid();
        LayoutParams params;
        if(PSApplication.isLandscape()) {
            params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.configuration_component_layout);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            params.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
        }
        pageLayout.setLayoutParams(params);
        updateSubstrateSelection(R.id.substrate_fill_blur);
        configureBottomBar(true, 50, R.id.menu_substrate_fill_blur, substrateAlphaPercent, false);
    }


    /**
     * Serves both the texture grid, whose items are clicked through their wrapping LinearLayout,
     * and the horizontal shape list, whose item view ids are shape ids.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // a grid item wraps the view that carries the texture id
        if (parent instanceof GridView) {
            textureAdapter.setSelectedPosition(position);
            // The first child's id is the texture id (or more_textures) that the checks below
            // compare.
            v = ((LinearLayout)v).getChildAt(0);
        }
        // user selects fill or substrate textures
        if (categoriesFrame.getVisibility() == View.VISIBLE ||
                substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
            // Opens the add-ons screen with request code 300; onActivityResult rebuilds the
            // texture adapter when it returns RESULT_OK.
            if (v.getId() == R.id.more_textures) {
                Intent intent = new Intent(TextEditorActivity.this, AddOnsSwipeyTabsActivity.class);
                intent.putExtra("packtype", 300);
                startActivityForResult(intent, 300);
            } else if (selectedTextureCategory == v.getId() &&
                    categoriesFrame.getVisibility() == View.VISIBLE
                    || textureId == v.getId() &&
                            substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
                // A repeat tap closes everything; each hide call only changes views, so running
                // the fill and substrate hides together is harmless whichever panel was open.
                hideCategoryPanel();
                resetToMenu();
                hideSubstrateCategories();
            } else {
                final View selectedView = v;
                if (categoriesFrame.getVisibility() == View.VISIBLE) {
                    // The fill texture id is recorded inside the task, which sets the texture and
                    // then reapplies textureAlpha so the new texture keeps the slider's
                    // transparency.
                    Runnable fillTextureTask = new Runnable() {
                        @Override
                        public void run() {
                            selectedTextureCategory = selectedView.getId();
                            mainImage.setTexture(selectedTextureCategory);
                            mainImage.updateTextureAlpha(textureAlpha);
                        }
                    };
                    PicframesRepository.getInstance().getTexture(selectedView.getId()).getPackId();
                    PSApplication.execute(fillTextureTask);
                } else {
                    // The substrate path stores textureId in the task and reuses
                    // applySubstrateTexture, which also saves the id to settings.
                    Runnable substrateTextureTask = new Runnable() {
                        @Override
                        public void run() {
                            textureId = selectedView.getId();
                            applySubstrateTexture();
                        }
                    };
                    PicframesRepository.getInstance().getTexture(selectedView.getId()).getPackId();
                    PSApplication.execute(substrateTextureTask);
                }
                // For grid taps the adapter's selected position was already set above; this also
                // redraws the grid and posts an invalidate of the text view.
                refreshTextureGrid();
            }

        } else if (shapeListView.getVisibility() == View.VISIBLE) {
            // In the shape list the clicked view's id is the shape id that shapeTypeAt resolves
            // through the adapter.
            shapeTypeId = v.getId();
            selectShape(shapeTypeId);
        }
    }

    /**
     * Marks the id in the adapter, draws the matching ShapeType, redraws the list and saves the id
     * so onCreate can restore it.
     */
    private void selectShape(int i) {
        shapeAdapter.setSelectedId(i);
        ShapeType shape = shapeTypeAt(i);
        mainImage.setDrawFigureShapeType(shape);
        shapeAdapter.notifyDataSetChanged();
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(i));
    }

    /**
     * The id's position in shapeAdapter indexes ShapeType.values(), so the adapter's item order
     * must line up with the ShapeType declaration order.
     */
    private ShapeType shapeTypeAt(int i) {
        int index = shapeAdapter.getPosition(i);
        return ShapeType.values()[index];
    }

    /**
     * Registers pack receivers, builds the color overlay, restores saved colors, shape, draw type
     * and substrate texture, wires mainImage, posts the first style update, loads fonts, then
     * finds the panel views and fills the shape list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_editor_activity);
        // Both actions go to the same receiver, and either one only redraws the texture grid.
        if (PSApplication.isAddonsEnabled()) {
            PSApplication.getInstance()
                    .getApplicationContext()
                    .registerReceiver(
                            packReceiver,
                            new IntentFilter(BroadcastActions.ACTION_PACK_INSTALLED));
            PSApplication.getInstance()
                    .getApplicationContext()
                    .registerReceiver(
                            packReceiver,
                            new IntentFilter(BroadcastActions.ACTION_PACK_PROGRESS));
        }
        configureBottomBar(false, 0, 0, 0, false);
        LayoutParams params;
        if(PSApplication.isLandscape()) {
            int width = displaySize[0] / 2;
            params = new LayoutParams(width, displaySize[1]);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params = new LayoutParams(displaySize[0], getResources().getDimensionPixelSize(R.dimen.miniature_size)*rowCount);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        // The overlay gets the same half-width or rowCount-rows layout that openFramePicker later
        // applies to page_relative.
        frameOverlay = new ComponentOverlay(this, params);
        fillColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FILL_COLOR");
        // A stored border color that the picker rejects is replaced by a fixed default before
        // being read back.
        if (!FrameColorUtils.isValidColor(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR"))) {
            PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", "-44204");
        }
        borderColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR");

        substrateColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
        // Falls back to shape id 4 when no shape has been saved.
        if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE")) {
            shapeTypeId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE");
        } else {
            shapeTypeId = 4;
        }
        if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")) {
            // The stored value is a DrawType ordinal, written by the select* methods with
            // drawType.ordinal().
            drawType = DrawType.values()[(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"))];
        } else {
            drawType = defaultDrawType;
        }
        if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
            textureId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
            // fall back to a color substrate when the stored texture is gone
            if (textureId != -1 && TextureAvailability.getInstance().isPackLocked(
                    PicframesRepository.getInstance().getTexture(textureId).getPackId())) {
                textureId = -1;
                PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(textureId));
                drawType = DrawType.COLOR;
                PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
            }
        } else {
            // Without a stored texture, id 1 is used.
            textureId = 1;
        }
        pasteTextView = (TextView) findViewById(R.id.paste_text_view);

        mainImage = (TextEditorView) findViewById(R.id.mainImage);
        mainImage.setOnKeyListener(this);
        mainImage.setActionListener(this);

        // The post runs after onCreate returns, so shapeAdapter, assigned near the end of
        // onCreate, exists when applyShapeType looks up the shape.
        mainImage.post(new Runnable() {

            @Override
            public void run() {
                mainImage.setFillColor(combineColorAlpha(fillAlpha, fillColor));
                mainImage.setBorderColor(combineColorAlpha(borderAlpha, borderColor));
                mainImage.setBorderSize(borderSize);
                applyShapeType();
                mainImage.setDrawFigureDrawType(drawType);
                mainImage.setBackgroundColor(substrateColor);
                mainImage.setSubstrateTexture(textureId);
                mainImage.setSubstrateAlpha(substrateAlpha);
            }
        });

        shapeListView = (AdapterView) findViewById(R.id.horizontal_list_view);
        shadowButton = (ImageView) findViewById(R.id.menu_shadow);
        // One toggle turns the shadow on or off for both the border and the fill, and swaps the
        // icon to match.
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shadowEnabled) {
                    shadowEnabled = !shadowEnabled;
                    shadowButton.setImageResource(R.drawable.shadow_off);
                    mainImage.post(new Runnable() {
                        @Override
                        public void run() {
                            mainImage.setBorderDrawShadow(false);
                            mainImage.setFillDrawShadow(false);
                        }
                    });
                } else {
                    shadowEnabled = !shadowEnabled;
                    shadowButton.setImageResource(R.drawable.shadow_on);
                    mainImage.post(new Runnable() {
                        @Override
                        public void run() {
                            mainImage.setBorderDrawShadow(true);
                            mainImage.setFillDrawShadow(true);
                        }
                    });
                }
            }
        });


        dataStore = PSApplication.getDataStore();

        // Fonts are read on the UI thread here. A stored font index at or past the list end is
        // reset to 0: with 10 fonts, a stored 12 becomes 0.
        loadFontList();
        if (fonts.size() <= PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT")) {
            PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FONT", "0");
        }
        mainImage.setFont(((FontInfo) fonts.elementAt(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
        textMode = true;
        operation = OperationFactory.create(16);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        // The root view being taller than this layout by more than a third of the display height
        // is taken as the soft keyboard being open; for a 1920 px display the threshold is 640 px.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                // the soft keyboard covers the bottom bar
                bottomBar.setVisibility(heightDiff > displaySize[1] / 3 ? View.GONE : View.VISIBLE);
            }
        });

        categoriesLayout = (RelativeLayout) findViewById(R.id.background_categories);
        categoriesFrame = (FrameLayout) findViewById(R.id.background_categories_frame);
        pageLayout = (RelativeLayout) findViewById(R.id.page_relative);
        gridView = (GridView) findViewById(R.id.grid_view);
        borderMenuLayout = (LinearLayout) findViewById(R.id.text_border_menu_buttons_layout);
        substrateMenuLayout = (LinearLayout) findViewById(R.id.text_substrate_menu_buttons_layout);
        substrateCategoriesLayout = (RelativeLayout) findViewById(R.id.substrate_bg_categories);
        // Makes the initial 50 percent the value that cancel and back restore before any border
        // has been applied.
        borderSizePrevious = borderSizePercent;

        // The alignment button is detached until the text has more than one line; onKey and paste
        // reattach it.
        setAlignmentButtonVisible(false);

        // Selection is restored by both id and position so the saved shape is highlighted when the
        // list first appears.
        Vector dataToAdapt = FontPackManager.getInstance().getItems();
        shapeAdapter = new OptionGridAdapter(this, dataToAdapt, OptionGridAdapter.MODE_SHAPES);
        shapeListView.setAdapter(shapeAdapter);
        shapeAdapter.setSelectedId(shapeTypeId);
        int index = shapeAdapter.getPosition(shapeTypeId);
        shapeAdapter.setSelectedPosition(index);
        shapeListView.setOnItemClickListener(this);
        shapeListView.setScrollContainer(false);
    }

    @Override
    protected final void loadFontsInBackground() {
        // Only a call made while the field is null starts a task. The task clears the field when
        // it opens font selection, so a later call loads again.
        if (fontLoadTask == null) {
            progressDialog.show();
            fontLoadTask = (FontLoadTask) new FontLoadTask().execute();
        }
    }

    /**
     * Replaces fonts with the registry's current list on the calling thread; onCreate calls it on
     * the UI thread.
     */
    protected final void loadFontList() {
        fonts = FontRegistry.getInstance().getFonts();
    }

    /**
     * Every event still goes through normal dispatch, but the method reports it to its caller as
     * not consumed whatever the views did with it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return false;
    }

    /**
     * Unregistering uses the same condition as registering in onCreate, so the receiver is only
     * unregistered when it was registered.
     */
    @Override
    protected void onDestroy() {
        mainImage.clearEntities();
        if (PSApplication.isAddonsEnabled()) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(packReceiver);
        }
        super.onDestroy();
    }

    /**
     * Only ACTION_UP events for single keys and ACTION_MULTIPLE events for composed strings change
     * the text; the back key is left to onKeyDown. Shift keys are consumed without effect.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        // Deleting one character may join the last two lines, so the alignment
                        // button is removed once the text is single-line.
                        mainImage.deleteChars(1);
                        mainImage.isEditing();
                        if (!mainImage.isMultiline()) {
                            setAlignmentButtonVisible(false);
                        }
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        break;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        // A newline makes the text multiline, which brings back the alignment
                        // button.
                        mainImage.insertText("\n");
                        if (mainImage.isMultiline()) {
                            setAlignmentButtonVisible(true);
                        }
                        break;
                    default:
                        char ch = (char) event.getUnicodeChar();
                        // A key without a character (arrows, volume) is left to its own action.
                        if (ch == 0) {
                            return false;
                        }
                        mainImage.insertText(String.valueOf(ch));
                        break;
                }
                handled = true;
            } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                // ACTION_MULTIPLE carries a whole string (for example from an input method),
                // inserted in one step.
                mainImage.insertText(event.getCharacters());
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The back key goes to onBackPressed so the panel-by-panel unwinding runs; other keys go to
     * the base behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Clears the view's entities before the activity is paused.
     */
    @Override
    protected void onPause() {
        mainImage.clearEntities();
        super.onPause();
    }

    /**
     * Clamps the stored font index against the current list again and reapplies that font, then
     * has the view refresh its entries.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fonts.size() <= PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT")) {
            PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FONT", "0");
        }
        mainImage.setFont(((FontInfo) fonts.elementAt(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
        mainImage.invalidateEntries();
    }

    /**
     * Ignored unless RESULT_OK. Code 300 rebuilds the texture adapter so new packs appear; code 33
     * reapplies the stored font index from the current fonts list without reloading it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 300) {
                textureAdapter = new OptionGridAdapter(this, PicframesRepository.getInstance().getTextures(true));
                gridView.setAdapter(textureAdapter);
                refreshTextureGrid();
            } else if (requestCode == 33) {
                mainImage.setFont(((FontInfo) fonts.elementAt(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
            }
        }
    }

    /**
     * Closes the top-most panel in this order: fill categories, border menu, substrate menu,
     * substrate categories, shape list, a standalone color picker, then ends text editing, and
     * finally leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (categoriesFrame.getVisibility() == View.VISIBLE) {
            mainImage.applyChanges();
            hideCategoryPanel();
            resetToMenu();
            configureBottomBar(false, 0, 0, 0, false);
        } else if (borderMenuLayout.getVisibility() == View.VISIBLE) {
            // With the border color picker open, back only closes the picker and returns to the
            // border size slider and buttons.
            if (frameOverlay.isVisible()) {
                mainImage.applyChanges();
                frameOverlay.setVisible(false);
                configureBottomBar(true, 50, R.id.menu_border_size, borderSizePercent, true);
                showBorderButtons();
                updateEditorLayout();
            } else {
                // Otherwise back cancels the border menu: the percent returns to its last applied
                // value, and the width is recomputed now if a border was applied before, or reset
                // through a post otherwise.
                borderSizePercent = borderSizePrevious;
                if (borderApplied) {
                    borderSize = scaleBorderSize(borderSizePercent);
                    postBorderUpdate();
                } else {
                    postBorderReset();
                }
                resetToMenu();
                configureBottomBar(false, 0, 0, 0, false);
                clearPressedButton();
                borderMenuLayout.setVisibility(View.GONE);
            }
        } else if (substrateMenuLayout.getVisibility() == View.VISIBLE) {
            hideSubstrateMenu();
            showMenuButtons();
            clearPressedButton();
        } else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
            hideSubstrateCategories();
            showSubstrateMenu();
            mainImage.applyChanges();
        } else if (shapeListView.getVisibility() == View.VISIBLE) {
            hideShapeList();
            showSubstrateMenu();
        } else if (frameOverlay.isVisible()) {
            // Cancelling the shared picker before committing lets the view apply its changes with
            // the picker closed.
            frameOverlay.getColorPicker().cancel();
            mainImage.applyChanges();
            mainImage.invalidate();
            resetToMenu();
            configureBottomBar(false, 0, 0, 0, false);
        } else if (mainImage != null && mainImage.isEditing()) {
            mainImage.finishEditing();
            setAlignmentButtonVisible(false);
        } else {
            mainImage.clearEntities();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            // Apply follows nearly the same panel order as back, but commits instead of reverting;
            // with no panel open it starts font loading, which ends in the font selection screen.
            case R.id.bottom_bar_apply_button:
                if (categoriesFrame.getVisibility() == View.VISIBLE) {
                    mainImage.applyChanges();
                    hideCategoryPanel();
                    resetToMenu();
                    configureBottomBar(false, 0, 0, 0, false);
                } else if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                    if (frameOverlay.isVisible()) {
                        mainImage.applyChanges();
                        frameOverlay.setVisible(false);
                        configureBottomBar(true, 50, R.id.menu_border_size, borderSizePercent, true);
                        updateEditorLayout();
                        showBorderButtons();
                    } else {
                        // Applying the border menu makes the current percent the new restore point
                        // and sets borderApplied.
                        borderSizePrevious = borderSizePercent;
                        borderMenuLayout.setVisibility(View.GONE);
                        clearPressedButton();
                        hideBorderMenu();
                        resetToMenu();
                        configureBottomBar(false, 0, 0, 0, false);
                        borderApplied = true;
                    }
                } else if (substrateMenuLayout.getVisibility() == View.VISIBLE) {
                    hideSubstrateMenu();
                    showMenuButtons();
                } else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
                    hideSubstrateCategories();
                    showSubstrateMenu();
                    mainImage.applyChanges();
                } else if (shapeListView.getVisibility() == View.VISIBLE) {
                    hideShapeList();
                    showSubstrateMenu();
                } else {
                    loadFontsInBackground();
                }
                break;
            // Cross cancels the border menu by restoring the last applied width, while in the
            // substrate menu or shape list it removes the substrate shape with ShapeType.NONE;
            // every case then clears the pressed button and returns to the main menu.
            case R.id.bottom_bar_cross_button:
                if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                    borderApplied = false;
                    borderSizePercent = borderSizePrevious;
                    postBorderReset();
                    if (frameOverlay.isVisible()) {
                        frameOverlay.setVisible(false);
                    }
                    configureBottomBar(false, 0, 0, 0, false);
                    hideBorderMenu();
                } else if (substrateMenuLayout.getVisibility() == View.VISIBLE) {
                    mainImage.setDrawFigureShapeType(ShapeType.NONE);
                    hideSubstrateMenu();
                } else if (shapeListView.getVisibility() == View.VISIBLE) {
                    mainImage.setDrawFigureShapeType(ShapeType.NONE);
                    hideShapeList();
                    showMenuButtons();
                    configureBottomBar(false, 0, 0, 0, false);
                }
                clearPressedButton();
                resetToMenu();
                break;
            // The current text is passed along, and the result arrives with request code 33.
            case R.id.menu_font_style:
                intent = new Intent(this, TextEditorFontSelectionActivity.class);
                intent.putExtra("text", mainImage.getText());
                startActivityForResult(intent, 33);
                break;
            case R.id.menu_align_vertical:
                mainImage.alignVertically();
                break;
            case R.id.menu_align_horizontal:
                mainImage.alignHorizontally();
                break;
            // Both angle buttons reset the rotation first and then set an absolute angle, 0 or 90
            // degrees.
            case R.id.menu_zero_angle:
                mainImage.resetRotation();
                mainImage.setAngle(0.0F);
                mainImage.invalidate();
                break;
            case R.id.menu_straight_angle:
                mainImage.resetRotation();
                mainImage.setAngle(90.0F);
                mainImage.invalidate();
                break;
            // Shows the texture grid around the current fill texture with the fill texture
            // transparency slider.
            case R.id.menu_category_texture:
                hideFrameOverlay();
                selectCategoryButton(view.getId());
                setupTextureGrid(selectedTextureCategory);
                showCategoryPanel();
                configureBottomBar(true, 50, R.id.menu_fill_texture, textureAlphaPercent, false);
                break;
            case R.id.menu_category_color:
                selectCategoryButton(view.getId());
                hideTextureGrid();
                openFillColorPicker();
                configureBottomBar(true, 50, R.id.menu_fill_color, fillColorPercent, false);
                break;
            // drawType is set before each select* call because those methods save
            // drawType.ordinal().
            case R.id.substrate_fill_color:
                drawType = DrawType.COLOR;
                selectSubstrateColor();
                break;
            case R.id.substrate_fill_texture:
                drawType = DrawType.IMAGE;
                selectSubstrateTexture();
                break;
            case R.id.substrate_fill_blur:
                drawType = DrawType.BLUR;
                selectSubstrateBlur();
                break;
            // With no fill texture chosen (-1) the color picker opens; otherwise the texture grid
            // opens on the current fill texture.
            case R.id.menu_fill:
                mainImage.clearEntities();
                if (selectedTextureCategory == -1) {
                    selectCategoryButton(R.id.menu_category_color);
                    showCategoryPanel();
                    hideTextureGrid();
                    openFillColorPicker();
                    configureBottomBar(true, 50, R.id.menu_fill_color, fillColorPercent, false);
                    break;
                }
                selectCategoryButton(R.id.menu_category_texture);
                hideFrameOverlay();
                setupTextureGrid(selectedTextureCategory);
                showCategoryPanel();
                configureBottomBar(true, 50, R.id.menu_fill_texture, textureAlphaPercent, false);
                break;
            case R.id.menu_substrate:
                hideMenuButtons();
                showSubstrateMenu();
                break;
            case R.id.menu_border:
                // the border must stay distinguishable from the fill
                if (borderColor == fillColor) {
                    frameOverlay.getColorPicker();
                    borderColor = FrameColorUtils.getContrastColor(borderColor);
                    PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(borderColor));
                }
                // Each opening recomputes the width from the percent and posts it, so the view
                // matches the slider shown; a zero percent is raised to 50 first.
                hideMenuButtons();
                borderMenuLayout.setVisibility(View.VISIBLE);
                if (borderSizePercent == 0) {
                    borderSizePercent = 50;
                }
                configureBottomBar(true, 50, R.id.menu_border_size, borderSizePercent, true);
                borderSize = scaleBorderSize(borderSizePercent);
                showBorderButtons();
                postBorderUpdate();
                break;
            // The index of the picked item in the font_alignment array is passed to
            // setFontAlignment.
            case R.id.menu_font_alignment:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.font_alignment));
                builder.setItems(getResources().getStringArray(R.array.font_alignment), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mainImage.setFontAlignment(item);
                        mainImage.invalidate();
                    }
                });
                alignmentDialog = builder.create();
                alignmentDialog.show();
                break;
            // While the border color picker is open, the border color and size buttons are hidden
            // and the slider controls border transparency; showBorderButtons brings the buttons
            // back when the picker closes.
            case R.id.menu_border_color:
                openFramePicker(borderColor, borderColorListener);
                clearPressedButton();

                ImageView borderColorView = (ImageView) findViewById(R.id.menu_border_color);
                borderColorView.setVisibility(View.GONE);

                ImageView borderSizeView = (ImageView) findViewById(R.id.menu_border_size);
                borderSizeView.setVisibility(View.GONE);

                configureBottomBar(true, 50, R.id.menu_border_transparency, borderAlphaPercent, false);
                mainImage.clearEntities();
                break;
            case R.id.menu_border_size:
                configureBottomBar(true, 50, R.id.menu_border_size, borderSizePercent, true);
                break;
            // Opens the substrate categories and reopens the picker for the current draw type, so
            // the last used fill mode is shown first.
            case R.id.menu_substrate_fill:
                hideSubstrateMenu();
                mainImage.enableModification();
                substrateCategoriesLayout.setVisibility(View.VISIBLE);
                configureBottomBar(false, 0, 0, 0, false);
                switch (drawType) {
                    case BLUR:
                        selectSubstrateBlur();
                        break;
                    case IMAGE:
                        selectSubstrateTexture();
                        break;
                    case COLOR:
                        selectSubstrateColor();
                        break;
                    default:
                        break;
                }
                break;
            // Reopens the shape list on the saved shape, with a bottom bar that has a cross button
            // and no slider.
            case R.id.menu_substrate_shape:
                hideSubstrateMenu();
                mainImage.enableModification();
                shapeAdapter.setSelectedId(shapeTypeId);
                shapeListView.setVisibility(View.VISIBLE);
                selectShape(shapeTypeId);
                configureBottomBar(false, 0, 0, 0, true);
                break;
            case R.id.paste_text_view:
                // Pasted text may contain line breaks, so the alignment button is offered
                // afterwards; the paste view is hidden once used.
                if (getClipboardText() != null) {
                    mainImage.insertText(getClipboardText());
                }
                if (mainImage.isMultiline()) {
                    setAlignmentButtonVisible(true);
                }
                mainImage.alignHorizontally();
                pasteTextView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the previously chosen category button to its normal icon and shows the pressed icon
     * on the new one; only the texture and color category ids have icons.
     */
    private void selectCategoryButton(int id) {
        if (selectedCategoryView != null) {
            if (selectedCategoryView.getId() == R.id.menu_category_texture) {
                selectedCategoryView.setImageResource(R.drawable.i_textura_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_color) {
                selectedCategoryView.setImageResource(R.drawable.i_color_normal);
            }
        }
        selectedCategoryView = (ImageView) findViewById(id);
        if (id == R.id.menu_category_texture) {
            selectedCategoryView.setImageResource(R.drawable.i_textura_pressed);
        } else if (id == R.id.menu_category_color) {
            selectedCategoryView.setImageResource(R.drawable.i_color_pressed);
        }
    }

    /**
     * Uses the content ClipboardManager on Honeycomb and later and the older text ClipboardManager
     * before that; returns null when the clipboard has no text.
     */
    private String getClipboardText() {
        String tmpString = null;
        if (PSApplication.isHoneycombOrLater()) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getText() != null) {
                tmpString = clipboard.getText().toString();
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getText() != null) {
                tmpString = clipboard.getText().toString();
            }
        }
        return tmpString;
    }

    /**
     * Redraws the substrate with the current color and the saved shape each time the substrate
     * menu opens.
     */
    private void showSubstrateMenu() {
        mainImage.enableModification();
        substrateMenuLayout.setVisibility(View.VISIBLE);
        mainImage.setBackgroundColor(substrateColor);
        selectShape(shapeTypeId);
        configureBottomBar(false, 0, 0, 0, true);
    }

    /**
     * Only acts while the border menu is visible, so closing a non-border picker does not reveal
     * the border buttons.
     */
    public final void showBorderButtons() {
        if (borderMenuLayout != null && borderMenuLayout.getVisibility() == View.VISIBLE) {
            ImageView borderColorView = (ImageView) findViewById(R.id.menu_border_color);
            borderColorView.setVisibility(View.VISIBLE);
            ImageView borderSizeView = (ImageView) findViewById(R.id.menu_border_size);
            borderSizeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In the border menu only the color picker closes and the border size slider returns;
     * otherwise every fill and substrate panel closes. Both paths resize page_relative back to the
     * strip.
     */
    @Override
    public final void closeActivePanels() {
        if (borderMenuLayout.getVisibility() == View.VISIBLE) {
            frameOverlay.setVisible(false);
            configureBottomBar(true, 50, R.id.menu_border_size, borderSizePercent, true);
            showBorderButtons();
        } else {
            resetToMenu();
            hideCategoryPanel();
            hideSubstrateCategories();
        }
        updateEditorLayout();
    }

    public final boolean hasTextContent() {
        return mainImage.hasText();
    }

    public final void clearTextEditor() {
        mainImage.clearEntities();
    }

    /**
     * Only the fill category panel or the border color picker is closed here; other open panels
     * stay as they are.
     */
    public final void handleBackNavigation() {
        if (categoriesFrame.getVisibility() == View.VISIBLE) {
            hideCategoryPanel();
            resetToMenu();
            configureBottomBar(false, 0, 0, 0, false);
        } else if (borderMenuLayout.getVisibility() == View.VISIBLE) {
            if (frameOverlay.isVisible()) {
                frameOverlay.setVisible(false);
                configureBottomBar(false, 0, 0, 0, false);
            }
        }
    }

    /**
     * Shown only when the paste view is hidden and the clipboard holds non-empty text. It is
     * placed above the text when there is room, else below it: with a 48 px view and a text top of
     * 200 it sits at 152, while with a top of 30 it goes to the text bottom plus twice the
     * padding. Its left edge is raised to the view's minimum text left, and the phone vibrates for
     * 100 ms.
     */
    @Override
    public final void showPasteButton() {
        String paste = getClipboardText();
        if (mainImage == null || pasteTextView.getVisibility() != View.GONE || paste == null || paste.length() <= 0) {
            return;
        }
        pasteTextView.setVisibility(View.VISIBLE);
        mainImage.getBottom();
        int top = mainImage.getTextTop();
        if (top > context.getResources().getDimensionPixelSize(R.dimen.paste_text_view_height)) {
            top -= context.getResources().getDimensionPixelSize(R.dimen.paste_text_view_height);
        } else {
            top = mainImage.getTextBottom()
                    + context.getResources().getDimensionPixelSize(R.dimen.paste_text_padding) * 2;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
        int left = mainImage.getTextLeft();
        if (left < mainImage.getMinTextLeft()) {
            left = mainImage.getMinTextLeft();
        }
        params.setMargins(left, top, 0, 0);
        pasteTextView.setLayoutParams(params);
        Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100L);
    }

    /**
     * Resolves shapeTypeId through shapeAdapter, so shapeAdapter must be set before this runs.
     */
    final void applyShapeType() {
        ShapeType shape = shapeTypeAt(shapeTypeId);
        mainImage.setDrawFigureShapeType(shape);
    }

    /**
     * Rebuilds the bar from nothing on each call: a cross button when showLock is set, the four
     * angle and alignment buttons when neither flag is set, a slider or spacer in portrait (the
     * slider also in landscape when showSeek is set), and the apply button last. moveId is the
     * slider id that onScrollBarChanged dispatches on, and offset is the percent shown.
     */
    private void configureBottomBar(boolean showSeek, int progress,
                                    int moveId, int offset, boolean showLock) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        if (showLock) {
            bottomBar.addCrossButton();
        }
        if (!showLock && !showSeek) {
            bottomBar.addZeroAngleButton();
            bottomBar.addStraightAngleButton();
            bottomBar.addAlignVerticalButton();
            bottomBar.addAlignHorizontalButton();
        }
        if (!PSApplication.isLandscape() || showSeek) {
            if (!showSeek) {
                bottomBar.addSpace();
            } else {
                bottomBar.addScrollBar(progress, moveId, offset);
            }
        }
        bottomBar.addApplyButton();
    }

    /**
     * The button is detached from and reattached to the menu row rather than hidden, with a weight
     * sum of 6 while it is present and 5 while it is not; the parent checks make repeated calls
     * with the same value do nothing. The first call finds and keeps the view while it is still in
     * the layout.
     */
    public final void setAlignmentButtonVisible(boolean visible) {
        if (alignmentButton == null) {
            alignmentButton = (ImageView) findViewById(R.id.menu_font_alignment);
        }
        if (visible && alignmentButton.getParent() == null) {
            LinearLayout menuButtonsView = (LinearLayout) findViewById(R.id.text_editor_menu_buttons_layout);
            menuButtonsView.setWeightSum(6.0F);
            menuButtonsView.addView(alignmentButton);
        }
        if (!visible && alignmentButton.getParent() != null) {
            LinearLayout menuButtonsView = (LinearLayout) findViewById(R.id.text_editor_menu_buttons_layout);
            menuButtonsView.setWeightSum(5.0F);
            menuButtonsView.removeView(alignmentButton);
        }
    }
}
