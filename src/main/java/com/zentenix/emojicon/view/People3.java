/*
 * Holds another fixed, ordered array of emoji icons built from Unicode code points.
 */
package com.zentenix.emojicon.view;

public class People3 {

    /**
     * It has 24 entries, all built with fromCodePoint because every value, from 0x1F47F on,
     * exceeds 0xFFFF. The trailing comma after the last element is allowed by Java and adds no
     * entry.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1F47F),
	    Emojicon.fromCodePoint(0x1F62E),
	    Emojicon.fromCodePoint(0x1F62C),
	    Emojicon.fromCodePoint(0x1F610),
	    Emojicon.fromCodePoint(0x1F615),
	    Emojicon.fromCodePoint(0x1F62F),
	    Emojicon.fromCodePoint(0x1F636),
	    Emojicon.fromCodePoint(0x1F607),
	    Emojicon.fromCodePoint(0x1F60F), 
	    Emojicon.fromCodePoint(0x1F611),
	    Emojicon.fromCodePoint(0x1F472),
	    Emojicon.fromCodePoint(0x1F473),
	    Emojicon.fromCodePoint(0x1F46E),
	    Emojicon.fromCodePoint(0x1F477),
	    Emojicon.fromCodePoint(0x1F482),
	    Emojicon.fromCodePoint(0x1F476),
	    Emojicon.fromCodePoint(0x1F466),
	    Emojicon.fromCodePoint(0x1F467),
	    Emojicon.fromCodePoint(0x1F468),
	    Emojicon.fromCodePoint(0x1F469),
	    Emojicon.fromCodePoint(0x1F474),
	    Emojicon.fromCodePoint(0x1F475),
	    Emojicon.fromCodePoint(0x1F471),
	    Emojicon.fromCodePoint(0x1F47C),
    };

}
