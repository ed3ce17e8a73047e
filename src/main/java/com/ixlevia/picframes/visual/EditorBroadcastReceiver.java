package com.ixlevia.picframes.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.beauty.photoeditorpro.R;
import com.ixlevia.photostudio.utils.BroadcastActions;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.manager.TextureCacheManager;
import com.ixlevia.picframes.utils.PicframesRepository;

/**
 * Hears that a pack of frames textures was installed (ACTION_PICFRAMES): the textures are read anew
 * and the editor's texture grid, when it is open, shows them.
 */
public class EditorBroadcastReceiver extends BroadcastReceiver {

	private final PicframesEditorActivity activity;

	public EditorBroadcastReceiver(PicframesEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (BroadcastActions.ACTION_PICFRAMES.equals(intent.getAction())) {
			PicframesRepository.reload();
			TextureCacheManager.getInstance().setRepository(PicframesRepository.getInstance());
			GridView grid = (GridView) activity.findViewById(R.id.grid_view);
			if (grid != null && grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null
					&& grid.getAdapter().getItem(0) instanceof Texture) {
				activity.showTextureList();
			}
		}
	}
}
