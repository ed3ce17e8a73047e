package com.ixlevia.photostudio.main;

/**
 * The activity that hosts the gallery fragments; told when the user taps a photo.
 */
public interface PhotoPickerHost {

	void onPhotoPicked(String path);
}
