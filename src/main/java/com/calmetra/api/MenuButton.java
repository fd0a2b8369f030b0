/*
 * Binds a main-menu TextView to a MainMenuButtons value, so that a tap calls
 * MainActivity.MainMenuClick with it.
 */
package com.calmetra.api;

import android.view.View;
import android.widget.TextView;

import com.calmetra.MainActivity;

public class MenuButton{
	public TextView Button = null;
	public MainActivity.MainMenuButtons Type = MainActivity.MainMenuButtons.News;
	
	public MenuButton(TextView button, MainActivity.MainMenuButtons type){
		Button = button;
		Type = type;
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads Type at click time, so a later reassignment changes what is reported.
				MainActivity.getMainActivity().MainMenuClick(v, Type);
			}
		});
	}
	
	public void onDestroy(){
		Button = null;
	}
}
