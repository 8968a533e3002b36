/*
 * Enumerates the app's tabs with integer codes 0 to 5 matching declaration order; getValue maps a
 * code back by linear scan and throws IllegalArgumentException for any other value, e.g. 6. String
 * and icon resource ids are all 0 here.
 */
package com.ixvato.vsns.hairbotox.data;

public enum Tab
{
	NONE(0, 0, 0),
	FEED(1, 0, 0),
	CHAT(2, 0, 0),
	MEMBER(3, 0, 0),
	REFERENCE(4, 0, 0),
	MORE(5, 0, 0)
	;
	
	private int mType;
	private int mStrResId;
	private int mIconResId;
	
	private Tab(int type, int strResId, int iconResId) {
		mType = type;
		mStrResId = strResId;
		mIconResId = iconResId;
	}
	
	public int getType() {
		return mType;
	}
	
	public int getStrResId() {
		return mStrResId;
	}
	
	public int getIconResId() {
		return mIconResId;
	}
	
	public static Tab getValue(int type) {
		
		for(Tab val : Tab.values()) {
			if(val.getType()==type) {
				return val;
			}
		}
		throw new IllegalArgumentException("Unknown Type = " + type) ;
	}
	
	
}
