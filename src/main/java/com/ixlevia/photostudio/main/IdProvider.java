package com.ixlevia.photostudio.main;

/**
 * Hands out view ids for gallery items, each once. They stay below 0x01000000, apart from the ids
 * aapt gives resources (0x7fXXXXXX).
 */
final class IdProvider {

	private static final IdProvider INSTANCE = new IdProvider();

	private int lastId = 0x00800000;

	static IdProvider getInstance() {
		return INSTANCE;
	}

	final synchronized int nextId() {
		return ++lastId;
	}
}
