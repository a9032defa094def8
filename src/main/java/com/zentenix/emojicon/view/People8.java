/*
 * Holds a fixed, ordered array of emoji icons built from Unicode values.
 */
package com.zentenix.emojicon.view;

public class People8 {

    /**
     * It has 24 entries, and 0x2764 is the only one built with fromChar because it fits in a char.
     * The final three, 0x1F448, 0x1F64C and 0x1F64F, equal the last three of People5, so those
     * icons appear in both arrays.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1F49B),
	    Emojicon.fromCodePoint(0x1F499),
	    Emojicon.fromCodePoint(0x1F49C),
	    Emojicon.fromCodePoint(0x1F49A),
	    Emojicon.fromChar('\u2764'),
	    Emojicon.fromCodePoint(0x1F494),
	    Emojicon.fromCodePoint(0x1F497),
	    Emojicon.fromCodePoint(0x1F493),
	    Emojicon.fromCodePoint(0x1F495),
	    Emojicon.fromCodePoint(0x1F496),
	    Emojicon.fromCodePoint(0x1F49E),
	    Emojicon.fromCodePoint(0x1F498),
	    Emojicon.fromCodePoint(0x1F48C),
	    Emojicon.fromCodePoint(0x1F48B),
	    Emojicon.fromCodePoint(0x1F48D),
	    Emojicon.fromCodePoint(0x1F48E),
	    Emojicon.fromCodePoint(0x1F464),
	    Emojicon.fromCodePoint(0x1F465),
	    Emojicon.fromCodePoint(0x1F4AC),
	    Emojicon.fromCodePoint(0x1F463),
	    Emojicon.fromCodePoint(0x1F4AD),
	    Emojicon.fromCodePoint(0x1F448),
	    Emojicon.fromCodePoint(0x1F64C),
	    Emojicon.fromCodePoint(0x1F64F)
    };
}
