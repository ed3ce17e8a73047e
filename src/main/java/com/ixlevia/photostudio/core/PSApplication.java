package com.ixlevia.photostudio.core;

import android.app.Application;
import android.os.Build;

import com.ixlevia.photostudio.data.AppDataStore;

/**
 * The application: holds the photo being edited (the data store) for every screen.
 */
public class PSApplication extends Application {

	private static PSApplication instance;
	private static AppDataStore dataStore;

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

	public static boolean isJellyBeanOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
