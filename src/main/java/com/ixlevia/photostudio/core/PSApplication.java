package com.ixlevia.photostudio.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ViewConfiguration;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.algorithm.MiniatureLoader;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.main.PhotoPickerActivity;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.picframes.utils.PicframesSettings;

import java.io.File;
import java.util.Arrays;

/**
 * The application: holds the photo being edited (the data store) for every screen.
 */
public class PSApplication extends Application {

	private static PSApplication instance;
	private static AppDataStore dataStore;
	private PicframesSettings settings;
	private SettingsStore settingsStore;
	private int startMode;
	private PhotoPath photoPath;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static PSApplication getInstance() {
		return instance;
	}

	/**
	 * The current photo, or null when none is loaded.
	 */
	public static AppDataStore getDataStore() {
		return dataStore;
	}

	public final void setPhoto(AppDataStore store) {
		dataStore = store;
	}

	/** The editors' key/value settings. */
	public final PicframesSettings getSettings() {
		if (settings == null) {
			settings = new PicframesSettings(this);
		}
		return settings;
	}

	/** Values handed between screens, e.g. the photo SELECTED_PATH the main screen opens. */
	public final SettingsStore getSettingsStore() {
		if (settingsStore == null) {
			settingsStore = new SettingsStore(this);
		}
		return settingsStore;
	}

	/** How the main screen resumes next: 0 as it was, 1 first loading the photo at SELECTED_PATH. */
	public final void setStartMode(int mode) {
		startMode = mode;
	}

	public final int getStartMode() {
		return startMode;
	}

	/** The photo of the frame area being edited, handed between the frames editor and the main screen. */
	public final PhotoPath getPhotoPath() {
		return photoPath;
	}

	public final void setPhotoPath(PhotoPath path) {
		photoPath = path;
	}

	/** Prepares an editor's window before its views are set: full colour depth for photos. */
	public static void initActivity(Activity activity) {
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/** Gives the memory of cached miniatures back, before a big picture is made. */
	public static void releaseMemory() {
		MiniatureLoader.getInstance().clearCache();
	}

	/** Makes room before a frame's areas are split or merged. */
	public static void prepareAreaOperation() {
		releaseMemory();
	}

	/** The editors show a menu button in their bottom bar when the device has no menu key. */
	public static boolean hasMenuInBottomBar() {
		return !ViewConfiguration.get(instance).hasPermanentMenuKey();
	}

	/** The frames editor listens for installed packs (ACTION_PICFRAMES) to reload its textures. */
	public static boolean isReceiverEnabled() {
		return true;
	}

	/** Writes the event and its name/value pairs to the log; no analytics service is used. */
	public final void logEvent(String event, String[] values) {
		Log.i("PSApplication", event + " " + Arrays.toString(values));
	}

	/**
	 * Starts the camera app (request 100) to take a photo into a new file of the app's pictures
	 * folder, and returns that file's Uri.
	 */
	public final Uri takePhoto(Activity activity) {
		File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"camera_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, getPackageName() + ".photos", file))
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, 100);
		return Uri.fromFile(file);
	}

	/** Opens a mail to support about the app. */
	public final void openSupport(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)));
	}

	/** Opens the app's page in the market app, to rate it. */
	public static void rateApp(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName())));
	}

	public static boolean isLandscape() {
		return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Add-on packs are offered (in the store screen, locked: no purchase can be made here). */
	public static boolean isAddonsEnabled() {
		return true;
	}

	/** No purchase can be made here, so the app stays the free version. */
	public static boolean isFreeVersion() {
		return true;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Runs the task on the UI thread: at once when called there, else after what is queued there. */
	public static void execute(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	public static boolean isJellyBeanOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Opens the photo picker for result: a tapped photo comes back as the result's data (a file Uri),
	 * one browsed in the system picker as its data Uri.
	 */
	public static void pickPhoto(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, PhotoPickerActivity.class), requestCode);
	}

	/**
	 * The file path a Uri stands for: a plain path as it is, a file Uri's path, a content Uri's
	 * media store data column; null when none is known.
	 */
	public static String getPathFromUri(Uri uri, Context context) {
		if (uri == null) {
			return null;
		}
		if (uri.getScheme() == null) {
			return uri.toString();
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			// The provider has no such column or refuses the query: no path is known.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
