/*
 * Launches the app as the launcher would, by resolving the ACTION_MAIN, CATEGORY_LAUNCHER intent
 * against the package manager and building that activity with Robolectric. It also renders any
 * activity's window into a PNG under target. The other tests reuse launch and screenshot; its own
 * test checks that the start screen is MainMenuActivity with the no-photo view shown.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.beauty.photoeditorpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the launcher activity of the manifest, opened as Android opens it. Its screen is
 * saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** Starts the manifest's launcher activity and returns it, resumed and visible. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; get(0) throws if the manifest declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The intent is pointed at the resolved class, so the activity receives what the launcher
        // would send.
        return Robolectric.buildActivity(type, main.setClassName(info.activityInfo.packageName, info.activityInfo.name))
                .setup().get();
    }

    /** Draws the activity's window into target/name and returns the picture. */
    public static Bitmap screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 480 by 800 pixels, so the picture does
        // not depend on a layout pass having run before.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if the target folder is missing, the stream throws.
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
        return bitmap;
    }

    @Test
    public void startsOnMainMenuWithoutPhoto() throws Exception {
        Activity activity = launch();
        assertEquals(MainMenuActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_photo).getVisibility());
        screenshot(activity, "start-screen.png");
        assertTrue(new File("target/start-screen.png").length() > 0);
    }
}
