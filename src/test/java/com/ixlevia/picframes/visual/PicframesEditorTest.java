/*
 * Drives the frames (collage) editor end to end under Robolectric: each test launches the main
 * screen, taps Frames, builds the template chooser and taps a template whose view id names it,
 * then builds the editor from the intent that recorded. Helpers write solid-colour photo files,
 * answer the photo picker, camera and store screens with results, tap list items, grid cells and
 * colour swatches, send one- and two-finger touch sequences, and move dialog sliders with arrow
 * keys. Checks read the editor's areas and frame, integer settings, and pixels of the drawn frame
 * or saved files. Static editor state is reset after each test, and the recreate and leave helpers
 * refresh or end the current activity the way Android would.
 */
package com.ixlevia.picframes.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.RelativeLayout;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.main.PhotoPickerActivity;
import com.ixlevia.photostudio.utils.BroadcastActions;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudio.visual.StartAppTest;
import com.ixlevia.photostudio.visual.components.TextEditorTest;
import com.ixlevia.picframes.utils.FrameConstants;
import com.ixlevia.picframes.utils.PicframesRepository;
import com.ixlevia.picframes.utils.PicframesSettings;
import com.ixlevia.picframes.visual.components.PicframeEditorView;
import com.ixlevia.picframes.visual.components.frames.CArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The frames editor, opened from the main screen's Frames button through the template chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PicframesEditorTest {

    /**
     * Three opaque colours used for the test photos, so each area's content can be told apart by
     * one pixel.
     */
    private static final int RED = 0xFFD32F2F, GREEN = 0xFF388E3C, BLUE = 0xFF1976D2;
    /**
     * Controller of the current editor; reassigned by start and used for pause, resume, recreate
     * and destroy.
     */
    private ActivityController<PicframesEditorActivity> controller;
    private PicframesEditorActivity pfe;
    /**
     * The editor's frame view; recreate and start must refresh it, since each activity instance
     * has its own.
     */
    private PicframeEditorView view;

    /**
     * Resets the editor's static state and clears the application photo, so areas and templates do
     * not carry into the next test.
     */
    @After
    public void forget() {
        PicframesEditorActivity.resetState();
        PSApplication.getInstance().setPhoto(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, taps Frames and the template in the chooser; returns the chooser. */
    private Activity open(int template) throws Exception {
        // Unlike the text editor test, every call launches a new main screen.
        Activity main = StartAppTest.launch();
        main.findViewById(R.id.frames).performClick();
        Activity chooser = Robolectric.buildActivity(PicframesChooserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The argument is the view id of the template in the chooser (1, 100 and 101 in these
        // tests); the click records the editor's start intent.
        chooser.findViewById(template).performClick();
        start(shadowOf(chooser).getNextStartedActivity());
        return chooser;
    }

    private void start(Intent intent) {
        // Fails early if the tap started anything other than the frames editor.
        assertEquals(PicframesEditorActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PicframesEditorActivity.class, intent).setup();
        pfe = controller.get();
        view = pfe.editorView;
        idle();
    }

    private void click(int id) {
        pfe.findViewById(id).performClick();
        idle();
    }

    /** A PNG (a JPEG when the name says so) of one colour in the app's files. */
    private static String photo(String name, int color) throws Exception {
        // 200 × 150 of one colour, so any decoded pixel of the photo is that colour.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(PSApplication.getInstance().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 only affects JPEG; PNG is lossless and ignores it, so PNG photos read
            // back exactly.
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        }
        return file.getPath();
    }

    /** Taps Open and answers the picker: one photo as the browsed Uri, several as the path list. */
    private void pick(String... paths) {
        click(R.id.bottom_bar_open_file_button);
        IntentForResult request = shadowOf(pfe).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // One path goes back as a file Uri in the result's data; two or more go as an ArrayList
        // under SELECTED_PHOTOS_URL_LIST_KEY.
        Intent result = paths.length == 1 ? new Intent().setData(Uri.fromFile(new File(paths[0])))
                : new Intent().putExtra("SELECTED_PHOTOS_URL_LIST_KEY", new ArrayList<String>(Arrays.asList(paths)));
        shadowOf(pfe).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The editor is paused and resumed after the result, as happens when the picker screen
        // closes, then the looper is idled.
        controller.pause().resume();
        idle();
    }

    /** Taps the item of that id in the editor's one-row list. */
    private void item(int id) {
        AdapterView list = pfe.findViewById(R.id.horizontal_list_view);
        // The item is found by view id among the list's current child views, and its child index
        // is used as the position.
        View child = list.findViewById(id);
        list.performItemClick(child, list.indexOfChild(child), id);
        idle();
    }

    /** Whether the area buttons are at the right edge of the screen. */
    private boolean menuAtRight() {
        View menu = pfe.findViewById(R.id.image_menu_buttons_layout);
        // getRules is indexed by the rule's verb; a non-zero entry means ALIGN_PARENT_RIGHT is
        // set.
        return ((RelativeLayout.LayoutParams) menu.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
    }

    private static int setting(String key) {
        return PSApplication.getInstance().getSettings().getInt(key);
    }

    /** Taps a swatch of the colour picker over the editor. */
    private void pickColor(float fx, float fy) {
        ViewGroup root = pfe.findViewById(R.id.root_layout);
        // The colour picker is taken as the last child of the root layout.
        View picker = root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Only an ACTION_UP is sent, so the picker takes a colour on release; the point is a
        // fraction of the picker's size.
        picker.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, fx * picker.getWidth(), fy * picker.getHeight(), 0, 0));
        idle();
    }

    /** Taps the grid's cell at that position (a texture or gradient). */
    private void cell(int position) {
        GridView grid = pfe.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The adapter's own item id is passed, so cells such as gradients can be told apart by id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        idle();
    }

    /** The colour of the frame's outer border, left of the first area. */
    private int border() {
        // Reads 3 px left of the first area at its mid-height, which lands on the outer border
        // only while that border is wider than 3 px.
        return pixel(area(0).getBounds().left - 3, area(0).getBounds().centerY());
    }

    /** The slider of the open dialog in the container of that id, after presses of an arrow key. */
    private static SeekBar slider(int id, int presses) {
        View container = ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
        // The SeekBar is the first child of the first child of the dialog container with that id.
        SeekBar seek = (SeekBar) ((ViewGroup) ((ViewGroup) container).getChildAt(0)).getChildAt(0);
        int key = presses > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        // Each press moves the bar by its key step: in the borders test four left presses take 20
        // to 0 and 20 right presses reach 100, so steps of 5.
        for (int i = 0; i < Math.abs(presses); i++) {
            seek.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        return seek;
    }

    private static void dialogButton(int which) {
        // Clicks a dialog button (positive or negative) and idles so its handler's effects show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Leaves the editor as Android does once the next screen shows: stopped and destroyed. */
    private void leave() {
        // Leaving is allowed only once the editor has started finishing; pause, stop and destroy
        // then run its tear-down.
        assertTrue(pfe.isFinishing());
        controller.pause().stop().destroy();
    }

    private CArea area(int index) {
        // Areas come back as a Vector indexed in the frame's order.
        return (CArea) view.getAreas().elementAt(index);
    }

    /** The colour of the area's photo, 0 when it has none. */
    private int photoColor(int index) {
        Bitmap bitmap = area(index).getBitmap();
        // Samples the middle of the area's bitmap; an area without a bitmap reads 0.
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The colour the frame view shows at the point. */
    private int pixel(float x, float y) {
        // Draws the whole frame view on each call, so compare pixels of the view as it stands now.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // Coordinates are truncated to whole pixels.
        return bitmap.getPixel((int) x, (int) y);
    }

    /** Whether the colours' channels differ by 8 at most (a JPEG's). */
    private static boolean near(int color, int other) {
        // The colour is wrapped in a 1 × 1 bitmap to reuse count with tolerance 8, so a
        // translucent colour is never near. For example RED against 0xFFD02A31 differs by 3, 5 and
        // 2 and is near.
        Bitmap pixel = Bitmap.createBitmap(new int[] { other }, 1, 1, Bitmap.Config.ARGB_8888);
        return TextEditorTest.count(pixel, color, 8) == 1;
    }

    private static MotionEvent touch(int action, int pointers, float x, float y, float x2, float y2) {
        // Pointer ids run from 0 upward; the first pointer uses x and y, any other x2 and y2.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x : x2;
            coords[i].y = i == 0 ? y : y2;
        }
        long now = SystemClock.uptimeMillis();
        // Meta and button state 0, precision 1 on both axes, device id, edge flags, source and
        // flags all 0.
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger from a point to another on the frame view. */
    private void drag(float x, float y, float toX, float toY) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, x, y, 0, 0));
        // A move to the midpoint and then to the end lets the view see the drag in two steps
        // before the finger lifts.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, (x + toX) / 2, (y + toY) / 2, 0, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, toX, toY, 0, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, toX, toY, 0, 0));
        idle();
    }

    private void tapArea(int index) {
        RectF bounds = area(index).getBounds();
        // A drag with no distance acts as a tap and selects the area.
        drag(bounds.centerX(), bounds.centerY(), bounds.centerX(), bounds.centerY());
    }

    /** The ids of the buttons beside the selected area, with their words. */
    private String imageMenu() {
        ViewGroup menu = pfe.findViewById(R.id.image_menu_buttons_layout);
        // The text starts with "hidden:" when the menu is not visible; button labels follow,
        // space-separated and trimmed, e.g. "Split Merge" for an empty area.
        StringBuilder words = new StringBuilder(menu.getVisibility() == View.VISIBLE ? "" : "hidden:");
        for (int i = 0; i < menu.getChildCount(); i++) {
            words.append(((TextView) menu.getChildAt(i)).getText()).append(' ');
        }
        return words.toString().trim();
    }

    @Test
    public void chooserShowsTheTemplatesAndOpensTheEditorOnTheCellsAndBackReturnsToIt() throws Exception {
        // Template 101 has three areas; its chooser row holds three previews.
        Activity chooser = open(101);
        ViewGroup row = chooser.findViewById(101);
        assertEquals(3, row.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) row.getChildAt(i)).getDrawable());
        }
        assertNotNull(((ImageView) ((ViewGroup) chooser.findViewById(1)).getChildAt(0)).getDrawable());
        // Choosing a template closes the chooser and records the template id in a static field.
        assertTrue(chooser.isFinishing());
        assertEquals(101, PicframesChooserActivity.templateId);
        assertEquals(3, view.getAreas().size());
        assertEquals(0, view.getSelectedAreaIndex());
        // Areas 0 and 1 have equal widths and areas 1 and 2 equal heights, within 1 px.
        assertEquals(area(1).getBounds().width(), area(0).getBounds().width(), 1);
        assertEquals(area(1).getBounds().height(), area(2).getBounds().height(), 1);
        // With the empty first area selected, only Split and Merge are offered.
        assertEquals("Split Merge", imageMenu());

        pfe.onBackPressed();
        // Back from the editor reopens the chooser and finishes the editor.
        assertEquals(PicframesChooserActivity.class.getName(), shadowOf(pfe).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pfe.isFinishing());
    }

    @Test
    public void photosFromThePickerOneIntoTheSelectedAreaSeveralIntoConsecutiveAreas() throws Exception {
        open(101);
        tapArea(1);
        assertEquals(1, view.getSelectedAreaIndex());
        // A single photo goes only into the selected area 1; area 0 stays empty and Edit and
        // Replace join the menu.
        pick(photo("red.png", RED));
        assertEquals(RED, photoColor(1));
        assertEquals(0, photoColor(0));
        assertEquals("Edit Replace Split Merge", imageMenu());
        // Several photos fill the areas from the first in order, replacing the red photo in area
        // 1, and the extra area stays empty.
        pick(photo("green.png", GREEN), photo("blue.png", BLUE));
        assertEquals(GREEN, photoColor(0));
        assertEquals(BLUE, photoColor(1));
        assertEquals(0, photoColor(2));
    }

    @Test
    public void cameraPhotoGoesIntoTheSelectedAreaWhichMovesZoomsAndTurns() throws Exception {
        open(100);
        tapArea(1);
        click(R.id.bottom_bar_camera_button);
        IntentForResult camera = shadowOf(pfe).getNextStartedActivityForResult();
        // The camera is asked for a capture with request code 100 and an output Uri.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(100, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written under the Uri's last path segment and moved into the external
        // Pictures folder, where the editor expects the capture.
        new File(photo(output.getLastPathSegment(), RED)).renameTo(
                new File(pfe.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // The result carries no data, so the editor must find the photo itself; near allows the
        // small channel differences a JPEG brings.
        shadowOf(pfe).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(near(RED, photoColor(1)));
        assertEquals(0, photoColor(0));

        CArea area = area(1);
        RectF bounds = area.getBounds();
        for (int i = 0; i < 3; i++) {
            click(R.id.bottom_bar_zoom_out);
        }
        // After three zoom-outs the point 10% in from the area's corner no longer shows red while
        // the centre still does; three zoom-ins bring red back to that point.
        assertFalse(near(RED, pixel(bounds.left + bounds.width() / 10, bounds.top + bounds.height() / 10)));
        assertTrue(near(RED, pixel(bounds.centerX(), bounds.centerY())));
        for (int i = 0; i < 3; i++) {
            click(R.id.bottom_bar_zoom_in);
        }
        assertTrue(near(RED, pixel(bounds.left + bounds.width() / 10, bounds.top + bounds.height() / 10)));
        drag(bounds.centerX(), bounds.centerY(), bounds.centerX() + bounds.width() / 4, bounds.centerY());
        // Dragging by a quarter of the area's width sets offsetX to 0.25, so offsets are fractions
        // of the area size.
        assertEquals(0.25f, area.getOffsetX(), 0.01f);
        float x = bounds.centerX(), y = bounds.centerY();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, x - 40, y, 0, 0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x - 40, y, x + 40, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, x, y - 40, x, y + 40));
        // Moving both fingers to a vertical line turns the photo by 90 degrees.
        assertEquals(90f, area.getAngle(), 0.5f);
    }

    @Test
    public void splitMergeReplaceMarkersAndTheButtonsBesideTheArea() throws Exception {
        open(101);
        // With the first area selected, the area buttons sit at the right edge.
        assertTrue(menuAtRight());
        // Merging from this selection leaves three areas.
        click(R.id.button_merge);
        assertEquals(3, view.getAreas().size());
        click(R.id.button_split);
        // Split dialog item 1 splits the area into two of equal width, one above the other with a
        // gap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(4, view.getAreas().size());
        assertEquals(area(0).getBounds().width(), area(1).getBounds().width(), 0.5f);
        assertTrue(area(0).getBounds().bottom < area(1).getBounds().top);
        click(R.id.button_split);
        // Split dialog item 2 leaves the count at four.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(4, view.getAreas().size());
        click(R.id.button_merge);
        assertEquals(3, view.getAreas().size());
        tapArea(1);
        assertFalse(menuAtRight());

        pick(photo("red.png", RED), photo("green.png", GREEN));
        tapArea(0);
        // Replace enters swap mode and hides the area buttons; tapping another area swaps the two
        // photos and leaves swap mode.
        click(R.id.button_replace);
        assertTrue(view.isSwapMode());
        assertTrue(imageMenu().startsWith("hidden:"));
        tapArea(1);
        assertFalse(view.isSwapMode());
        assertEquals(GREEN, photoColor(0));
        assertEquals(RED, photoColor(1));
        assertEquals("Edit Replace Split Merge", imageMenu());

        // The marker item shows markers and hides the area buttons, and a second tap undoes both.
        item(R.id.picframes_marker);
        assertTrue(view.getFrame().isMarkersVisible());
        assertTrue(imageMenu().startsWith("hidden:"));
        float right = area(0).getBounds().right;
        // The drag starts halfway between areas 0 and 1, on their shared edge.
        float x = (right + area(1).getBounds().left) / 2, y = area(0).getBounds().centerY();
        drag(x, y, x + 60, y);
        // Moving the marker 60 px moves area 0's right edge 60 px without changing the area count.
        assertEquals(right + 60, area(0).getBounds().right, 1);
        assertEquals(3, view.getAreas().size());
        item(R.id.picframes_marker);
        assertFalse(view.getFrame().isMarkersVisible());
        assertEquals("Edit Replace Split Merge", imageMenu());

        tapArea(1);
        click(R.id.button_merge);
        assertEquals(2, view.getAreas().size());
    }

    @Test
    public void backgroundColourWithApplyTexturesOnABorderAndGradientsBackRestoresTheStoredOne() throws Exception {
        open(1);
        item(R.id.picframes_background);
        // Picking a swatch previews it as the border colour.
        pickColor(0.1f, 0.9f);
        int first = border();
        assertEquals(first, pfe.colorComponent.getColorPicker().getColor());
        click(R.id.bottom_bar_apply_button);
        assertEquals(first, setting(PicframesSettings.BACKGROUND_COLOR));
        // Apply stores the colour and clears the stored texture to -1.
        assertEquals(-1, setting(PicframesSettings.TEXTURE_ID));
        item(R.id.picframes_background);
        pickColor(0.5f, 0.1f);
        assertEquals(pfe.colorComponent.getColorPicker().getColor(), border());
        // Back restores the stored colour, undoing the unapplied second pick.
        pfe.onBackPressed();
        idle();
        assertEquals(first, border());

        item(R.id.picframes_background);
        click(R.id.menu_category_texture);
        // The first tap on a texture cell previews it without storing; a second tap on the same
        // cell stores it.
        cell(3);
        assertEquals(3, view.getTextureId());
        assertEquals(-1, setting(PicframesSettings.TEXTURE_ID));
        cell(3);
        assertEquals(3, setting(PicframesSettings.TEXTURE_ID));
        assertEquals(PicframesRepository.getInstance().getTexture(3).loadThumbnail().getPixel(0, 0), border());

        item(R.id.picframes_background);
        click(R.id.menu_category_gradient);
        cell(1);
        // Gradient cells 0 and 1 give texture ids 600 and 601; Back reverts the preview to the
        // stored texture 3.
        assertEquals(601, view.getTextureId());
        pfe.onBackPressed();
        idle();
        assertEquals(3, view.getTextureId());
        item(R.id.picframes_background);
        click(R.id.menu_category_gradient);
        cell(0);
        cell(0);
        assertEquals(600, setting(PicframesSettings.TEXTURE_ID));

        PSApplication.getInstance().getSettings().setValue(PicframesSettings.TEXTURE_ID, "3");
        // Both border widths set to 0 leave no border, so the background item shows a toast and
        // keeps the grid hidden.
        PSApplication.getInstance().getSettings().setValue(PicframesSettings.EXTERNAL_BORDER, "0");
        PSApplication.getInstance().getSettings().setValue(PicframesSettings.INTERNAL_BORDER, "0");
        idle();
        item(R.id.picframes_background);
        assertEquals(pfe.getString(R.string.border_is_absent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pfe.findViewById(R.id.grid_view).getVisibility());
    }

    @Test
    public void ratioPreviewsOnTapIsConfirmedByTheSecondAndBackRevertsToTheConfirmedOne() throws Exception {
        open(1);
        assertEquals(view.getFrameWidth(), view.getFrameHeight(), 1);
        item(R.id.picframes_ratio);
        // Ratio item ids are small integers; item 1 previews 4:3, and a second tap on it confirms
        // it.
        item(1);
        assertEquals(4 / 3f, view.getFrameWidth() / (float) view.getFrameHeight(), 0.01f);
        item(1);
        item(R.id.picframes_ratio);
        item(4);
        assertEquals(9 / 16f, view.getFrameWidth() / (float) view.getFrameHeight(), 0.01f);
        // Back reverts the 9:16 preview to the confirmed 4:3 and leaves the ratio list open.
        pfe.onBackPressed();
        assertEquals(4 / 3f, view.getFrameWidth() / (float) view.getFrameHeight(), 0.01f);
        assertNotNull(pfe.findViewById(R.id.picframes_ratio));
        pfe.finish();
        // Finishing and tearing down stores the confirmed ratio item, 1.
        leave();
        assertEquals(1, setting(PicframesSettings.RATIO_ID));
    }

    @Test
    public void bordersDialogStoresOnlyTheMovedSliderCancelNothingAndCornersRoundTheAreas() throws Exception {
        open(100);
        // Records area 0's left edge to check that a wider outer border pushes the areas inward.
        float left = area(0).getBounds().left;
        item(R.id.picframes_borders);
        assertEquals(20, slider(R.id.scroll_bar_resize_internal, 0).getProgress());
        // The internal slider opens at 20; 20 right presses take the external slider to 100.
        assertEquals(100, slider(R.id.scroll_bar_resize_external, 20).getProgress());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FrameConstants.MAX_BORDER_WIDTH, setting(PicframesSettings.EXTERNAL_BORDER));
        // OK stores only the slider that moved: the external width becomes MAX_BORDER_WIDTH,
        // internal stays unset.
        assertFalse(PSApplication.getInstance().getSettings().contains(PicframesSettings.INTERNAL_BORDER));
        assertEquals(FrameConstants.MAX_BORDER_WIDTH, view.getFrame().getBorderWidth());
        assertTrue(area(0).getBounds().left > left + 10);
        item(R.id.picframes_borders);
        assertEquals(0, slider(R.id.scroll_bar_resize_internal, -4).getProgress());
        // Cancel stores nothing, even though the internal slider moved to 0.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PSApplication.getInstance().getSettings().contains(PicframesSettings.INTERNAL_BORDER));

        RectF bounds = area(0).getBounds();
        // With square corners, the point 4 px inside the area's bottom-left corner shows
        // 0xFFE0E0E0.
        assertEquals(0xFFE0E0E0, pixel(bounds.left + 4, bounds.bottom - 4));
        item(R.id.picframes_cornes);
        assertEquals(50, slider(R.id.scroll_bar_resize_corners, 10).getProgress());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Progress 50 is stored as corner size 4, and that corner point now shows the border, so
        // the area corner is rounded.
        assertEquals(4, setting(PicframesSettings.CORNER_SIZE));
        assertEquals(border(), pixel(bounds.left + 4, bounds.bottom - 4));
    }

    @Test
    public void applySavesTheFrameAsShownAndToEditorOpensTheMainScreenWithIt() throws Exception {
        PicframesSettings settings = PSApplication.getInstance().getSettings();
        // The background colour and corner size are stored before opening, so the editor starts
        // with them.
        settings.setValue(PicframesSettings.BACKGROUND_COLOR, String.valueOf(0xFF455A64));
        settings.setValue(PicframesSettings.CORNER_SIZE, "6");
        open(101);
        pick(photo("red.png", RED), photo("green.png", GREEN), photo("blue.png", BLUE));
        Bitmap screen = StartAppTest.screenshot(pfe, "picframes-editor.png");
        for (int color : new int[] { RED, GREEN, BLUE, 0xFF455A64 }) {
            // Each photo colour and the background must cover over 4000 exactly matching pixels of
            // the screen.
            assertTrue(TextEditorTest.count(screen, color, 0) > 4000);
        }
        click(R.id.bottom_bar_apply_button);
        // Apply saves without closing the editor.
        assertFalse(pfe.isFinishing());
        File[] saved = pfe.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        Bitmap result = view.getResultBitmap();
        // The only file in the external Pictures folder decodes to the same pixels as the view's
        // result bitmap.
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).sameAs(result));

        click(R.id.bottom_bar_to_editor_button);
        Intent intent = shadowOf(pfe).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), intent.getComponent().getClassName());
        leave();
        Activity shown = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        Bitmap photo = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // To editor opens the main screen with that same result bitmap as its photo.
        assertTrue(photo.sameAs(result));
    }

    @Test
    public void editingAnAreaPhotoOpensTheMainScreenAndFramesBringsTheFrameBack() throws Exception {
        open(101);
        pick(photo("red.png", RED), photo("green.png", GREEN), photo("blue.png", BLUE));
        tapArea(1);
        RectF bounds = area(1).getBounds();
        // Dragging down by a fifth of the height sets offsetY to 0.2; the angle is set directly.
        drag(bounds.centerX(), bounds.centerY(), bounds.centerX(), bounds.centerY() + bounds.height() / 5);
        area(1).setAngle(30);
        click(R.id.button_edit_view);
        Intent intent = shadowOf(pfe).getNextStartedActivity();
        leave();
        Activity edit = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        Bitmap photo = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // Edit opens the main screen with the selected area's photo only.
        assertEquals(GREEN, photo.getPixel(0, 0));
        // Frames from this main screen goes straight back to the editor, with photos, offset,
        // angle and selection restored.
        edit.findViewById(R.id.frames).performClick();
        start(shadowOf(edit).getNextStartedActivity());
        assertEquals(3, view.getAreas().size());
        assertEquals(RED, photoColor(0));
        assertEquals(GREEN, photoColor(1));
        assertEquals(BLUE, photoColor(2));
        assertEquals(0.2f, area(1).getOffsetY(), 0.01f);
        assertEquals(30f, area(1).getAngle(), 0f);
        assertEquals(1, view.getSelectedAreaIndex());
    }

    @Test
    public void menuButtonAndOptionsMenuOpenTheScreensMailMarketAndStore() throws Exception {
        // Without a permanent menu key, the bottom bar's menu button shows a popup menu.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        open(1);
        int[] ids = { R.id.whats_new, R.id.about, R.id.settings, R.id.support, R.id.like, R.id.add_ons };
        // Expected starts in item order: a screen's class name, or the action plus data for the
        // mail and market links.
        String[] opened = { "WhatsNewActivity", "AboutActivity", "SettingsActivity", Intent.ACTION_SENDTO + " mailto:",
                Intent.ACTION_VIEW + " market://details?id=" + pfe.getPackageName(), "AddOnsSwipeyTabsActivity" };
        click(R.id.bottom_bar_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.restore).isVisible());
        for (int i = 0; i < ids.length; i++) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ids[i]));
            Intent started = shadowOf(pfe).getNextStartedActivity();
            // The package part is stripped from the short class name by the regex.
            assertEquals(opened[i], started.getComponent() != null ? started.getComponent().getShortClassName().replaceAll(".*\\.", "")
                    : started.getAction() + " " + started.getData());
            shadowOf(pfe).clickMenuItem(ids[i]);
            // The options menu item of the same id must start an identical intent.
            assertEquals(started.toString(), shadowOf(pfe).getNextStartedActivity().toString());
            // The first three items open text screens, each built to check it shows more than 20
            // characters.
            if (i < 3) {
                Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                assertTrue(((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().length() > 20);
            }
        }
    }

    @Test
    public void packBroadcastReloadsTheTextureGridWithoutALockedPackAndAStoredTextureOfItIsNotKept() throws Exception {
        open(1);
        item(R.id.picframes_background);
        click(R.id.menu_category_texture);
        GridView grid = pfe.findViewById(R.id.grid_view);
        Object shown = grid.getAdapter();
        assertEquals(6, grid.getAdapter().getCount());
        // A pack folder with one image is made before the broadcast, so the reload sees new
        // content.
        File pack = new File(pfe.getFilesDir(), "textures/pack_1");
        pack.mkdirs();
        new File(photo("pack.png", GREEN)).renameTo(new File(pack, "0.png"));
        pfe.sendBroadcast(new Intent(BroadcastActions.ACTION_PICFRAMES));
        idle();
        assertNotSame(shown, grid.getAdapter());
        // The grid is rebuilt but keeps six cells, so the new pack's texture is not offered.
        assertEquals(6, grid.getAdapter().getCount());
        // Cell 5 opens the add-ons store.
        cell(5);
        assertEquals(AddOnsSwipeyTabsActivity.class.getName(), shadowOf(pfe).getNextStartedActivity().getComponent().getClassName());
        PSApplication.getInstance().getSettings().setValue(PicframesSettings.TEXTURE_ID, "" + PicframesRepository.PACK_TEXTURES_START);
        controller.recreate();
        pfe = controller.get();
        assertEquals(-1, setting(PicframesSettings.TEXTURE_ID));
        // A stored texture id at PACK_TEXTURES_START is reset to -1 on recreation, in settings and
        // in the view.
        assertEquals(-1, pfe.editorView.getTextureId());
    }

    @Test
    public void recreationRestoresPhotosByAreaIndexAndPauseKeepsThePreviewedTexture() throws Exception {
        open(101);
        pick(photo("red.png", RED), photo("green.png", GREEN), photo("blue.png", BLUE));
        tapArea(2);
        controller.recreate();
        pfe = controller.get();
        view = pfe.editorView;
        // After recreation each photo is back in the area of its index and the selection is kept.
        assertEquals(RED, photoColor(0));
        assertEquals(GREEN, photoColor(1));
        assertEquals(BLUE, photoColor(2));
        assertEquals(2, view.getSelectedAreaIndex());

        item(R.id.picframes_background);
        click(R.id.menu_category_texture);
        cell(2);
        controller.pause().resume();
        // A previewed texture survives pause and resume, and Apply then stores it.
        assertEquals(2, pfe.currentTextureId);
        click(R.id.bottom_bar_apply_button);
        assertEquals(2, setting(PicframesSettings.TEXTURE_ID));

        pfe.onBackPressed();
        Activity chooser = Robolectric.buildActivity(PicframesChooserActivity.class, shadowOf(pfe).getNextStartedActivity()).setup().get();
        leave();
        chooser.findViewById(100).performClick();
        start(shadowOf(chooser).getNextStartedActivity());
        // Template 100 has two areas and receives the first two photos.
        assertEquals(2, view.getAreas().size());
        assertEquals(RED, photoColor(0));
        assertEquals(GREEN, photoColor(1));

        item(R.id.picframes_frames);
        chooser = Robolectric.buildActivity(PicframesChooserActivity.class, shadowOf(pfe).getNextStartedActivity()).setup().get();
        leave();
        chooser.findViewById(101).performClick();
        start(shadowOf(chooser).getNextStartedActivity());
        // Back in template 101, area 2 stays empty, so the third photo is not brought back after a
        // two-area template.
        assertEquals(GREEN, photoColor(1));
        assertEquals(0, photoColor(2));
    }

    @Test
    public void aClosedEditorKeepsNoReceivers() throws Exception {
        open(1);
        controller.destroy();
        // The baseline is taken after the first editor is destroyed; a second editor must leave
        // the same count.
        int receivers = shadowOf(PSApplication.getInstance()).getRegisteredReceivers().size();
        open(1);
        controller.destroy();
        assertEquals(receivers, shadowOf(PSApplication.getInstance()).getRegisteredReceivers().size());
    }

    private void recreate() {
        // Recreation makes a new activity and view, so both references are refreshed.
        controller.recreate();
        pfe = controller.get();
        view = pfe.editorView;
    }

    @Test
    public void recreationAfterASplitPutsEachPhotoInTheTemplateAreaOfItsIndex() throws Exception {
        open(101);
        click(R.id.button_split);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pick(photo("red.png", RED), photo("green.png", GREEN), photo("blue.png", BLUE));
        recreate();
        // After recreation the template's three areas are back, not the four from the split, and
        // the third photo is in area 2.
        assertEquals(3, view.getAreas().size());
        assertEquals(BLUE, photoColor(2));
    }

    @Test
    public void recreationAfterAnotherTemplateShowsItsPhotosAndFramesBringsBackWhatEditorLeft() throws Exception {
        open(101);
        pick(photo("red.png", RED), photo("green.png", GREEN), photo("blue.png", BLUE));
        item(R.id.picframes_frames);
        Activity chooser = Robolectric.buildActivity(PicframesChooserActivity.class, shadowOf(pfe).getNextStartedActivity()).setup().get();
        leave();
        chooser.findViewById(100).performClick();
        start(shadowOf(chooser).getNextStartedActivity());
        // Recreation on the second template still shows its photos; Frames from the main screen
        // then brings back the photos the editor last held.
        recreate();
        assertEquals(RED, photoColor(0));
        assertEquals(GREEN, photoColor(1));
        tapArea(1);
        pick(photo("blue.png", BLUE));
        click(R.id.bottom_bar_to_editor_button);
        Intent intent = shadowOf(pfe).getNextStartedActivity();
        leave();
        Activity main = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        main.findViewById(R.id.frames).performClick();
        start(shadowOf(main).getNextStartedActivity());
        assertEquals(RED, photoColor(0));
        assertEquals(BLUE, photoColor(1));
    }

    @Test
    public void applyInTheRatioListConfirmsTheRatioThatBackRevertsTo() throws Exception {
        open(1);
        item(R.id.picframes_ratio);
        // Apply in the ratio list confirms item 5 (3:2), and Back from the 9:16 preview reverts to
        // it.
        item(5);
        click(R.id.bottom_bar_apply_button);
        item(R.id.picframes_ratio);
        item(4);
        pfe.onBackPressed();
        assertEquals(3 / 2f, view.getFrameWidth() / (float) view.getFrameHeight(), 0.01f);
    }

    @Test
    public void chooserOffersOnlyTemplatesWhosePreviewIsTheFrame() throws Exception {
        // The chooser opened on template 1 has no view with id 2.
        assertNull(open(1).findViewById(2));
    }

    @Test
    public void anEmptyAreaIsTheBackgroundInTheSavedResult() throws Exception {
        open(100);
        pick(photo("red.png", RED));
        click(R.id.bottom_bar_apply_button);
        Bitmap result = BitmapFactory.decodeFile(pfe.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0].getPath());
        // In the saved file, the point at three quarters of the width and a quarter of the height,
        // in an empty area, shows the stored background colour.
        assertEquals(setting(PicframesSettings.BACKGROUND_COLOR), result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 4));
    }

    @Test
    public void backgroundCategoryButtonsShowTheirWords() throws Exception {
        open(1);
        item(R.id.picframes_background);
        Bitmap screen = StartAppTest.screenshot(pfe, "picframes-categories.png");
        for (int id : new int[] { R.id.menu_category_color, R.id.menu_category_texture, R.id.menu_category_gradient }) {
            ImageView button = pfe.findViewById(id);
            int[] at = new int[2];
            // The button's window position crops its part from the screenshot; over 40 pixels
            // within 40 of white mean its label is drawn.
            button.getLocationInWindow(at);
            assertTrue(TextEditorTest.count(Bitmap.createBitmap(screen, at[0], at[1], button.getWidth(), button.getHeight()), 0xFFFFFFFF, 40) > 40);
        }
    }

    @Test
    public void aPhotoTappedInThePickerGoesIntoTheSelectedArea() throws Exception {
        // The photo is put in the public DCIM/Camera folder, where the picker lists camera photos.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        new File(photo("red.png", RED)).renameTo(new File(camera, "red.png"));
        open(101);
        tapArea(1);
        click(R.id.bottom_bar_open_file_button);
        Intent request = shadowOf(pfe).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, request).setup().get();
        idle();
        ((ViewGroup) picker.findViewById(R.id.camera_photos).findViewById(R.id.staggeredGridView)).getChildAt(0).performClick();
        shadowOf(pfe).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(RED, photoColor(1));
        assertEquals(0, photoColor(0));
    }

    @Test
    public void theEditorOpensUnderTheReceiverRulesOfTheManifestsTarget() throws Exception {
        // The target SDK of the built app archive is copied into the application info, so the test
        // runs under the rules of that target.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = RuntimeEnvironment.getApplication()
                .getPackageManager().getPackageArchiveInfo("target/resources.ap_", 0).applicationInfo.targetSdkVersion;
        // With this property, Robolectric checks receiver registrations against the export-flag
        // rules for that target.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            open(1);
        } finally {
            // The property is cleared in finally, so later tests in the same JVM run without the
            // check.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }
}
