/*
 * Holds a fixed, ordered array of emoji icons built from Unicode values.
 */
package com.zentenix.emojicon.view;

public class People7 {

    /**
     * It has 24 entries, all above 0xFFFF and so built with fromCodePoint. The first two, 0x1F3A9
     * and 0x1F451, also close People9's array, and elements can be overwritten because only the
     * reference is final.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1F3A9),
	    Emojicon.fromCodePoint(0x1F451),
	    Emojicon.fromCodePoint(0x1F452),
	    Emojicon.fromCodePoint(0x1F45F),
	    Emojicon.fromCodePoint(0x1F45E),
	    Emojicon.fromCodePoint(0x1F461),
	    Emojicon.fromCodePoint(0x1F460),
	    Emojicon.fromCodePoint(0x1F462),
	    Emojicon.fromCodePoint(0x1F455),
	    Emojicon.fromCodePoint(0x1F454),
	    Emojicon.fromCodePoint(0x1F45A),
	    Emojicon.fromCodePoint(0x1F457),
	    Emojicon.fromCodePoint(0x1F3BD),
	    Emojicon.fromCodePoint(0x1F456),
	    Emojicon.fromCodePoint(0x1F458),
	    Emojicon.fromCodePoint(0x1F459),
	    Emojicon.fromCodePoint(0x1F4BC),
	    Emojicon.fromCodePoint(0x1F45C),
	    Emojicon.fromCodePoint(0x1F45D),
	    Emojicon.fromCodePoint(0x1F45B),
	    Emojicon.fromCodePoint(0x1F453),
	    Emojicon.fromCodePoint(0x1F380),
	    Emojicon.fromCodePoint(0x1F302),
	    Emojicon.fromCodePoint(0x1F484)
    };

}
