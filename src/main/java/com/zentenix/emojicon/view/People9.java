/*
 * Holds a fixed, ordered array of emoji icons built from Unicode values, longer than the 24-entry
 * arrays of People1 to People8.
 */
package com.zentenix.emojicon.view;

public class People9 {

    /**
     * It has 26 entries: the first 24 equal People6's array in order, and the last two equal the
     * first two of People7. Only 0x261D uses fromChar, and the rest exceed 0xFFFF.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromChar('\u261d'),
	    Emojicon.fromCodePoint(0x1F44F),
	    Emojicon.fromCodePoint(0x1F4AA),
	    Emojicon.fromCodePoint(0x1F6B6),
	    Emojicon.fromCodePoint(0x1F3C3),
	    Emojicon.fromCodePoint(0x1F483),
	    Emojicon.fromCodePoint(0x1F46B),
	    Emojicon.fromCodePoint(0x1F46A),
	    Emojicon.fromCodePoint(0x1F46C),
	    Emojicon.fromCodePoint(0x1F46D),
	    Emojicon.fromCodePoint(0x1F48F),
	    Emojicon.fromCodePoint(0x1F491),
	    Emojicon.fromCodePoint(0x1F46F),
	    Emojicon.fromCodePoint(0x1F646),
	    Emojicon.fromCodePoint(0x1F645),
	    Emojicon.fromCodePoint(0x1F481),
	    Emojicon.fromCodePoint(0x1F64B),
	    Emojicon.fromCodePoint(0x1F486),
	    Emojicon.fromCodePoint(0x1F487),
	    Emojicon.fromCodePoint(0x1F485),
	    Emojicon.fromCodePoint(0x1F470),
	    Emojicon.fromCodePoint(0x1F64E),
	    Emojicon.fromCodePoint(0x1F64D),
	    Emojicon.fromCodePoint(0x1F647),
	    Emojicon.fromCodePoint(0x1F3A9),
	    Emojicon.fromCodePoint(0x1F451)
    };

}
