/*
 * Tests of ActionSetV3, run under Robolectric with native graphics so that bitmaps hold real
 * pixels. Each test builds a set from the same four entries and a red 200 by 100 photo. It then
 * checks which entries are kept, the square thumbnail, and what survives Java serialization or a
 * save to the app's files. Both reading paths go through ObjectInputStream, so they share the same
 * checks.
 */
package com.ixlevia.photostudio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.photostudio.core.PSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionSetV3Test {

    /** 80dp - 2 * 4dp at the test's density of 1. */
    private static final int SIDE = 72;

    /**
     * A 2:1 photo, so the thumbnail cannot be a plain copy; every pixel is red, so any part of it
     * kept must read red.
     */
    private static AppDataStore photo() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return new AppDataStore(bitmap);
    }

    /**
     * Entries of types 0, 7, 101 and 999; the tests expect only 0 and 101 to be kept, in that
     * order, so getEntry(1) is the 101 entry with data 3.5f.
     */
    private static Vector entries() {
        return new Vector(Arrays.asList(new ActionEntry(0, "crop"), new ActionEntry(7, "dropped"),
                new ActionEntry(101, 3.5f), new ActionEntry(999, null)));
    }

    /**
     * Writes the set to an in-memory stream and reads it back, so any custom reading in
     * ActionSetV3 runs as it would for a stored file.
     */
    private static ActionSetV3 copy(ActionSetV3 set) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(set);
        }
        return (ActionSetV3) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void keepsSupportedEntriesWithSquareThumbnail() {
        ActionSetV3 set = new ActionSetV3(entries(), photo(), "k");
        assertEquals(2, set.getEntryCount());
        assertEquals(0, set.getEntry(0).getType());
        assertEquals(101, set.getEntry(1).getType());
        assertEquals(SIDE, set.getThumbnail().getWidth());
        assertEquals(SIDE, set.getThumbnail().getHeight());
        assertEquals(Color.RED, set.getThumbnail().getPixel(SIDE / 2, SIDE / 2));
        // A list holding only a type 7 entry counts as having no supported entries.
        assertTrue(ActionSetV3.hasNoSupportedEntries(new Vector(Arrays.asList(new ActionEntry(7, null)))));
    }

    @Test
    public void roundTripsThroughSerialization() throws Exception {
        ActionSetV3 set = new ActionSetV3(entries(), photo(), "k");
        set.setLabel("mine");
        ActionSetV3 read = copy(set);
        assertEquals("mine", read.getLabel());
        assertEquals(2, read.getEntryCount());
        assertEquals(3.5f, read.getEntry(1).getData());
        assertEquals(SIDE, read.getThumbnail().getWidth());
        assertEquals(Color.RED, read.getThumbnail().getPixel(1, 1));
        // A null photo gives a null thumbnail, and the set still serializes with both kept
        // entries.
        ActionSetV3 withoutPhoto = copy(new ActionSetV3(entries(), null, "k"));
        assertNull(withoutPhoto.getThumbnail());
        assertEquals(2, withoutPhoto.getEntryCount());
    }

    @Test
    public void rescalesThumbnailOfAnotherSizeOnRead() throws Exception {
        ActionSetV3 set = new ActionSetV3(entries(), photo(), "k");
        // The private thumbnail is replaced by reflection with a 30 by 50 bitmap, so only the
        // reading side can bring it back to SIDE by SIDE.
        Field thumbnail = ActionSetV3.class.getDeclaredField("thumbnail");
        thumbnail.setAccessible(true);
        thumbnail.set(set, Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888));
        ActionSetV3 read = copy(set);
        assertEquals(SIDE, read.getThumbnail().getWidth());
        assertEquals(SIDE, read.getThumbnail().getHeight());
    }

    @Test
    public void saveEntriesStoresASetThatReadsBack() throws Exception {
        new ActionSetV3(entries(), photo(), "k").saveEntries(photo());
        // Exactly one file is expected, so the action_sets directory must hold no earlier files
        // when this test starts.
        File[] files = new File(PSApplication.getInstance().getFilesDir(), "action_sets").listFiles();
        assertEquals(1, files.length);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]))) {
            ActionSetV3 read = (ActionSetV3) in.readObject();
            assertEquals(2, read.getEntryCount());
            assertEquals("crop", read.getEntry(0).getData());
            assertNotNull(read.getThumbnail());
        }
    }
}
