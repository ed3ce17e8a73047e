package com.ixlevia.photostudio.utils.actions;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionSetV3;
import com.ixlevia.photostudio.data.AppDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Keeps saved action sets as serialized ActionSetV3 files in the app's "action_sets" folder.
 */
public class ActionSetStore {

	private static ActionSetStore instance;

	public static synchronized ActionSetStore getInstance() {
		if (instance == null) {
			instance = new ActionSetStore();
		}
		return instance;
	}

	/**
	 * Writes the entries with a thumbnail of the bitmap as a new set; returns its file, or null
	 * when it could not be written.
	 */
	public final File save(Vector entries, Bitmap bitmap) {
		File dir = new File(PSApplication.getInstance().getFilesDir(), "action_sets");
		dir.mkdirs();
		File file = null;
		try {
			file = File.createTempFile("set", ".ser", dir);
			ActionSetV3 set = new ActionSetV3(entries, new AppDataStore(bitmap), file.getName());
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(set);
			}
			return file;
		} catch (IOException e) {
			if (file != null) {
				file.delete();
			}
			return null;
		}
	}
}
