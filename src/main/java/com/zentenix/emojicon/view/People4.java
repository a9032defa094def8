/*
 * Holds a fixed, ordered array of emoji icons, mixing code point and char sources.
 */
package com.zentenix.emojicon.view;

public class People4 {

    /**
     * It has 24 entries, and only 0x2728, which is below 0xFFFF, goes through fromChar. The rest,
     * such as 0x1F478, are supplementary values that need fromCodePoint, and callers can still
     * replace elements because only the reference is final.
     */
    public static final Emojicon[] DATA = new Emojicon[]{	    
	    Emojicon.fromCodePoint(0x1F478),
	    Emojicon.fromCodePoint(0x1F63A),
	    Emojicon.fromCodePoint(0x1F638),
	    Emojicon.fromCodePoint(0x1F63B),
	    Emojicon.fromCodePoint(0x1F63D),
	    Emojicon.fromCodePoint(0x1F63C),
	    Emojicon.fromCodePoint(0x1F640),
	    Emojicon.fromCodePoint(0x1F63F),
	    Emojicon.fromCodePoint(0x1F639),
	    Emojicon.fromCodePoint(0x1F63E),
	    Emojicon.fromCodePoint(0x1F479),
	    Emojicon.fromCodePoint(0x1F47A),
	    Emojicon.fromCodePoint(0x1F648),
	    Emojicon.fromCodePoint(0x1F649),
	    Emojicon.fromCodePoint(0x1F64A),
	    Emojicon.fromCodePoint(0x1F480),
	    Emojicon.fromCodePoint(0x1F47D),
	    Emojicon.fromCodePoint(0x1F4A9),
	    Emojicon.fromCodePoint(0x1F525),
	    Emojicon.fromChar('\u2728'),
	    Emojicon.fromCodePoint(0x1F31F),
	    Emojicon.fromCodePoint(0x1F4AB),
	    Emojicon.fromCodePoint(0x1F4A5),
	    Emojicon.fromCodePoint(0x1F4A2)
	    };

}
