package com.ixlevia.photostudio.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user pick a photo: the recently picked ones (kept in preferences), the camera folder's
 * (DCIM/Camera, newest first), or any image through the system picker. Started for result by
 * PSApplication.pickPhoto: a tapped photo comes back as the result's data (a file Uri), a browsed
 * one as the system picker's data Uri.
 */
public class PhotoPickerActivity extends FragmentActivity implements PhotoPickerHost, View.OnClickListener {

	private static final String RECENT_PHOTOS = "recent_photos";
	private static final int MAX_RECENT_PHOTOS = 20;
	private static final int REQUEST_BROWSE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_picker_activity);
		// Restored fragments keep their photo lists; only the browse listener is handed on again.
		EmptyGalleryFragment camera = (EmptyGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.camera_photos);
		if (camera == null) {
			camera = new EmptyGalleryFragment(getCameraPhotos());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.recent_photos, new RecentPhotosFragment(getRecentPhotos()))
					.add(R.id.camera_photos, camera)
					.commit();
		}
		camera.setBrowseListener(this);
	}

	/** The browse button: opens the system picker for any image. */
	@Override
	public final void onClick(View v) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_BROWSE);
	}

	@Override
	public final void onPhotoPicked(String path) {
		rememberPhoto(path);
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BROWSE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			final String path = PSApplication.getPathFromUri(data.getData(), this);
			if (AppDataStore.fileExists(path)) {
				rememberPhoto(path);
			}
			setResult(RESULT_OK, new Intent().setData(data.getData()));
			finish();
		}
	}

	/** The files of the camera folder, newest first. */
	private static ArrayList<String> getCameraPhotos() {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera").listFiles();
		ArrayList<File> photos = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
		Collections.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		ArrayList<String> paths = new ArrayList<String>();
		for (File photo : photos) {
			if (photo.isFile()) {
				paths.add(photo.getPath());
			}
		}
		return paths;
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences("photo_picker", MODE_PRIVATE);
	}

	/** The recently picked photos that still exist, latest first. */
	private ArrayList<String> getRecentPhotos() {
		ArrayList<String> paths = new ArrayList<String>();
		final String recent = getPreferences().getString(RECENT_PHOTOS, "");
		for (String path : TextUtils.split(recent, "\n")) {
			if (AppDataStore.fileExists(path)) {
				paths.add(path);
			}
		}
		return paths;
	}

	/** Puts the photo first in the recent list, which keeps the latest MAX_RECENT_PHOTOS. */
	private void rememberPhoto(String path) {
		ArrayList<String> paths = getRecentPhotos();
		paths.remove(path);
		paths.add(0, path);
		while (paths.size() > MAX_RECENT_PHOTOS) {
			paths.remove(paths.size() - 1);
		}
		getPreferences().edit().putString(RECENT_PHOTOS, TextUtils.join("\n", paths)).apply();
	}
}
