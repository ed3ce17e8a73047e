package com.ixlevia.photostudio.utils;

import android.os.Handler;
import android.os.Looper;

import com.ixlevia.photostudio.visual.components.PhotoLoadListener;

/**
 * Hands several photos out one at a time: start() tells the listener onPhotoSelected(0), (1), ...,
 * one call per turn of the UI thread, until stop(), so the screen stays live between photos.
 */
public class MultiPhotoLoader implements Runnable {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PhotoLoadListener listener;
	private int position;
	private boolean running;

	public final void setListener(PhotoLoadListener listener) {
		this.listener = listener;
	}

	public final void start() {
		stop();
		position = 0;
		running = true;
		handler.post(this);
	}

	public final void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		if (running) {
			listener.onPhotoSelected(position++);
			if (running) {
				handler.post(this);
			}
		}
	}
}
