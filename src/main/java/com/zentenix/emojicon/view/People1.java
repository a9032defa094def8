/*
 * Holds one fixed, ordered array of emoji icons built from Unicode values.
 */
package com.zentenix.emojicon.view;

public class People1 {

    /**
     * It has 24 entries. Values above 0xFFFF, such as 0x1F604, need a surrogate pair and go
     * through fromCodePoint, while 0x263A fits in one char and uses fromChar. The array reference
     * is final, but its elements can still be reassigned.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1F604),
	    Emojicon.fromCodePoint(0x1F603),
	    Emojicon.fromCodePoint(0x1F600),
	    Emojicon.fromCodePoint(0x1F60A),
	    Emojicon.fromChar('\u263a'),
	    Emojicon.fromCodePoint(0x1F609),
	    Emojicon.fromCodePoint(0x1F60D),
	    Emojicon.fromCodePoint(0x1F618),
	    Emojicon.fromCodePoint(0x1F61A),
	    Emojicon.fromCodePoint(0x1F617),
	    Emojicon.fromCodePoint(0x1F619),
	    Emojicon.fromCodePoint(0x1F61C),
	    Emojicon.fromCodePoint(0x1F61D),
	    Emojicon.fromCodePoint(0x1F61B),
	    Emojicon.fromCodePoint(0x1F633),
	    Emojicon.fromCodePoint(0x1F601),
	    Emojicon.fromCodePoint(0x1F614),
	    Emojicon.fromCodePoint(0x1F60C),
	    Emojicon.fromCodePoint(0x1F612),
	    Emojicon.fromCodePoint(0x1F61E),
	    Emojicon.fromCodePoint(0x1F623),
	    Emojicon.fromCodePoint(0x1F622),
	    Emojicon.fromCodePoint(0x1F602),
	    Emojicon.fromCodePoint(0x1F62D) };

}
