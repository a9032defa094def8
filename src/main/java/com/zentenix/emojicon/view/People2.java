/*
 * Holds a second fixed, ordered array of emoji icons, in the same form as People1.
 */
package com.zentenix.emojicon.view;

public class People2 {

    /**
     * It has 24 entries, each above 0xFFFF and so built with fromCodePoint, because a single char
     * cannot hold them. A value like 0x1F62A becomes a two-char surrogate pair, and only the array
     * reference is final.
     */
    public static final Emojicon[] DATA = new Emojicon[]{	    
	    Emojicon.fromCodePoint(0x1F62A),
	    Emojicon.fromCodePoint(0x1F625),
	    Emojicon.fromCodePoint(0x1F630),
	    Emojicon.fromCodePoint(0x1F605),
	    Emojicon.fromCodePoint(0x1F613),
	    Emojicon.fromCodePoint(0x1F629),
	    Emojicon.fromCodePoint(0x1F62B),
	    Emojicon.fromCodePoint(0x1F628),
	    Emojicon.fromCodePoint(0x1F631),
	    Emojicon.fromCodePoint(0x1F620),
	    Emojicon.fromCodePoint(0x1F621),
	    Emojicon.fromCodePoint(0x1F624),
	    Emojicon.fromCodePoint(0x1F616),
	    Emojicon.fromCodePoint(0x1F606),
	    Emojicon.fromCodePoint(0x1F60B),
	    Emojicon.fromCodePoint(0x1F637),
	    Emojicon.fromCodePoint(0x1F60E), 
	    Emojicon.fromCodePoint(0x1F634),
	    Emojicon.fromCodePoint(0x1F635),
	    Emojicon.fromCodePoint(0x1F632),
	    Emojicon.fromCodePoint(0x1F61F),
	    Emojicon.fromCodePoint(0x1F626),
	    Emojicon.fromCodePoint(0x1F627),
	    Emojicon.fromCodePoint(0x1F608) 
	    };

}
