/*
 * Maps each content kind to a fixed integer code through getIntValue.
 */
package com.calmetra.api;

public enum ContentType {
	NEWS(0),
	SCHEDULE(1),
	SCORE(2);
	
	private int mType;
	
	ContentType (int type){
		this.mType = type;
	}
	
	public int getIntValue() {
		return this.mType;
	}
}
