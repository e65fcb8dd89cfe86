/*
 * Holds the string and drawable resource ids of one drawer row.
 */
package com.selrania.gpstrackergtsfree;

public class DrawerMenuItem {
	final int titleId;
	final int iconId;

	public DrawerMenuItem(int titleId, int iconId) {
		this.titleId = titleId;
		this.iconId = iconId;
	}
}
