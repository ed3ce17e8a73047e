package com.ixlevia.picframes.manager;

/**
 * The kind of the chosen frame template, kept over a recreation of the editor (0: the collage frames,
 * the only kind there is).
 */
public class TemplateTypeManager {

	private static final TemplateTypeManager instance = new TemplateTypeManager();
	private int type;

	public static TemplateTypeManager getInstance() {
		return instance;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}
}
