package com.ixlevia.photostudio.data;

/**
 * One editing action: its type and its (Serializable) data.
 */
public class ActionEntry {

	private final int type;
	private final Object data;

	public ActionEntry(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public final int getType() {
		return type;
	}

	public final Object getData() {
		return data;
	}
}
