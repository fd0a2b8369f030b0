/*
 * Holds an editor's id and display name. Neither has a getter, so both are only stored.
 */
package com.calmetra.api;

/**
 * Editor of a news story
 */
public class EditorInfo {
	private long mId;	// ID of the editor
	private String mName;	// Name shown for the editor

	public EditorInfo(long id, String name) {
		mId = id;
		mName = name;
	}
}
