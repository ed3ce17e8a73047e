package com.ixlevia.photostudio.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.main.PhotoPickerActivity;
import com.ixlevia.picframes.utils.PicframesSettings;

/**
 * The application: holds the photo being edited (the data store) for every screen.
 */
public class PSApplication extends Application {

	private static PSApplication instance;
	private static AppDataStore dataStore;
	private PicframesSettings settings;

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

	/** Runs the task on the UI thread, after what is queued there now. */
	public static void execute(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static boolean isJellyBeanOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Opens the photo picker for result: a tapped photo comes back as its path in the extra
	 * SELECTED_PHOTOS_URL_LIST_KEY, one browsed in the system picker as the result's data Uri.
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
