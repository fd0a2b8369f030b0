/*
 * Describes a navigation menu entry and builds its view; createButton is the only factory.
 */
package com.calmetra.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calmetra.R;

public class MenuItem {
	static public enum ItemType {Button, Header}
	
	private String mText = "";
	private ItemType mType = ItemType.Button;
	
	public static MenuItem createButton(String text) {
		MenuItem item = new MenuItem();
		item.mText = text;
		item.mType = ItemType.Button;
		return item;
	}
	
	/**
	 * Only the Button type builds a view; a Header item returns null.
	 */
	public View getView(Context context) {
		View view = null;
		if (mType == ItemType.Button) {
			view = getButtonView(context);
		}
		
		return view;
	}
	
	private View getButtonView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The template is inflated only to borrow tvButton's layout params. The returned view is a
		// fresh TextView, so no other attribute of the template is copied.
		View buttonInflater = inflater.inflate(R.layout.main_navigation_button, null, false);
		TextView textViewTemplate = (TextView)buttonInflater.findViewById(R.id.tvButton);
		
		TextView textView = new TextView(context);
		textView.setText(mText);
		textView.setLayoutParams(textViewTemplate.getLayoutParams());
		
		return textView;
	}
}
