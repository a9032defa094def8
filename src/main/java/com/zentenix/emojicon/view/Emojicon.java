/*
 * Holds the text one emoji inserts; instances come only from the two factories, and being
 * Serializable lets arrays of them travel in a fragment's argument bundle.
 */
package com.zentenix.emojicon.view;

import java.io.Serializable;

/**
 * One emoji of the face panel: the text it puts into the chat input.
 */
public class Emojicon implements Serializable {

	private static final long serialVersionUID = 1L;

	private String emoji;

	private Emojicon(String emoji) {
		this.emoji = emoji;
	}

	/** An emoji whose code point may lie above 0xFFFF (two chars). */
	public static Emojicon fromCodePoint(int codePoint) {
		// Character.toChars gives a surrogate pair for code points above 0xFFFF, so the string can
		// be two chars long.
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	/** An emoji that fits in one char. */
	public static Emojicon fromChar(char ch) {
		return new Emojicon(String.valueOf(ch));
	}

	public String getEmoji() {
		return emoji;
	}
}
