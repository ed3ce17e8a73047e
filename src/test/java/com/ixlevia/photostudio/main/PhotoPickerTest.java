/*
 * Drives the photo picker end to end under Robolectric. Each test writes JPEGs of chosen colour,
 * EXIF orientation and modification time, launches the start screen through StartAppTest, taps
 * Open and builds the picker from the intent that screen asked for. The two galleries are found by
 * fragment id and read through their grid views, photo paths and line data. A pick finishes the
 * picker with RESULT_OK, and returnResult feeds that result back to the start screen, whose shown
 * bitmap is then sampled at its centre. Colours are compared with a tolerance because JPEG
 * encoding shifts them slightly.
 */
package com.ixlevia.photostudio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.StartAppTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The photo picker and its galleries, opened from the app's start with photos in DCIM/Camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {

    /** The camera folder the picker reads; each test has its own external storage. */
    private static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /**
     * The start screen, launched once per test by openPicker and reused when the picker is opened
     * again; pick is the intent it sent, needed to route a result back to it.
     */
    private Activity main;
    private Intent pick;

    @After
    public void forgetPhoto() {
        // Clears the photo held by PSApplication after each test, so the next test's start screen
        // begins without one.
        PSApplication.getInstance().setPhoto(null);
    }

    /** A JPEG of one colour in dir, with that EXIF orientation and modification time. */
    private static File photo(File dir, String name, int width, int height, int color, int orientation,
            long modified) throws Exception {
        // Creates the folder first, since it may not exist yet in fresh external storage.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossy quality 90, so pixels read back later are only close to the colour, hence
            // assertColor's tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is written into the finished JPEG; saveAttributes rewrites the file, so
        // it has to come before setLastModified or the time set next would be overwritten.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        file.setLastModified(modified);
        return file;
    }

    /**
     * A 400 by 300 landscape photo in the camera folder; an EXIF rotation of 90 or 270 makes it
     * portrait.
     */
    private static File photo(String name, int color, int orientation, long modified) throws Exception {
        return photo(camera(), name, 400, 300, color, orientation, modified);
    }

    /**
     * Runs the tasks waiting on the main looper, which Robolectric leaves pending until it is
     * idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (once), taps Open and starts the picker it asked for. */
    private ActivityController<PhotoPickerActivity> openPicker() throws Exception {
        // main stays set for the whole test, so a second call reuses the same start screen and
        // taps Open on it again.
        if (main == null) {
            main = StartAppTest.launch();
        }
        main.findViewById(R.id.open).performClick();
        // Robolectric does not start the picker itself; the requested intent is taken and kept in
        // pick so the result can be delivered back later.
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup moves the picker through create, start and resume; idle then lets its posted work
        // run.
        ActivityController<PhotoPickerActivity> picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup();
        idle();
        return picker;
    }

    /**
     * Looks up a gallery fragment by its container id, R.id.camera_photos or R.id.recent_photos.
     */
    private static BaseGalleryFragment gallery(Activity picker, int id) {
        return (BaseGalleryFragment) ((PhotoPickerActivity) picker).getSupportFragmentManager().findFragmentById(id);
    }

    /** Waits until every item of the grid has its miniature or gave up on it. */
    private static void waitForMiniatures(BaseGalleryFragment gallery) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, because miniatures appear
        // only after real time passes; an empty grid never counts as done.
        for (int i = 0; i < 500; i++) {
            boolean done = gallery.gridView.getChildCount() > 0;
            for (int c = 0; c < gallery.gridView.getChildCount(); c++) {
                // Each visible row's ViewHolder must have its progress bar GONE.
                done &= ((ViewHolder) gallery.gridView.getChildAt(c).getTag()).progressBar.getVisibility() == View.GONE;
            }
            if (done) {
                return;
            }
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("miniatures not loaded");
    }

    /** Hands the picker's result back to the main screen. */
    private void returnResult(Activity picker) {
        // The pick must have finished the picker with RESULT_OK; receiveResult then delivers its
        // result intent to the start screen under the original request intent.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Reads the centre pixel of the photo view's bitmap, after checking that the no-photo
     * placeholder is hidden.
     */
    private int shownColor() {
        assertEquals(View.GONE, main.findViewById(R.id.no_photo).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photo)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * Each channel must be within 7 of the expected one; the actual colour in hex is the failure
     * message.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void tappedPhotoComesBackAndIsShown() throws Exception {
        File photo = photo("red.jpg", Color.RED, ExifInterface.ORIENTATION_NORMAL, 1000000);
        Activity picker = openPicker().get();
        // The only photo, so it is the grid's first child.
        gallery(picker, R.id.camera_photos).gridView.getChildAt(0).performClick();
        assertEquals(Uri.fromFile(photo), shadowOf(picker).getResultIntent().getData());
        returnResult(picker);
        assertColor(Color.RED, shownColor());
        // The loaded bitmap keeps the photo's full 400 pixel width.
        assertEquals(400, PSApplication.getDataStore().getBitmap().getWidth());
    }

    @Test
    public void cameraPhotosNewestFirstWithHeightColourAndMiniature() throws Exception {
        // Times 1000000, 3000000 and 2000000 give the expected newest-first order turned, broken,
        // old; broken holds text bytes, so it cannot be decoded.
        File old = photo("old.jpg", Color.RED, ExifInterface.ORIENTATION_NORMAL, 1000000);
        File turned = photo("turned.jpg", Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90, 3000000);
        File broken = new File(camera(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        broken.setLastModified(2000000);
        BaseGalleryFragment camera = gallery(openPicker().get(), R.id.camera_photos);
        waitForMiniatures(camera);
        assertEquals(Arrays.asList(turned.getPath(), broken.getPath(), old.getPath()), camera.photoPaths);

        int width = camera.lineData.getColumnWidth();
        assertTrue(width > 0);
        // Height is column width times shown height over shown width: turned is 400 by 300 rotated
        // 90, so 300 by 400 shown, giving width * 4 / 3; old gives width * 3 / 4; the undecodable
        // file gets -1. For a 120 pixel column that is 160 and 90.
        int[] heights = { Math.round(width * 4 / 3f), -1, Math.round(width * 3 / 4f) };
        // Placeholder backgrounds go GREEN, VIOLET, BLUE down the list.
        LoadingImageBackground[] colours = { LoadingImageBackground.GREEN, LoadingImageBackground.VIOLET,
                LoadingImageBackground.BLUE };
        for (int i = 0; i < 3; i++) {
            assertEquals(heights[i], camera.lineData.getItem(i).height);
            assertEquals(colours[i], camera.lineData.getItem(i).background);
            // Only the undecodable item, index 1, gets no click listener.
            assertEquals(i != 1, camera.gridView.getChildAt(i).hasOnClickListeners());
        }
        Bitmap miniature = ((BitmapDrawable) ((ViewHolder) camera.gridView.getChildAt(0).getTag()).image.getDrawable()).getBitmap();
        // The rotated photo's miniature is taller than wide, so the EXIF rotation was applied.
        assertTrue(miniature.getHeight() > miniature.getWidth());
        assertColor(Color.BLUE, miniature.getPixel(miniature.getWidth() / 2, miniature.getHeight() / 2));
        // The broken item's drawable holds no bitmap.
        assertNull(((BitmapDrawable) ((ViewHolder) camera.gridView.getChildAt(1).getTag()).image.getDrawable()).getBitmap());
    }

    @Test
    public void withoutPhotosBothEmptyStatesShowAndBrowsedPhotoComesBack() throws Exception {
        // No photos are written, so both galleries show their empty layout.
        Activity picker = openPicker().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.recent_photos).findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.camera_photos).findViewById(R.id.empty_layout).getVisibility());
        picker.findViewById(R.id.camera_photos).findViewById(R.id.browse).performClick();
        Intent browse = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
        assertEquals("image/*", browse.getType());

        // A 40 by 30 photo in Pictures, outside the camera folder; its file URI is handed back as
        // if the chooser returned it, and the picker must pass the same URI on.
        File elsewhere = photo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "green.jpg", 40, 30, Color.GREEN, ExifInterface.ORIENTATION_NORMAL, 1000000);
        Uri uri = Uri.fromFile(elsewhere);
        shadowOf(picker).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(uri, shadowOf(picker).getResultIntent().getData());
        returnResult(picker);
        assertColor(Color.GREEN, shownColor());
    }

    /**
     * The 480 by 800 dp qualifier matches the 480 by 800 window that StartAppTest.screenshot lays
     * out and draws.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void pickedPhotoJoinsRecentWithWorkingShare() throws Exception {
        photo("blue.jpg", Color.BLUE, ExifInterface.ORIENTATION_NORMAL, 1000000);
        // red.jpg is newer, so it is first in the camera grid and is the photo tapped below.
        File picked = photo("red.jpg", Color.RED, ExifInterface.ORIENTATION_ROTATE_90, 2000000);
        Activity first = openPicker().get();
        gallery(first, R.id.camera_photos).gridView.getChildAt(0).performClick();
        returnResult(first);

        // Opens the picker again from the same start screen; the picked photo must now be the only
        // entry in the recent gallery.
        Activity picker = openPicker().get();
        BaseGalleryFragment recent = gallery(picker, R.id.recent_photos);
        assertEquals(Arrays.asList(picked.getPath()), recent.photoPaths);
        waitForMiniatures(recent);
        waitForMiniatures(gallery(picker, R.id.camera_photos));
        Bitmap screen = StartAppTest.screenshot(picker, "photo-picker.png");
        int[] at = new int[2];
        View item = recent.gridView.getChildAt(0);
        // The item's window location maps its centre column, a third of the way down, onto the
        // screenshot bitmap.
        item.getLocationInWindow(at);
        assertColor(Color.RED, screen.getPixel(at[0] + item.getWidth() / 2, at[1] + item.getHeight() / 3));

        View share = item.findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent; its stream is a
        // content URI under the app's photos authority whose path ends with the file's path.
        Intent send = shadowOf(picker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.beauty.photoeditorpro.photos", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(picked.getPath()));
    }

    /** Drags the grid up by its height, as a finger would. */
    private static void drag(View grid) {
        // Moves from the bottom row to the top in 20 steps 20 ms apart, then lifts at y 0 one
        // second after the down. For a grid 800 high, y starts at 799, step 1 gives 799 - 39 =
        // 760, and step 20 gives 0.
        long t = SystemClock.uptimeMillis();
        int x = grid.getWidth() / 2;
        int y = grid.getHeight() - 1;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y - y * step / 20, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 0, 0));
        idle();
    }

    @Test
    public void gridStateIsRestoredAfterTurning() throws Exception {
        // Sixteen photos one second apart, so the drag below can scroll the grid past its first
        // row.
        for (int i = 0; i < 16; i++) {
            photo("p" + i + ".jpg", Color.GRAY, ExifInterface.ORIENTATION_NORMAL, 1000000 + i * 1000);
        }
        ActivityController<PhotoPickerActivity> picker = openPicker();
        BaseGalleryFragment camera = gallery(picker.get(), R.id.camera_photos);
        drag(camera.gridView);
        int first = camera.gridView.getFirstVisiblePosition();
        assertTrue(first > 0);
        // Written after the grid loaded; the restored gallery must keep the old path list, so this
        // photo must not appear after recreation.
        photo("later.jpg", Color.GRAY, ExifInterface.ORIENTATION_NORMAL, 9000000);

        // Turning to landscape and recreating the picker builds a new fragment, which must restore
        // the paths, column width and first visible position.
        RuntimeEnvironment.setQualifiers("+land");
        picker.recreate();
        idle();
        BaseGalleryFragment restored = gallery(picker.get(), R.id.camera_photos);
        assertFalse(restored == camera);
        assertEquals(camera.photoPaths, restored.photoPaths);
        assertEquals(camera.lineData.getColumnWidth(), restored.lineData.getColumnWidth());
        assertEquals(first, restored.gridView.getFirstVisiblePosition());
    }

    @Test
    public void scaledHeightCountsRotationAndFailsOnUndecodable() throws Exception {
        // A 400 by 300 photo at width 120 gives 120 * 300 / 400 = 90; with ROTATE_270 the sides
        // swap, giving 120 * 400 / 300 = 160; a missing file gives -1.
        assertEquals(90, BaseGalleryFragment.getScaledDimension(
                photo("flat.jpg", Color.RED, ExifInterface.ORIENTATION_NORMAL, 1000).getPath(), 120));
        assertEquals(160, BaseGalleryFragment.getScaledDimension(
                photo("up.jpg", Color.RED, ExifInterface.ORIENTATION_ROTATE_270, 1000).getPath(), 120));
        assertEquals(-1, BaseGalleryFragment.getScaledDimension(new File(camera(), "missing.jpg").getPath(), 120));
        // The background cycle wraps from HACKY back to GREEN.
        assertEquals(LoadingImageBackground.GREEN, LoadingImageBackground.next(LoadingImageBackground.HACKY));
    }

    @Test
    public void emptyLayoutsShowAgainOrGo() throws Exception {
        Activity picker = openPicker().get();
        BaseGalleryFragment camera = gallery(picker, R.id.camera_photos);
        ViewGroup layout = (ViewGroup) camera.getView();
        View empty = layout.findViewById(R.id.empty_layout);
        // Hiding and then showing must bring the same empty view back without adding another one;
        // the layout keeps two children.
        camera.hideEmptyState(layout);
        assertEquals(View.GONE, empty.getVisibility());
        camera.showEmptyState(layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(2, layout.getChildCount());

        BaseGalleryFragment recent = gallery(picker, R.id.recent_photos);
        ViewGroup recentLayout = (ViewGroup) recent.getView();
        // In the recent gallery, hiding takes the empty layout out of the view tree.
        recent.hideEmptyState(recentLayout);
        assertNull(recentLayout.findViewById(R.id.empty_layout));
    }

    /** Serves the cache's files by name with no file path behind them, as a documents provider does. */
    public static class Photos extends ContentProvider {
        /**
         * Opens the URI's last path segment as a file in the app's cache directory, read only; the
         * remaining overrides return true, null or 0.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void browsedContentUriPhotoIsShown() throws Exception {
        photo(RuntimeEnvironment.getApplication().getCacheDir(), "g.jpg", 40, 30, Color.GREEN, ExifInterface.ORIENTATION_NORMAL, 0);
        Robolectric.setupContentProvider(Photos.class, "test.photos");
        Activity picker = openPicker().get();
        picker.findViewById(R.id.browse).performClick();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.photos/g.jpg")));
        returnResult(picker);
        assertColor(Color.GREEN, shownColor());
    }
}
