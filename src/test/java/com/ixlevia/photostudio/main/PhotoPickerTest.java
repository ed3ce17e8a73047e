package com.ixlevia.photostudio.main;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The gallery's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {

    private static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    private static File photo(String name, int orientation) throws Exception {
        camera().mkdirs();
        File file = new File(camera(), name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void scaledHeightCountsRotationAndFailsOnUndecodable() throws Exception {
        assertEquals(90, BaseGalleryFragment.getScaledDimension(photo("flat.jpg", ExifInterface.ORIENTATION_NORMAL).getPath(), 120));
        assertEquals(160, BaseGalleryFragment.getScaledDimension(photo("up.jpg", ExifInterface.ORIENTATION_ROTATE_270).getPath(), 120));
        assertEquals(-1, BaseGalleryFragment.getScaledDimension(new File(camera(), "missing.jpg").getPath(), 120));
        assertEquals(LoadingImageBackground.GREEN, LoadingImageBackground.next(LoadingImageBackground.HACKY));
    }
}
