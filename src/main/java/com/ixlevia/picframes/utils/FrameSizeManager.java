package com.ixlevia.picframes.utils;

/**
 * The frame's ratio (one of the listed ones, by id) and its size in pixels where it was last laid
 * out; the editor view lays the frame out by them.
 */
public class FrameSizeManager {

	/** Width and height of each ratio; the id of a ratio is its index. */
	private static final int[][] RATIOS = { { 1, 1 }, { 4, 3 }, { 3, 4 }, { 16, 9 }, { 9, 16 }, { 3, 2 }, { 2, 3 } };
	private static final FrameSizeManager instance = new FrameSizeManager();
	private static int ratioId;
	private static int width;
	private static int height;

	public static FrameSizeManager getInstance() {
		return instance;
	}

	public static int getRatioCount() {
		return RATIOS.length;
	}

	/** The ratio's name, e.g. "4:3". */
	public static String getRatioName(int id) {
		return RATIOS[id][0] + ":" + RATIOS[id][1];
	}

	/** An unknown id gives the first ratio. */
	public static void setRatio(int id) {
		ratioId = id >= 0 && id < RATIOS.length ? id : 0;
	}

	/** Width divided by height of the chosen ratio. */
	public static float getRatio() {
		return (float) RATIOS[ratioId][0] / RATIOS[ratioId][1];
	}

	public static int getWidth() {
		return width;
	}

	public static void setWidth(int value) {
		width = value;
	}

	public static int getHeight() {
		return height;
	}

	public static void setHeight(int value) {
		height = value;
	}
}
