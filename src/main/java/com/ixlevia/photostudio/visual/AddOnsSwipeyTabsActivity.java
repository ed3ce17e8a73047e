package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.utils.TextureAvailability;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.utils.PicframesRepository;

import java.util.ArrayList;

/**
 * Stand-in for the add-on store: the store server and billing are not available here. It lists
 * the add-on packs of the asked "packtype" (300 or none: texture packs) as the purchase check
 * gives them (locked), installs nothing, and answers RESULT_OK when closed so the caller reloads.
 */
public class AddOnsSwipeyTabsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<Integer> packs = new ArrayList<Integer>();
		int type = getIntent().getIntExtra("packtype", 300);
		Texture texture;
		for (int id = PicframesRepository.PACK_TEXTURES_START; type == 300
				&& (texture = PicframesRepository.getInstance().getTexture(id)) != null; id++) {
			if (!packs.contains(texture.getPackId())) {
				packs.add(texture.getPackId());
			}
		}
		ArrayList<String> rows = new ArrayList<String>();
		for (int pack : packs) {
			rows.add(getString(TextureAvailability.getInstance().isPackLocked(pack) ? R.string.texture_pack_locked
					: R.string.texture_pack_open, pack));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
		setResult(RESULT_OK);
	}
}
