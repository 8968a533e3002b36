package com.ixvato.vsns.hairbotox.data;

/**
 * Index 0 is level 1, so a level must be reduced by one and kept in 1 to 4 before lookup.
 */
public class UserLevelIcon {
	
	// Drawable resource ids of the level icons, level 1 to 4
	public static int [] levelIcon = { 
		2130837992,
		2130837993,
		2130837994,
		2130837995
		};
	
}
