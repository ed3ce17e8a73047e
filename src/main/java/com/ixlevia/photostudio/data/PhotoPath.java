package com.ixlevia.photostudio.data;

import java.io.Serializable;

/**
 * Where a photo is: its file path and, when the path is not a readable file, the Uri it came from.
 */
public class PhotoPath implements Serializable {

	private final String path;
	private final String uri;

	public PhotoPath(String path, String uri) {
		this.path = path;
		this.uri = uri;
	}

	public final String getPath() {
		return path;
	}

	public final String getUri() {
		return uri;
	}
}
