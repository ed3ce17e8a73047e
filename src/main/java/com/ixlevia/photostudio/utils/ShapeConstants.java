package com.ixlevia.photostudio.utils;

public final class ShapeConstants {

	/**
	 * Templates from this id on have several cells; the ones below have one.
	 */
	public static final int FIRST_COMPLEX_ID = 100;

	private ShapeConstants() {
	}
}
