/*
 * Holds a fixed, ordered array of emoji icons built from Unicode values.
 */
package com.zentenix.emojicon.view;

public class People5 {

    /**
     * It has 24 entries, and 0x270A, 0x270C and 0x270B fit in one char and use fromChar, while all
     * the others exceed 0xFFFF. The last three code points match the last three of People8.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1F4A6),
	    Emojicon.fromCodePoint(0x1F4A7),
	    Emojicon.fromCodePoint(0x1F4A4),
	    Emojicon.fromCodePoint(0x1F4A8),
	    Emojicon.fromCodePoint(0x1F442),
	    Emojicon.fromCodePoint(0x1F440),
	    Emojicon.fromCodePoint(0x1F443),
	    Emojicon.fromCodePoint(0x1F445),
	    Emojicon.fromCodePoint(0x1F444),
	    Emojicon.fromCodePoint(0x1F44D),
	    Emojicon.fromCodePoint(0x1F44E),
	    Emojicon.fromCodePoint(0x1F44C),
	    Emojicon.fromCodePoint(0x1F44A),
	    Emojicon.fromChar('\u270a'),
	    Emojicon.fromChar('\u270c'),
	    Emojicon.fromCodePoint(0x1F44B),
	    Emojicon.fromChar('\u270b'),
	    Emojicon.fromCodePoint(0x1F450),
	    Emojicon.fromCodePoint(0x1F446),
	    Emojicon.fromCodePoint(0x1F447),
	    Emojicon.fromCodePoint(0x1F449),
	    Emojicon.fromCodePoint(0x1F448),
	    Emojicon.fromCodePoint(0x1F64C),
	    Emojicon.fromCodePoint(0x1F64F)
    };

}
