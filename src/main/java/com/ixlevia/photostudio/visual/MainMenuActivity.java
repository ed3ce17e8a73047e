package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.algorithm.MiniatureLoader;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.main.PhotoPickerActivity;

import java.util.ArrayList;

/**
 * The app's main screen: shows the photo being edited.
 */
public class MainMenuActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_PICK_PHOTO = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_activity);
		findViewById(R.id.open).setOnClickListener(this);
		findViewById(R.id.text).setOnClickListener(this);
	}

	/** The buttons of the bottom row. */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.open) {
			PSApplication.pickPhoto(this, REQUEST_PICK_PHOTO);
		} else if (v.getId() == R.id.text && PSApplication.getDataStore() != null) {
			startActivity(new Intent(this, TextEditorActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			@SuppressWarnings("unchecked")
			ArrayList<String> paths = (ArrayList<String>) data
					.getSerializableExtra(PhotoPickerActivity.SELECTED_PHOTOS_URL_LIST_KEY);
			loadPhoto(paths != null && !paths.isEmpty() ? paths.get(0)
					: PSApplication.getPathFromUri(data.getData(), this));
		}
	}

	/**
	 * Loads the photo at path, sampled to the screen and turned upright, into a new data store and
	 * shows it; says so when the file can't be read.
	 */
	final void loadPhoto(String path) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Bitmap bitmap = MiniatureLoader.decode(path, metrics.widthPixels, metrics.heightPixels);
		if (bitmap == null) {
			Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
			return;
		}
		PSApplication.getInstance().setPhoto(new AppDataStore(bitmap));
		showPhoto();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (PSApplication.getInstance().getStartMode() == 1) {
			// Sent by the frames editor to edit one area's photo.
			PSApplication.getInstance().setStartMode(0);
			loadPhoto(PSApplication.getInstance().getSettingsStore().getString("SELECTED_PATH"));
		}
		showPhoto();
	}

	/**
	 * Shows the data store's photo, or the "no photo" placeholder when none is loaded.
	 */
	final void showPhoto() {
		AppDataStore store = PSApplication.getDataStore();
		boolean hasPhoto = store != null && store.getBitmap() != null;
		((ImageView) findViewById(R.id.photo)).setImageBitmap(hasPhoto ? store.getBitmap() : null);
		findViewById(R.id.no_photo).setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
	}
}
