package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;

/**
 * The app's main screen: shows the photo being edited.
 */
public class MainMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
