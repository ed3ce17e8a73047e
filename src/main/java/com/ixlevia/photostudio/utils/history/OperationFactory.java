package com.ixlevia.photostudio.utils.history;

import com.ixlevia.photostudio.data.ActionEntry;

/**
 * Makes the history entry of an editing operation.
 */
public final class OperationFactory {

	private OperationFactory() {
	}

	/** The entry of an operation of this type, with no data yet. */
	public static ActionEntry create(int type) {
		return new ActionEntry(type, null);
	}
}
