/*
 * Immutable pair of a name and an int drawable value, set once in the constructor.
 */
package com.garlano.omninas2.struct;

public class ASEidtItem {
	private String mName;
	private int mDrawable;
	
	public ASEidtItem(String name, int drawable) {
		mName = name;
		mDrawable = drawable;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getDrawable() {
		return mDrawable;
	}	
}
