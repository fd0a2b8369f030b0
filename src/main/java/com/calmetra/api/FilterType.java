/*
 * Pairs each filter type with an integer code, from NONE 0 through CUSTOM 5.
 */
package com.calmetra.api;

public enum FilterType {
	NONE(0),
	SPORT(1),
	REGION(2),
	LEAGUE(3),
	SCHOOL(4),
	CUSTOM(5);
	
	FilterType(int type){
		this.mType = type;
	}
	
	private int mType;
	
	public int getIntValue() {
		return this.mType;
	}
}
