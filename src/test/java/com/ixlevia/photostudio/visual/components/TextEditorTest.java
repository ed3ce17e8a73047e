/*
 * Drives the photo text editor end to end under Robolectric. Each test puts a solid green photo in
 * the application, launches the main screen, taps its Text button and builds the editor from the
 * intent that tap recorded. Helpers type with key events, tap views at fractions of their size,
 * drag bottom-bar sliders and tap swatches of the overlaid colour picker, idling the main looper
 * after each step so posted work has run. Results are read from the editor view's fields, from
 * integers in the application's settings, and from pixel counts of drawn bitmaps. Calling start
 * again reuses the main screen and opens a fresh editor, which is how settings carried to the next
 * run are checked.
 */
package com.ixlevia.photostudio.visual.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.FontInfo;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontRegistry;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.StartAppTest;
import com.ixlevia.photostudio.visual.TextEditorActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The text editor, opened by the main screen's Text button on a photo in the data store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class TextEditorTest {

    /**
     * Opaque colour the test photo is filled with; the screenshot test counts it to confirm the
     * photo is drawn under the text.
     */
    private static final int PHOTO = 0xFF2E7D32;
    /**
     * Main screen launched by the first start call of a test; later calls reuse it, so it must be
     * null at the start of each test, which holds because JUnit builds a new instance per test
     * method.
     */
    private Activity main;
    /**
     * Controller of the editor opened by the latest start call; tests use it to destroy that
     * editor.
     */
    private ActivityController<TextEditorActivity> editor;
    private TextEditorActivity tea;
    /**
     * The editor's drawing surface (id mainImage); assertions read its public fields such as
     * fillColor, borderSize and shapeType.
     */
    private TextEditorView text;

    /**
     * Clears the photo that start put on the shared application object, so it does not carry over
     * into the next test.
     */
    @After
    public void forgetPhoto() {
        PSApplication.getInstance().setPhoto(null);
    }

    /**
     * Runs every task queued on the main looper up to the current clock, so that work the editor
     * posts has finished before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app on a green photo (once), taps Text and starts the editor it asked for. */
    private void start() throws Exception {
        // The photo and main screen are set up once per test; a second start only taps Text again
        // and opens a new editor over the same settings.
        if (main == null) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO);
            // The photo must be in the application before launch, because the main screen and the
            // editor it opens take their picture from there.
            PSApplication.getInstance().setPhoto(new AppDataStore(photo));
            main = StartAppTest.launch();
        }
        main.findViewById(R.id.text).performClick();
        // The click does not open the editor by itself; Robolectric records the started intent,
        // and the editor is built from that intent so it receives the same extras a device would
        // pass.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the new activity through create, start and resume, so its views exist before
        // idle runs its posted tasks.
        editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup();
        tea = editor.get();
        idle();
        text = tea.findViewById(R.id.mainImage);
    }

    private void click(int id) {
        tea.findViewById(id).performClick();
        idle();
    }

    /**
     * Focus is requested first so that the key events reach the text view as they would from a
     * keyboard.
     */
    private void keys(int... codes) {
        text.requestFocus();
        for (int code : codes) {
            // Only ACTION_UP events are sent, one per key code, so typing here relies on the view
            // acting on key release; for example H, I, ENTER gives the text "hi\n".
            text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0, so the event
        // carries no modifier keys.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A tap on the view at fractions of its size. */
    private void tap(View view, float fx, float fy) {
        // Fractions are turned into view pixels, e.g. fx 0.05 on a 480 px wide view is x 24; the
        // DOWN and UP at the same point form a tap with no movement.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fx * view.getWidth(), fy * view.getHeight()));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, fx * view.getWidth(), fy * view.getHeight()));
        // Idling after the UP lets click handlers and redraws that the view posts take effect
        // before the caller checks them.
        idle();
    }

    /** Drags the bottom bar's slider to a fraction of its track. */
    private void slide(int id, float fraction) {
        // The slider is looked up inside the bottom configuration area by the id of its
        // CustomScrollBar, then its SeekBar child is found by type.
        CustomScrollBar bar = tea.findViewById(R.id.configuration_component_layout).findViewById(id);
        SeekBar seek = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof SeekBar) {
                // The loop keeps the last SeekBar child; when the bar has none, seek stays null
                // and the next line throws a NullPointerException.
                seek = (SeekBar) bar.getChildAt(i);
            }
        }
        // Maps the fraction onto the track between the paddings: width 300 with 20 px padding each
        // side and fraction 0.5 gives 20 + 0.5 × 260 = 150.
        float x = seek.getPaddingLeft() + fraction * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
        // The pixel position is turned back into a fraction of the full width for tap, here 150 /
        // 300 = 0.5, tapped at mid-height.
        tap(seek, x / seek.getWidth(), 0.5f);
    }

    /** The colour picker the editor lays over its screen. */
    private FrameColorUtils picker() {
        // The picker is searched only among the direct children of the root layout, where the
        // editor adds it.
        ViewGroup root = tea.findViewById(R.id.root_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FrameColorUtils) {
                return (FrameColorUtils) root.getChildAt(i);
            }
        }
        // null means the picker has not been added yet; pick then fails with a
        // NullPointerException on getVisibility.
        return null;
    }

    /** Taps a swatch of the open picker and returns its colour. */
    private int pick(float fx, float fy) {
        FrameColorUtils picker = picker();
        // The picker must be shown before the tap, so a tap on a hidden picker cannot pass by
        // accident.
        assertEquals(View.VISIBLE, picker.getVisibility());
        tap(picker, fx, fy);
        // Tests compare this colour with the editor's field and the stored setting to prove the
        // pick reached both.
        return picker.getColor();
    }

    /**
     * Reads a setting as an int; the store helper further down writes values as decimal strings.
     */
    private static int setting(String key) {
        return PSApplication.getInstance().getSettings().getInt(key);
    }

    static Bitmap draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out; a width
        // or height of 0 makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The number of opaque pixels whose channels are each within tolerance of the colour's. */
    public static int count(Bitmap bitmap, int color, int tolerance) {
        // Counts over every pixel, so the cost grows with the bitmap area.
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts only with alpha 255 and each of red, green and blue within
                // tolerance, inclusive. With white and tolerance 0x30, 0xFFF0F0F0 counts
                // (differences 15); 0x80FFFFFF never does, being translucent. Tolerance 0 needs an
                // exact match.
                n += p >>> 24 == 255 && Math.abs(Color.red(p) - Color.red(color)) <= tolerance
                        && Math.abs(Color.green(p) - Color.green(color)) <= tolerance
                        && Math.abs(Color.blue(p) - Color.blue(color)) <= tolerance ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void keysTypeTextAndPasteComesFromTheClipboard() throws Exception {
        start();
        // Before typing, nothing pure white is drawn on the green photo, so the white pixels
        // counted later come from the typed text.
        assertEquals(0, count(draw(text), Color.WHITE, 0));
        keys(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER);
        // Enter adds a newline to the text rather than closing editing.
        assertEquals("hi\n", text.getText());
        // The alignment button exists while the text has two lines and is removed again once the
        // newline is deleted.
        assertNotNull(tea.findViewById(R.id.menu_font_alignment));
        keys(KeyEvent.KEYCODE_DEL);
        assertEquals("hi", text.getText());
        assertNull(tea.findViewById(R.id.menu_font_alignment));
        assertTrue(count(draw(text), Color.WHITE, 0) > 100);

        ((ClipboardManager) tea.getSystemService(Context.CLIPBOARD_SERVICE)).setText("yo");
        // A DOWN with no UP, followed by letting the clock pass the long-press timeout plus 100
        // ms, makes the view see a long press.
        text.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        View paste = tea.findViewById(R.id.paste_text_view);
        assertEquals(View.VISIBLE, paste.getVisibility());
        paste.performClick();
        // The clipboard text is added after the existing text, and the paste option hides once
        // used.
        assertEquals("hiyo", text.getText());
        assertEquals(View.GONE, paste.getVisibility());
    }

    @Test
    public void fillTakesPickedColourWithSliderAlpha() throws Exception {
        start();
        // Typing a letter first gives the editor text to style before the fill menu opens.
        keys(KeyEvent.KEYCODE_A);
        click(R.id.menu_fill);
        // The fill menu opens its category row, and the colour picker shows without a category
        // tap.
        assertEquals(View.VISIBLE, tea.findViewById(R.id.background_categories).getVisibility());
        // A swatch near the bottom-left corner is picked; the test works with whatever colour it
        // returns rather than a fixed value.
        int color = pick(0.05f, 0.9f);
        assertEquals(color, text.fillColor);
        // The pick is stored right away in TEXT_EDITOR_FILL_COLOR, which is what
        // choicesComeBackOnTheNextStart relies on.
        assertEquals(color, setting("TEXT_EDITOR_FILL_COLOR"));
        slide(R.id.menu_fill_color, 0);
        // The slider's low end keeps the RGB and sets alpha to 0x7F (127): a pick of 0xFF123456
        // becomes 0x7F123456. The high end gives back the full 0xFF alpha.
        assertEquals(color & 0xFFFFFF | 0x7F000000, text.fillColor);
        slide(R.id.menu_fill_color, 1);
        assertEquals(color, text.fillColor);
        // Back closes the picker and shows the main menu buttons again.
        tea.onBackPressed();
        assertEquals(View.GONE, picker().getVisibility());
        assertEquals(View.VISIBLE, tea.findViewById(R.id.text_editor_menu_buttons_layout).getVisibility());
    }

    @Test
    public void fillTextureGridWithAlphaAndMoreTexturesFromTheStore() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_A);
        click(R.id.menu_fill);
        click(R.id.menu_category_texture);
        // The same grid view is kept for the whole test; its adapter is compared before and after
        // the store result.
        GridView grid = tea.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, picker().getVisibility());
        // Six cells are expected, and position 5 is the entry that opens the store.
        assertEquals(6, grid.getAdapter().getCount());
        // The cell's item id is passed as 3, the same as its position, and the texture is matched
        // by its thumbnail's corner pixel.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        idle();
        assertEquals(PicframesRepository.getInstance().getTexture(3).loadThumbnail().getPixel(0, 0),
                text.fillTexture.getPixel(0, 0));
        slide(R.id.menu_fill_texture, 0);
        // As with colours, the slider's low end gives alpha 127.
        assertEquals(127, text.textureAlpha);

        // Clicking with item id more_textures opens the store for a result rather than choosing a
        // texture.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, R.id.more_textures);
        Intent store = shadowOf(tea).getNextStartedActivityForResult().intent;
        // The store is asked for the pack type held in the packtype extra; 0 would mean the extra
        // is missing.
        assertEquals(300, store.getIntExtra("packtype", 0));
        Activity addOns = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, store).setup().get();
        // The add-ons screen's content view is a ListView whose first entry names a locked pack.
        ListView packs = (ListView) ((ViewGroup) addOns.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Texture pack 1: locked", packs.getAdapter().getItem(0));
        Object adapter = grid.getAdapter();
        // Passing the store's result code back makes the editor build a new grid adapter, so the
        // texture list is rebuilt.
        shadowOf(tea).receiveResult(store, shadowOf(addOns).getResultCode(), null);
        assertNotSame(adapter, grid.getAdapter());

        tea.onBackPressed();
        // After Back, reopening Fill shows the texture grid again, so the chosen category is
        // remembered.
        click(R.id.menu_fill);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void theTappedTextureIsMarked() throws Exception {
        start();
        click(R.id.menu_fill);
        click(R.id.menu_category_texture);
        GridView grid = tea.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        idle();
        // The tapped cell's view, fetched again from the adapter, has the selected_item colour as
        // its ColorDrawable background.
        assertEquals(tea.getColor(R.color.selected_item), ((ColorDrawable) grid.getAdapter().getView(3, null, grid).getBackground()).getColor());
    }

    @Test
    public void imageButtonsShowTheirWords() throws Exception {
        start();
        // Eleven buttons: the ids found on the main screen are read there, the rest from the
        // editor.
        for (int id : new int[] { R.id.menu_category_color, R.id.menu_category_texture, R.id.text_menu_category_color,
                R.id.text_menu_category_texture, R.id.substrate_fill_color, R.id.substrate_fill_texture, R.id.substrate_fill_blur,
                R.id.menu_shadow, R.id.menu_font_alignment, R.id.menu_border_color, R.id.menu_border_size }) {
            View button = main.findViewById(id) != null ? main.findViewById(id) : tea.findViewById(id);
            // Each button is laid out at a forced 200 × 100 px so it can be drawn without being on
            // screen.
            button.layout(0, 0, 200, 100);
            // More than 20 near-white pixels (each channel within 0x30 of white) means the
            // button's label is drawn over its image.
            assertTrue(count(draw(button), Color.WHITE, 0x30) > 20);
        }
    }

    @Test
    public void borderSizeAppliesCancelAndBackRestoreAndColourTakesAlpha() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_A);
        click(R.id.menu_border);
        // The border menu brings a cross button for cancelling the bottom-bar change.
        assertNotNull(tea.findViewById(R.id.bottom_bar_cross_button));
        slide(R.id.menu_border_size, 1);
        // Slider full gives borderSize 0.15 and slider empty gives 0.075, so the slider spans
        // 0.075 to 0.15.
        assertEquals(0.15f, text.borderSize, 1e-6f);
        click(R.id.bottom_bar_apply_button);
        click(R.id.menu_border);
        slide(R.id.menu_border_size, 0);
        assertEquals(0.075f, text.borderSize, 1e-6f);
        // Cross restores the size last applied (0.15) instead of keeping the slid 0.075.
        click(R.id.bottom_bar_cross_button);
        assertEquals(0.15f, text.borderSize, 1e-6f);
        click(R.id.menu_border);
        assertEquals(0.15f, text.borderSize, 1e-6f);
        slide(R.id.menu_border_size, 0);
        // Back after sliding also restores the applied size, the same as the cross.
        tea.onBackPressed();
        idle();
        assertEquals(0.15f, text.borderSize, 1e-6f);

        click(R.id.menu_border);
        click(R.id.menu_border_color);
        // Opening border colour hides the size slider inside the border menu.
        assertEquals(View.GONE, tea.findViewById(R.id.text_border_menu_buttons_layout).findViewById(R.id.menu_border_size).getVisibility());
        int color = pick(0.6f, 0.5f);
        idle();
        assertEquals(color, text.borderColor);
        assertEquals(color, setting("TEXT_EDITOR_BORDER_COLOR"));
        slide(R.id.menu_border_transparency, 0);
        // The transparency slider at 0 sets alpha 0x7F while keeping the picked RGB.
        assertEquals(color & 0xFFFFFF | 0x7F000000, text.borderColor);
        tea.onBackPressed();
        assertEquals(View.GONE, picker().getVisibility());
        assertEquals(View.VISIBLE, tea.findViewById(R.id.menu_border_color).getVisibility());
        // The first Back closes the picker and leaves the border buttons; the second closes the
        // border menu.
        tea.onBackPressed();
        assertEquals(View.GONE, tea.findViewById(R.id.text_border_menu_buttons_layout).getVisibility());
    }

    @Test
    public void borderOfTheFillColourTurnsToItsContrast() throws Exception {
        // -1 as an int is 0xFFFFFFFF, opaque white.
        PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", "-1");
        start();
        click(R.id.menu_border);
        // Opening the border menu replaces that stored value with opaque black, and the view takes
        // black once a border size is set.
        assertEquals(0xFF000000, setting("TEXT_EDITOR_BORDER_COLOR"));
        slide(R.id.menu_border_size, 1);
        assertEquals(0xFF000000, text.borderColor);
    }

    @Test
    public void shadowAlignmentDialogAngleAndAlignButtons() throws Exception {
        start();
        // Two lines of text, so the alignment button is present.
        keys(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_B);
        click(R.id.menu_shadow);
        // One Shadow tap turns on both the fill and border shadow flags, and a second turns both
        // off.
        assertTrue(text.fillShadow && text.borderShadow);
        click(R.id.menu_shadow);
        assertFalse(text.fillShadow || text.borderShadow);

        click(R.id.menu_font_alignment);
        // The alignment dialog's list position is stored as fontAlignment as is: item 2 gives 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, text.fontAlignment);

        click(R.id.menu_straight_angle);
        assertEquals(90f, text.angle, 0f);
        click(R.id.menu_zero_angle);
        assertEquals(0f, text.angle, 0f);

        // The drag starts at the text's anchor point so the touch hits the text rather than empty
        // photo.
        float x = text.textX, y = text.textY;
        text.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        text.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 60, y + 40));
        text.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 60, y + 40));
        // The text follows the finger by the drag's 60 px in x, within 1 px.
        assertEquals(x + 60, text.textX, 1f);
        click(R.id.menu_align_horizontal);
        // Horizontal alignment puts the text anchor on the photo's centre x; vertical alignment
        // puts the centre of the text box on the photo's centre y.
        assertEquals(text.photoRect.centerX(), text.textX, 0.5f);
        click(R.id.menu_align_vertical);
        assertEquals(text.photoRect.centerY(), text.getTextBox().centerY(), 0.5f);
    }

    @Test
    public void substrateShapeColourTextureAndBlur() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_A);
        click(R.id.menu_substrate);
        // With nothing stored, opening the substrate menu chooses the BUBBLE shape.
        assertEquals(ShapeType.BUBBLE, text.shapeType);
        click(R.id.menu_substrate_shape);
        AdapterView shapes = tea.findViewById(R.id.horizontal_list_view);
        assertEquals(ShapeType.values().length, shapes.getAdapter().getCount());
        // Shapes are listed in ShapeType order; position 2 is ROUNDED_RECTANGLE and that position
        // is stored as the setting.
        shapes.performItemClick(shapes.getAdapter().getView(2, null, shapes), 2, 2);
        assertEquals(ShapeType.ROUNDED_RECTANGLE, text.shapeType);
        assertEquals(2, setting("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE"));
        click(R.id.bottom_bar_cross_button);
        // The cross turns the substrate off (NONE), yet the stored shape stays, so reopening gives
        // ROUNDED_RECTANGLE again.
        assertEquals(ShapeType.NONE, text.shapeType);

        click(R.id.menu_substrate);
        assertEquals(ShapeType.ROUNDED_RECTANGLE, text.shapeType);
        click(R.id.menu_substrate_fill);
        // The substrate fill starts on a plain colour.
        assertEquals(DrawType.COLOR, text.drawType);
        int color = pick(0.3f, 0.5f);
        assertEquals(color, text.substrateColor);
        assertEquals(color, setting("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
        // Sliding to full and then to empty ends at alpha 127, the low end of the range.
        slide(R.id.menu_substrate_alpha, 1);
        slide(R.id.menu_substrate_alpha, 0);
        assertEquals(127, text.substrateAlpha);

        click(R.id.substrate_fill_texture);
        // The clock is moved on 400 ms, not just idled, so tasks posted with a delay inside that
        // time run before drawType is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(DrawType.IMAGE, text.drawType);
        GridView grid = tea.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        idle();
        // The substrate texture is stored by its grid position (4) and drawn from that texture's
        // thumbnail.
        assertEquals(4, setting("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID"));
        assertEquals(PicframesRepository.getInstance().getTexture(4).loadThumbnail().getPixel(0, 0),
                text.substrateTexture.getPixel(0, 0));
        // Draw type is stored as an int: 0 colour, 1 image, 2 blur, as this test and
        // storedSettingsAreCheckedOnStart show.
        assertEquals(1, setting("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"));

        click(R.id.substrate_fill_blur);
        slide(R.id.menu_substrate_fill_blur, 1);
        assertEquals(DrawType.BLUR, text.drawType);
        // The blur slider at full gives a blur count of 50.
        assertEquals(50, text.blurCount);
        assertEquals(2, setting("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"));
    }

    /** Waits for the fonts to load off the UI thread and the font screen to be started. */
    private void fontScreenOpens() throws Exception {
        Intent fonts = null;
        // Polls at most 500 times with a 10 ms sleep, about five seconds; each round idles the
        // main looper so results posted back by the loading thread can run and start the font
        // screen.
        for (int i = 0; i < 500 && fonts == null; i++) {
            Thread.sleep(10);
            idle();
            fonts = shadowOf(tea).getNextStartedActivity();
        }
        // If nothing started in time, fonts is still null and this line throws instead of failing
        // an assertion.
        assertEquals(TextEditorFontSelectionActivity.class.getName(), fonts.getComponent().getClassName());
    }

    @Test
    public void aClosedEditorKeepsNoReceivers() throws Exception {
        start();
        // The first editor is destroyed before counting, so the baseline holds whatever the main
        // screen and application keep registered.
        editor.destroy();
        int receivers = shadowOf(PSApplication.getInstance()).getRegisteredReceivers().size();
        start();
        editor.destroy();
        // A second open and destroy must leave the count unchanged, so each editor removes the
        // receivers it registered.
        assertEquals(receivers, shadowOf(PSApplication.getInstance()).getRegisteredReceivers().size());
    }

    @Test
    public void fontScreenListsTheTextAndItsPickSetsTheFont() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_A);
        // Applying the typed text opens the font screen once fonts are loaded.
        click(R.id.bottom_bar_apply_button);
        fontScreenOpens();

        click(R.id.menu_font_style);
        // The style button starts the font list for a result; that intent is used to build the
        // list screen.
        Intent fonts = shadowOf(tea).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(TextEditorFontSelectionActivity.class, fonts).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The list has one row per registered font, and each row previews the typed text.
        assertEquals(FontRegistry.getInstance().getFonts().size(), list.getAdapter().getCount());
        TextView font = (TextView) list.getAdapter().getView(2, null, list);
        assertEquals("a", font.getText().toString());
        list.performItemClick(font, 2, 2);
        // Tapping a row stores its position in TEXT_EDITOR_FONT before any result reaches the
        // editor.
        assertEquals(2, setting("TEXT_EDITOR_FONT"));
        shadowOf(tea).receiveResult(fonts, shadowOf(screen).getResultCode(), null);
        // Clearing the recorded starts makes fontScreenOpens wait for a new start, not one
        // recorded earlier.
        shadowOf(tea).clearNextStartedActivities();
        click(R.id.bottom_bar_apply_button);
        fontScreenOpens();
        Object serif = ((FontInfo) FontRegistry.getInstance().getFonts().get(2)).getTypeface();
        assertEquals(serif, text.fillPaint.getTypeface());
        // A new editor from the same main screen draws with the stored font.
        start();
        assertEquals(serif, text.fillPaint.getTypeface());
    }

    @Test
    public void choicesComeBackOnTheNextStart() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_A);
        click(R.id.menu_fill);
        int fill = pick(0.5f, 0.1f);
        // Back closes the picker after each pick; the two Backs after the border colour close its
        // picker and then the border menu.
        tea.onBackPressed();
        click(R.id.menu_border);
        click(R.id.menu_border_color);
        int border = pick(0.9f, 0.9f);
        tea.onBackPressed();
        tea.onBackPressed();
        click(R.id.menu_substrate);
        click(R.id.menu_substrate_shape);
        AdapterView shapes = tea.findViewById(R.id.horizontal_list_view);
        // Shape list position 5 is DIAMOND.
        shapes.performItemClick(shapes.getAdapter().getView(5, null, shapes), 5, 5);
        click(R.id.bottom_bar_apply_button);
        click(R.id.menu_substrate_fill);
        int substrate = pick(0.7f, 0.5f);
        click(R.id.substrate_fill_texture);
        GridView grid = tea.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        idle();

        // A second editor over the same settings must show each choice made in the first.
        start();
        assertEquals(fill, text.fillColor);
        assertEquals(border, text.borderColor);
        assertEquals(ShapeType.DIAMOND, text.shapeType);
        assertEquals(substrate, text.substrateColor);
        assertEquals(DrawType.IMAGE, text.drawType);
        assertEquals(PicframesRepository.getInstance().getTexture(2).loadThumbnail().getPixel(0, 0),
                text.substrateTexture.getPixel(0, 0));
    }

    private static void store(String key, int value) {
        // Settings hold strings, so the int is written in decimal; setting() reads it back as an
        // int.
        PSApplication.getInstance().getSettings().setValue(key, String.valueOf(value));
    }

    @Test
    public void storedSettingsAreCheckedOnStart() throws Exception {
        // A half-transparent border colour (alpha 0x80) is not kept: on start both the setting and
        // the view hold -44204.
        store("TEXT_EDITOR_BORDER_COLOR", 0x80FF0000);
        store("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", 2);
        // Shape 3 loads as OVAL and draw type 2 as BLUR, and texture id 2 is kept.
        store("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", 3);
        store("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", 2);
        start();
        assertEquals(-44204, setting("TEXT_EDITOR_BORDER_COLOR"));
        assertEquals(-44204, text.borderColor);
        assertEquals(DrawType.BLUR, text.drawType);
        assertEquals(ShapeType.OVAL, text.shapeType);
        assertEquals(2, setting("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID"));

        store("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", 1);
        // An image draw type whose texture id is PACK_TEXTURES_START falls back on start to colour
        // (0), and the texture id is reset to -1.
        store("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", PicframesRepository.PACK_TEXTURES_START);
        start();
        assertEquals(DrawType.COLOR, text.drawType);
        assertEquals(0, setting("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"));
        assertEquals(-1, setting("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID"));
    }

    @Test
    public void backClosesTheInnerPanelFirstThenEditingThenTheScreen() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_A);
        click(R.id.menu_substrate);
        click(R.id.menu_substrate_shape);
        View substrateMenu = tea.findViewById(R.id.text_substrate_menu_buttons_layout);
        // While the shape list is open, the substrate buttons are hidden.
        assertEquals(View.GONE, substrateMenu.getVisibility());
        // Each Back closes one level: the shape list, the fill categories with their picker, the
        // substrate menu, then editing, and only then the screen.
        tea.onBackPressed();
        assertEquals(View.GONE, tea.findViewById(R.id.horizontal_list_view).getVisibility());
        assertEquals(View.VISIBLE, substrateMenu.getVisibility());
        click(R.id.menu_substrate_fill);
        tea.onBackPressed();
        assertEquals(View.GONE, tea.findViewById(R.id.substrate_bg_categories).getVisibility());
        assertEquals(View.GONE, picker().getVisibility());
        assertEquals(View.VISIBLE, substrateMenu.getVisibility());
        tea.onBackPressed();
        assertEquals(View.GONE, substrateMenu.getVisibility());
        assertEquals(View.VISIBLE, tea.findViewById(R.id.text_editor_menu_buttons_layout).getVisibility());
        assertTrue(text.isEditing());
        tea.onBackPressed();
        assertFalse(text.isEditing());
        // Leaving edit mode alone does not finish the activity.
        assertFalse(tea.isFinishing());
        tea.onBackPressed();
        assertTrue(tea.isFinishing());
    }

    @Test
    public void textFillBorderShadowAndSubstrateAreDrawnOnThePhoto() throws Exception {
        start();
        keys(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I);
        click(R.id.menu_border);
        slide(R.id.menu_border_size, 1);
        click(R.id.bottom_bar_apply_button);
        // With border size at full, no near-black pixels are drawn yet; they appear only once
        // shadow is turned on.
        assertEquals(0, count(draw(text), Color.BLACK, 0x30));
        click(R.id.menu_shadow);
        assertTrue(count(draw(text), Color.BLACK, 0x30) > 20);
        // The screenshot is the whole editor screen, saved under the given name.
        Bitmap screen = StartAppTest.screenshot(tea, "text-editor.png");
        // Tolerance 4 per channel allows for small rendering shifts; the counts require the photo,
        // the listed colours and the white text to be on screen.
        assertTrue(count(screen, PHOTO, 4) > 100000);
        assertTrue(count(screen, 0xFF3F51B5, 4) > 2000);
        assertTrue(count(screen, Color.WHITE, 4) > 100);
        assertTrue(count(screen, -44204, 4) > 100);
        // Enter starts a second line, so the second screenshot also shows the alignment menu
        // button.
        keys(KeyEvent.KEYCODE_ENTER);
        StartAppTest.screenshot(tea, "text-editor-menu.png");
    }
}
