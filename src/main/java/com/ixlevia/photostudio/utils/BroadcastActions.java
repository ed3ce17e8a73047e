/*
 * Holds action strings for the app's broadcasts, all under one shared prefix; the class cannot be
 * instantiated.
 */
package com.ixlevia.photostudio.utils;

/**
 * Actions of the app's own broadcasts.
 */
public final class BroadcastActions {

	/**
	 * Receivers match these exact strings, so renaming a value stops delivery to them.
	 */
	public static final String ACTION_PACK_INSTALLED = "com.beauty.photoeditorpro.PACK_INSTALLED";
	public static final String ACTION_PACK_PROGRESS = "com.beauty.photoeditorpro.PACK_PROGRESS";
	public static final String ACTION_PURCHASE_UPDATED = "com.beauty.photoeditorpro.PURCHASE_UPDATED";
	public static final String ACTION_PURCHASE_RESTORED = "com.beauty.photoeditorpro.PURCHASE_RESTORED";
	public static final String ACTION_PICFRAMES = "com.beauty.photoeditorpro.PICFRAMES";

	private BroadcastActions() {
	}
}
