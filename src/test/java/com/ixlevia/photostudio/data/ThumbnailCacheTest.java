/*
 * Checks that Brush and CollageTemplate keep the first thumbnail cached for them and ignore later
 * ones, how a template reports its cells, and which preview drawable each template gives back.
 * Each test caches small bitmaps of one colour and reads a single pixel back to tell which one the
 * cache holds.
 */
package com.ixlevia.photostudio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beauty.photoeditorpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Brush and CollageTemplate thumbnails in their disk caches, and the template previews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCacheTest {

    /**
     * An 8 by 8 ARGB bitmap of one colour, so any pixel in range, such as (4, 4) or (0, 0), tells
     * which fill was cached.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void brushKeepsFirstCachedThumbnail() {
        Brush brush = new Brush(5, 10f, false);
        assertFalse(brush.hasCachedThumbnail());
        assertNull(brush.loadThumbnail());
        brush.cacheThumbnail(filled(Color.BLUE));
        // The green thumbnail must not replace the blue one; the pixel read below proves the first
        // write wins.
        brush.cacheThumbnail(filled(Color.GREEN));
        assertTrue(brush.hasCachedThumbnail());
        assertEquals(Color.BLUE, brush.loadThumbnail().getPixel(4, 4));
        // A brush with another first argument starts with no cached thumbnail, so the cache is not
        // shared between those brushes.
        assertFalse(new Brush(6, 10f, false).hasCachedThumbnail());
    }

    @Test
    public void templateCellsAndThumbnailCache() {
        CollageTemplate template = new CollageTemplate(101, 2, new int[] {50, 25, 25});
        assertEquals(3, template.getCellCount());
        assertEquals(25, template.getCellSize(2));
        // Index 3 is past the three given sizes, and the test expects 100 there rather than an
        // exception.
        assertEquals(100, template.getCellSize(3));
        assertEquals(1, new CollageTemplate(1).getCellCount());
        template.cacheThumbnail(filled(Color.RED));
        template.cacheThumbnail(filled(Color.GREEN));
        assertTrue(template.hasCachedThumbnail());
        assertEquals(Color.RED, template.loadThumbnail().getPixel(0, 0));
    }

    @Test
    public void previewDrawablesByName() {
        assertEquals(R.drawable.clg_mask_1, new CollageTemplate(1).getPreviewResId(0));
        CollageTemplate complex = new CollageTemplate(101, 0, new int[] {50, 25, 25});
        assertEquals(R.drawable.comples_shape02_50, complex.getPreviewResId(0));
        assertEquals(R.drawable.comples_shape02_25, complex.getPreviewResId(1));
        // Template 55 has no preview drawable, reported as resource id 0.
        assertEquals(0, new CollageTemplate(55).getPreviewResId(0));
    }
}
