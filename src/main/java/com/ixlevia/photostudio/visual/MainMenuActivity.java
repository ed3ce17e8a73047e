package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.algorithm.MiniatureLoader;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AppDataStore;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.TextEditorController;
import com.ixlevia.photostudio.visual.components.TextEditorHost;
import com.ixlevia.picframes.visual.PicframesChooserActivity;
import com.ixlevia.picframes.visual.PicframesEditorActivity;
import com.ixlevia.picframes.visual.components.frames.CArea;

/**
 * The app's main screen: shows the photo being edited.
 */
public class MainMenuActivity extends Activity implements View.OnClickListener, TextEditorHost {

	private static final int REQUEST_PICK_PHOTO = 200;
	/** The inline text editor over the photo while it is open. */
	private TextEditorController textEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_activity);
		findViewById(R.id.open).setOnClickListener(this);
		findViewById(R.id.text).setOnClickListener(this);
		findViewById(R.id.inline_text).setOnClickListener(this);
		findViewById(R.id.frames).setOnClickListener(this);
	}

	/** The buttons of the bottom row. */
	@Override
	public void onClick(View v) {
		// While the inline text editor is open, the clicks are its panels' (android:onClick).
		if (textEditor != null) {
			textEditor.onClick(v);
			return;
		}
		if (v.getId() == R.id.inline_text && PSApplication.getDataStore() != null) {
			textEditor = new TextEditorController(this, PSApplication.getDataStore().getBitmap());
			((BottomBar) findViewById(R.id.configuration_component_layout)).setListener(textEditor);
			return;
		}
		if (v.getId() == R.id.open) {
			PSApplication.pickPhoto(this, REQUEST_PICK_PHOTO);
		} else if (v.getId() == R.id.text && PSApplication.getDataStore() != null) {
			startActivity(new Intent(this, TextEditorActivity.class));
		} else if (v.getId() == R.id.frames) {
			// The editor itself when it saved its frame on leaving, to show it again.
			startActivity(new Intent(this, PicframesEditorActivity.restoreFromEditor ? PicframesEditorActivity.class
					: PicframesChooserActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			loadPhoto(PSApplication.getPathFromUri(data.getData(), this), data.getDataString());
		}
		if (textEditor != null && resultCode == RESULT_OK) {
			if (requestCode == 33) {
				textEditor.setFont(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"));
			} else if (requestCode == 300) {
				// the texture grid anew, through the category that shows it
				boolean fill = findViewById(R.id.text_editor_categories_layout).getVisibility() == View.VISIBLE;
				textEditor.onClick(findViewById(fill ? R.id.text_menu_category_texture : R.id.substrate_fill_texture));
			}
		}
	}

	/** Shows the inline text editor over the photo, in place of the buttons. */
	@Override
	public void onTextEditorCreated() {
		showTextEditor(true);
	}

	private void showTextEditor(boolean shown) {
		findViewById(R.id.root_layout).setVisibility(shown ? View.VISIBLE : View.GONE);
		findViewById(R.id.text_editor_view).setVisibility(View.VISIBLE);
		((View) findViewById(R.id.open).getParent()).setVisibility(shown ? View.GONE : View.VISIBLE);
	}

	/** Back goes to the open text editor; the screen is plain again when the editor closes. */
	@Override
	public void onBackPressed() {
		if (textEditor == null) {
			super.onBackPressed();
		} else if (textEditor.handleBackAndClose()) {
			textEditor = null;
			showTextEditor(false);
		}
	}

	/**
	 * Loads the photo at path (behind the content uri when path is no file), sampled to the screen and
	 * turned upright, into a new data store and shows it; says so when the file can't be read.
	 */
	final void loadPhoto(String path, String uri) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Bitmap bitmap = AppDataStore.fileExists(path) || uri == null
				? MiniatureLoader.decode(path, metrics.widthPixels, metrics.heightPixels)
				: CArea.decode(Uri.parse(uri), Math.max(metrics.widthPixels, metrics.heightPixels));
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
			loadPhoto(PSApplication.getInstance().getSettingsStore().getString("SELECTED_PATH"),
					PSApplication.getInstance().getSettingsStore().getString("SELECTED_URI"));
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
