/*
 * Holds an author's numeric id and display name. Both are set once in the constructor, and only
 * the name can be read back.
 */
package com.calmetra.api;

/**
 * Author of a news story
 */
public class AuthorInfo {
	private long mId;	// ID of the author
	private String mName;	// Name shown for the author

	public AuthorInfo(long id, String name) {
		mId = id;
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
