/*
 * Exercises the inline text editor over a photo. start puts a solid 400 by 300 bitmap into
 * PSApplication, launches the start screen, taps Inline text and types keys into the
 * TextEditorComponent. The helpers act as a user would, through menu clicks, the bottom bar's
 * sliders, taps on the colour picker, list item clicks and back presses, each followed by idling
 * the main looper. Tests then read the component's fields and the TEXT_EDITOR_ settings to see
 * what each panel changed, and which stored values come back at the next start.
 */
package com.ixlevia.photostudio.visual.components;

import static com.ixlevia.photostudio.visual.components.TextEditorTest.count;
import static com.ixlevia.photostudio.visual.components.TextEditorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.FontInfo;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.StartAppTest;
import com.ixlevia.photostudio.visual.TextEditorFontSelectionActivity;
import com.ixlevia.picframes.utils.PicframesRepository;
import com.ixlevia.picframes.visual.components.frames.FrameColorUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The inline text editor (TextEditorController), opened over the photo by the main screen's Inline text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class InlineTextEditorTest {

    /**
     * The photo's colour, counted in screenshots to show that the photo stays visible.
     */
    private static final int PHOTO = 0xFF2E7D32;
    private Activity main;
    /**
     * The editor view, found again at each start; tests read its fields directly.
     */
    private TextEditorComponent text;

    @After
    public void forgetPhoto() {
        PSApplication.getInstance().setPhoto(null);
    }

    /** Starts the app on a green photo, presses Inline text and types the keys. */
    private void start(int... keys) throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        // Set before launch, so the start screen opens with a photo.
        PSApplication.getInstance().setPhoto(new AppDataStore(photo));
        main = StartAppTest.launch();
        click(R.id.inline_text);
        text = main.findViewById(R.id.text_editor_view);
        keys(keys);
    }

    private void keys(int... codes) {
        // Takes focus first, so key events dispatched to the activity reach the editor.
        text.requestFocus();
        for (int code : codes) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void back() {
        main.onBackPressed();
        idle();
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    /** Moves the bottom bar's slider to a percent, as the user does. */
    private void slide(int id, int percent) {
        CustomScrollBar bar = main.findViewById(R.id.configuration_component_layout).findViewById(id);
        // The SeekBar is the bar's second child; a percent is sent as percent - 50, so 50 sends 0
        // and 100 sends 50.
        bar.onProgressChanged((SeekBar) bar.getChildAt(1), percent - 50, true);
        idle();
    }

    /** Taps a swatch of the open colour picker (the last view of root_layout) and returns its colour. */
    private int pick(float fx, float fy) {
        ViewGroup root = main.findViewById(R.id.root_layout);
        FrameColorUtils picker = (FrameColorUtils) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, picker.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at a fraction of the picker's size picks the swatch there; (0.05, 0.9)
        // is near the bottom left.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, fx * picker.getWidth(), fy * picker.getHeight(), 0));
        idle();
        return picker.getColor();
    }

    private void item(int listId, int position, int id) {
        AdapterView list = main.findViewById(listId);
        // Builds a fresh row view for the position and clicks it; the id argument is the row id,
        // here a texture index or R.id.more_textures.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
        idle();
    }

    private static int setting(String key) {
        // Keys get the TEXT_EDITOR_ prefix, so setting("FILL_COLOR") reads TEXT_EDITOR_FILL_COLOR.
        return PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_" + key);
    }

    private static void store(String key, int value) {
        // Stored as a string, which setting reads back through getInt.
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_" + key, String.valueOf(value));
    }

    private static int texturePixel(int id) {
        return PicframesRepository.getInstance().getTexture(id).loadThumbnail().getPixel(0, 0);
    }

    @Test
    public void keysTypeEnterAndDelete() throws Exception {
        start(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER);
        // The alignment menu shows once the text has a second line, and hides again after delete
        // removes the newline.
        assertEquals("hi\n", text.getText());
        assertEquals(View.VISIBLE, shown(R.id.menu_font_alignment));
        keys(KeyEvent.KEYCODE_DEL);
        assertEquals("hi", text.getText());
        assertEquals(View.GONE, shown(R.id.menu_font_alignment));
    }

    @Test
    public void fillColourAndTextureWithTheirSlidersAndTheTextureStaysUnderABorder() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_fill);
        int color = pick(0.05f, 0.9f);
        assertEquals(color, setting("FILL_COLOR"));
        slide(R.id.menu_fill_color, 50);
        // At 50 percent the alpha byte becomes 0x7F, 127 of 255, and the RGB part is kept.
        assertEquals(color & 0xFFFFFF | 0x7F000000, text.fillColor);
        click(R.id.text_menu_category_texture);
        item(R.id.grid_view, 3, 3);
        // Grid item 3 must load the same bitmap as texture 3 in PicframesRepository.
        assertEquals(texturePixel(3), text.fillTexture.getPixel(0, 0));
        slide(R.id.menu_fill_texture, 50);
        assertEquals(127, text.textureAlpha);
        back();
        click(R.id.menu_border);
        TextEditorTest.draw(text);
        // Opening the border panel and drawing must leave the texture fill in place.
        assertNotNull(text.fillTexture);
    }

    private void texture3() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_fill);
        click(R.id.text_menu_category_texture);
        item(R.id.grid_view, 3, 3);
    }

    @Test
    public void aColourPickedAfterATextureReplacesIt() throws Exception {
        texture3();
        click(R.id.text_menu_category_color);
        pick(0.05f, 0.9f);
        TextEditorTest.draw(text);
        // A colour picked after a texture clears fillTexture.
        assertNull(text.fillTexture);
    }

    @Test
    public void aNewOpeningDrawsNoTextureOfTheLast() throws Exception {
        texture3();
        back();
        back();
        back();
        click(R.id.inline_text);
        keys(KeyEvent.KEYCODE_A);
        TextEditorTest.draw(text);
        // After backing out and opening the editor again, the new text must be drawn without the
        // previous texture.
        assertNull(text.fillTexture);
    }

    @Test
    public void borderSizeColourAndTransparencyWithApplyCrossAndBack() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_border);
        slide(R.id.menu_border_size, 100);
        // The size slider gives 0.15 at 100 percent and 0.075 at 50.
        assertEquals(0.15f, text.borderSize, 1e-6f);
        click(R.id.bottom_bar_apply_button);
        click(R.id.menu_border);
        slide(R.id.menu_border_size, 50);
        assertEquals(0.075f, text.borderSize, 1e-6f);
        back();
        // Back returns to the last applied size, 0.15; the cross sets it to 0, but reopening the
        // panel brings 0.15 back.
        assertEquals(0.15f, text.borderSize, 1e-6f);
        click(R.id.menu_border);
        slide(R.id.menu_border_size, 50);
        click(R.id.bottom_bar_cross_button);
        assertEquals(0f, text.borderSize, 0f);
        click(R.id.menu_border);
        assertEquals(0.15f, text.borderSize, 1e-6f);
        back();

        click(R.id.menu_border);
        click(R.id.menu_border_color);
        int color = pick(0.6f, 0.5f);
        assertEquals(color, text.borderColor);
        assertEquals(color, setting("BORDER_COLOR"));
        slide(R.id.menu_border_transparency, 50);
        // Transparency at 50 percent replaces the alpha with 0x7F and keeps the picked RGB.
        assertEquals(color & 0xFFFFFF | 0x7F000000, text.borderColor);
        back();
        assertEquals(View.VISIBLE, shown(R.id.menu_border_color));
    }

    @Test
    public void shadowGravityDialogAngleAndAlignButtons() throws Exception {
        start(KeyEvent.KEYCODE_A);
        // Shadows start on for both fill and border; one tap on the shadow menu turns both off.
        assertTrue(text.fillShadow && text.borderShadow);
        click(R.id.menu_shadow);
        assertFalse(text.fillShadow || text.borderShadow);
        // Each alignment is chosen in the dialog by index, and fontAlignment must take that index.
        for (int which : new int[] { 0, 2, 1 }) {
            click(R.id.menu_font_alignment);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            assertEquals(which, text.fontAlignment);
        }
        click(R.id.menu_straight_angle);
        assertEquals(90f, text.angle, 0f);
        click(R.id.menu_zero_angle);
        assertEquals(0f, text.angle, 0f);
        // Moves the text off centre first; after both align buttons, the text box's centre must be
        // within half a pixel of the photo rect's centre.
        text.textX = text.textY = 10;
        click(R.id.menu_align_horizontal);
        click(R.id.menu_align_vertical);
        assertEquals(text.photoRect.centerX(), text.getTextBox().centerX(), 0.5f);
        assertEquals(text.photoRect.centerY(), text.getTextBox().centerY(), 0.5f);
    }

    @Test
    public void substrateShapeColourTextureAndBlur() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_substrate);
        click(R.id.menu_substrate_shape);
        item(R.id.horizontal_list_view, 2, 2);
        assertEquals(ShapeType.ROUNDED_RECTANGLE, text.shapeType);
        // Shape item 2 is ROUNDED_RECTANGLE and is stored as 2.
        assertEquals(2, setting("SUBSTRATE_SHAPE_TYPE"));
        click(R.id.bottom_bar_apply_button);
        click(R.id.menu_substrate_fill);
        int color = pick(0.3f, 0.5f);
        assertEquals(color, text.substrateColor);
        slide(R.id.menu_substrate_alpha, 50);
        assertEquals(127, text.substrateAlpha);
        click(R.id.substrate_fill_texture);
        item(R.id.grid_view, 4, 4);
        assertEquals(DrawType.IMAGE, text.drawType);
        assertEquals(texturePixel(4), text.substrateTexture.getPixel(0, 0));
        click(R.id.substrate_fill_blur);
        slide(R.id.menu_substrate_fill_blur, 80);
        assertEquals(DrawType.BLUR, text.drawType);
        // The blur slider at 80 percent switches the backing to BLUR with a blur count of 30.
        assertEquals(30, text.blurCount);
    }

    @Test
    public void backingTextureAfterColourThenBackHidesItsGrid() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_substrate);
        click(R.id.menu_substrate_fill);
        click(R.id.substrate_fill_texture);
        back();
        // Backing out of the texture choice hides its grid.
        assertEquals(View.GONE, shown(R.id.grid_view));
    }

    @Test
    public void fontScreenSetsTheFont() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_font_style);
        Intent fonts = shadowOf(main).getNextStartedActivityForResult().intent;
        // The font screen receives the current text as the extra "text".
        assertEquals("a", fonts.getStringExtra("text"));
        Activity screen = Robolectric.buildActivity(TextEditorFontSelectionActivity.class, fonts).setup().get();
        AdapterView list = (AdapterView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Picks row 2 with a null view; the screen's result code comes back with no data, and the
        // typeface must be font 2 of FontRegistry.
        list.performItemClick(null, 2, 2);
        shadowOf(main).receiveResult(fonts, shadowOf(screen).getResultCode(), null);
        assertEquals(((FontInfo) FontRegistry.getInstance().getFonts().get(2)).getTypeface(), text.fillPaint.getTypeface());
    }

    @Test
    public void moreTexturesOpensTheStoreWhoseResultRebuildsTheGrid() throws Exception {
        start();
        click(R.id.menu_substrate);
        click(R.id.menu_substrate_fill);
        click(R.id.substrate_fill_texture);
        AdapterView grid = main.findViewById(R.id.grid_view);
        // The last grid item is the more-textures entry; clicking it asks for the add-ons screen
        // with packtype 300.
        item(R.id.grid_view, grid.getAdapter().getCount() - 1, R.id.more_textures);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(300, intent.getIntExtra("packtype", 0));
        Activity addOns = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, intent).setup().get();
        Object adapter = grid.getAdapter();
        shadowOf(main).receiveResult(intent, shadowOf(addOns).getResultCode(), null);
        // A result from the add-ons screen must give the grid a new adapter.
        assertNotSame(adapter, grid.getAdapter());
    }

    @Test
    public void storedSettingsComeBackAtStartAndAPercentOf0ReadsAs100() throws Exception {
        store("FILL_COLOR", 0xFF00FF00);
        store("FILL_COLOR_PERCENT", 60);
        store("BORDER_COLOR", 0xFFFF0000);
        store("BORDER_SIZE_PERCENT", 100);
        store("SUBSTRATE_FILL_COLOR", 0xFFFFFF00);
        store("SUBSTRATE_SHAPE_TYPE", 3);
        store("SUBSTRATE_DRAW_TYPE", 1);
        store("SUBSTRATE_TEXTURE_ID", 2);
        store("FONT", 2);
        start();
        // 60 percent of 255 is 153, 0x99, so the stored pure green comes back with alpha 0x99.
        assertEquals(0x9900FF00, text.fillColor);
        assertEquals(255, text.textureAlpha);
        assertEquals(0xFFFF0000, text.borderColor);
        assertEquals(0.15f, text.borderSize, 1e-6f);
        assertEquals(0xFFFFFF00, text.substrateColor);
        // Stored shape 3 reads back as OVAL and draw type 1 as IMAGE.
        assertEquals(ShapeType.OVAL, text.shapeType);
        assertEquals(DrawType.IMAGE, text.drawType);
        assertEquals(texturePixel(2), text.substrateTexture.getPixel(0, 0));
        assertEquals(((FontInfo) FontRegistry.getInstance().getFonts().get(2)).getTypeface(), text.fillPaint.getTypeface());
        // A stored percent of 0 is read as 100, so the alpha stays 0xFF.
        store("FILL_COLOR_PERCENT", 0);
        start();
        assertEquals(0xFF00FF00, text.fillColor);
    }

    @Test
    public void backUnwindsThePanelsThenClearsTheTextThenClosesTheEditor() throws Exception {
        start(KeyEvent.KEYCODE_A);
        click(R.id.menu_substrate);
        click(R.id.menu_substrate_shape);
        // Each back closes one level: the shape list, then the fill categories, then the backing
        // menu. Back on the main menu then empties the text with the editor still open. Apply
        // closes the editor, and only the next back finishes the activity.
        back();
        assertEquals(View.GONE, shown(R.id.horizontal_list_view));
        click(R.id.menu_substrate_fill);
        back();
        assertEquals(View.GONE, shown(R.id.substrate_bg_categories_layout));
        assertEquals(View.VISIBLE, shown(R.id.text_substrate_menu_buttons_layout));
        back();
        assertEquals(View.VISIBLE, shown(R.id.text_editor_menu_buttons_layout));
        back();
        assertEquals("", text.getText());
        assertEquals(View.VISIBLE, shown(R.id.root_layout));
        click(R.id.bottom_bar_apply_button);
        assertEquals(View.GONE, shown(R.id.root_layout));
        assertTrue(main.findViewById(R.id.open).isShown());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withAlphaKeepsTheColourAndSetsTheAlpha() {
        // 128 is 0x80 in the top byte; the RGB 0x112233 is kept.
        assertEquals(0x80112233, TextEditorController.withAlpha(128, 0xFF112233));
    }

    @Test
    public void textAndItsStylesAreDrawnOverThePhoto() throws Exception {
        start(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I);
        click(R.id.menu_border);
        slide(R.id.menu_border_size, 100);
        click(R.id.bottom_bar_apply_button);
        Bitmap screen = StartAppTest.screenshot(main, "inline-text-editor.png");
        // The screen is 480 by 800, 384000 pixels; the photo colour must fill over 100000 of them,
        // and each of three other colours must reach the count checked below.
        assertTrue(count(screen, PHOTO, 4) > 100000);
        assertTrue(count(screen, 0xFF3F51B5, 4) > 2000);
        assertTrue(count(screen, Color.WHITE, 4) > 100);
        assertTrue(count(screen, -44204, 4) > 100);
        click(R.id.menu_fill);
        // Saves a screenshot with the fill panel open; nothing is asserted on it.
        StartAppTest.screenshot(main, "inline-text-fill.png");
    }
}
