package com.calmetra;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.calmetra.api.Gcm;
import com.calmetra.api.MenuButton;
import com.calmetra.api.PortalSettingsData;
import com.calmetra.api.QueryBuilder;
import com.calmetra.api.Sport;
import com.calmetra.api.User;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity
{
	
	public enum MainMenuButtons
	{
		News,
		Scores,
		Schedule,
		Sign,
		FiltersSport,
		FiltersLevel
	}
		
	// Visible elements
	private static MainActivity mThisActivity = null;
	private static boolean mMainMenuOpen = false;
	private static boolean mMainMenuDragging = true;
	private static int mMainMenuWidth = 0;
	private static Fragment mCurrentFragment = null;
	
	// Global screen size
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	
	// Main menu buttons
	private static ArrayList<MenuButton> mMainMenuButtons = new ArrayList<MenuButton>();
	
	
	
	///
	/// Class member holders
	///
	private LinearLayout mMainLayout = null;
	private LinearLayout mMenuLayout = null;
	private LinearLayout mMainHeaderLayout = null;
	private FrameLayout mMainFragLayout = null;
	private View mMainFragLayoutOverlay = null;	// used to hide main fragment
	private View mMainMenuDragOverlay = null;	// used to wrap the entire main menu content
	
	
	
	private void initializeFonts()
	{
		// create typefaces to be used by Main Menu
		MtsApp.setHelveticaTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaLTStd-Bold.otf"));
	}
	
	private void initializePreloads()
	{
		// preinitialize objects to be used later
		//		Since the main MTS activity contains the most views, it'll be used to preload a lot of views ahead of time
		//		This is done so that processing doesn't slow down
		Log.w("OnMtsStart", "What is my PID!?");
		
		
		// Top header
		LinearLayout mainMenuButton = (LinearLayout)findViewById(R.id.llMainMenuButton);
		

		// deal with main menu
		mMenuLayout = (LinearLayout)findViewById(R.id.llMainMenu);
		
		// main layout
		mMainLayout = (LinearLayout)findViewById(R.id.llMainLayout);
		mMainHeaderLayout = (LinearLayout)findViewById(R.id.llMainHeader);
		
		RelativeLayout mainFragWrapperLayout = (RelativeLayout)findViewById(R.id.flMainFragWrapper);
		mMainFragLayout = (FrameLayout)findViewById(R.id.flMainFrag);
		mMainFragLayoutOverlay = findViewById(R.id.flMainFragOverlay);
		mMainMenuDragOverlay = findViewById(R.id.vMainMenuDragOverlay);
		
		// Get main layout params (for later use)
		RelativeLayout.LayoutParams menuParams = (RelativeLayout.LayoutParams)mMenuLayout.getLayoutParams();
		RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams)mMainLayout.getLayoutParams();
		LinearLayout.LayoutParams mainHeaderParams = (LinearLayout.LayoutParams)mMainHeaderLayout.getLayoutParams();
		LinearLayout.LayoutParams mainFragWrapperParams = (LinearLayout.LayoutParams)mainFragWrapperLayout.getLayoutParams();
		RelativeLayout.LayoutParams mainFragParams = (RelativeLayout.LayoutParams)mMainFragLayout.getLayoutParams();
		RelativeLayout.LayoutParams mainFragOverlayParams = (RelativeLayout.LayoutParams)mMainFragLayoutOverlay.getLayoutParams();
		


		// Get main-menu buttons (make these into MenuButtons)
		TextView mainMenuNews = (TextView)findViewById(R.id.tvMainMenuNews);
		TextView mainMenuScores = (TextView)findViewById(R.id.tvMainMenuScores);
		TextView mainMenuSchedule = (TextView)findViewById(R.id.tvMainMenuSchedule);
		TextView mainMenuSignIn = (TextView)findViewById(R.id.tvMainMenuSignIn);
		// The button list is static and is refilled on every onCreate. onDestroy clears it so a
		// recreated activity does not keep views from a destroyed one.
		mMainMenuButtons.add(new MenuButton(mainMenuNews, MainMenuButtons.News));
		mMainMenuButtons.add(new MenuButton(mainMenuScores, MainMenuButtons.Scores));
		mMainMenuButtons.add(new MenuButton(mainMenuSchedule, MainMenuButtons.Schedule));
		mMainMenuButtons.add(new MenuButton(mainMenuSignIn, MainMenuButtons.Sign));

		
		// Get global screen width
		mScreenWidth = mMainLayout.getWidth();
		mScreenHeight = mMainLayout.getHeight();
		
		// During onCreate the layout has not been measured yet, so getWidth() is normally 0 and
		// the display size is used instead.
		if (mScreenWidth <= 0)
		{
			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			
			try
			{
				// Display.getSize only exists from API 13. Older versions throw NoSuchMethodError
				// and fall back to the deprecated getters.
				display.getSize(size);
			}
			catch (NoSuchMethodError e)
			{
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
			
			mScreenWidth = size.x;
			mScreenHeight = size.y;
		}
		
		if (mScreenWidth <= 0)
			mScreenWidth = mMainLayout.getMeasuredWidth();
		
		if (mScreenHeight <= 0)
			mScreenHeight = mMainLayout.getMeasuredHeight();
		
		// One more backup trick, if the size is still unknown then assume the lowest supported resolution (480x720)
		if (mScreenWidth <= 0)
			mScreenWidth = 480;
		
		if (mScreenHeight <= 0)
			mScreenHeight = 720;
		
		// This is always true after the defaults above. The menu takes 75% of the width, so 1080
		// px gives an 810 px menu.
		if (mScreenWidth > 0)
		{
			// set main menu width
			mMainMenuWidth = (int)Math.round(mScreenWidth * 0.75);
					
			// set menu & main layouts to hardcoded values
			menuParams.width = mMainMenuWidth;
			// Fixing the main content at full screen width means the left margin set in
			// OpenMainMenu pushes it right instead of squeezing it.
			mainParams.width = mScreenWidth;
			mainHeaderParams.width = mScreenWidth;
			mainFragWrapperParams.width = mScreenWidth;
			mainFragParams.width = mScreenWidth;
			mainFragOverlayParams.width = mScreenWidth;
		}
		
		// set event listeners
		mainMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mMainMenuOpen)
					CloseMainMenu();
				else
					OpenMainMenu();
			}			
		});
		
		// attach touchlistener to the "drag main" button
		// used to close the main menu if the user drags to the left
		mMainMenuDragOverlay.setOnTouchListener(new View.OnTouchListener()
		{
			private float downX, downY, upX, upY;
			// The distance is measured in pixels, since MotionEvent.getX returns pixels.
			private static final int MIN_DISTANCE = 150;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean handled = true;	// consumed only for touch down and for a closing swipe
				
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						// set mMainMenuDragging to TRUE
						mMainMenuDragging = true;
						
						handled = false;
						break;
						
					case MotionEvent.ACTION_UP:
						upX = event.getX();
						upY = event.getY();

						// A leftward swipe of more than 150 px closes the menu. For example, a
						// swipe from x=400 to x=200 gives deltaX 200 and closes it.
						float deltaX = Math.abs(downX - upX);
						
						mMainMenuDragging = false;
						
						// right to left swipe
						if (deltaX > MIN_DISTANCE && downX > upX)
						{
							CloseMainMenu();
							
							break;
						}

						// The drag overlay sits over the menu and the main layout while the menu
						// is open. A tap that is not a swipe is therefore hit-tested against each
						// menu button, plus a final pass for the header button, and forwarded as a
						// click.
						Rect hitBox = new Rect();
						View button;
						int[] location = new int[2];
						for (int i=0;i<=mMainMenuButtons.size();i++)
						{
							// the last pass tests the main menu button itself
							if (i==mMainMenuButtons.size())
								button = mainMenuButton;
							else
								button = mMainMenuButtons.get(i).Button;
							
							button.getLocalVisibleRect(hitBox);		// get visible dimensions of the button
							button.getLocationInWindow(location);	// get location of the button in the window
							hitBox.right = hitBox.right + location[0];	// offset hitBox.right by the button's window x position
							hitBox.left = hitBox.left + location[0];	// offset hitBox.left by the button's window x position
							hitBox.top = hitBox.top + button.getTop();
							hitBox.bottom = hitBox.bottom + button.getTop();

							if (upX > hitBox.left && upX < hitBox.right && upY > hitBox.top && upY < hitBox.bottom)	// check if mouseup is inside of the object parameters
							{
								// callOnClick needs API 15. Below that, performClick is used.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
									button.callOnClick();
								else
									button.performClick();

								// Only the first button containing the release point is clicked.
								break;
							}
						}
						
						handled = false;
						break;
						
					default:
						handled = false;
						break;
				}
				
				return handled;
			}
		});
		
	}
	
	/**
	 * Returns null when there is no redirect, no type, or a type with no handler. The caller then
	 * falls back to News. objectId must parse as a decimal int, or Integer.parseInt throws.
	 */
	private Fragment getInitialFragment()
	{
		// get redirect passed in with the intent
		String redirect = getIntent().getStringExtra("url_redirect");
		
		if (redirect != null && redirect.length() > 0)
		{
			// parse url
			QueryBuilder builder = QueryBuilder.splitQuery(redirect);
			
			
			
			if (builder.containsKey("type"))
			{
				String type = builder.getParam("type");
				
				//////////////////////
				////    News    //////
				//////////////////////
				if (type.equalsIgnoreCase("alert") || type.equalsIgnoreCase("news"))
				{
					
				}
				
				//////////////////////
				//// Scores //////////
				//////////////////////
				else if (type.equalsIgnoreCase("entry"))
				{
					return ScheduleFragment.newInstance(Integer.parseInt(builder.getParam("objectId")), true);
				}
				
				//////////////////////
				//// Calendar ////////
				//////////////////////
				else if (type.equalsIgnoreCase("event"))
				{
					return ScheduleFragment.newInstance(Integer.parseInt(builder.getParam("objectId")), false);
				}
				
				//////////////////////
				////  Tag News    /// 
				//////////////////////
				else if (type.equalsIgnoreCase("tagnews"))
				{
					return NewsFragment.newInstance(Integer.parseInt(builder.getParam("objectId")), 1);
				}
				
				//////////////////////
				////  Admin Event	 //// 
				//////////////////////
				else if (type.equalsIgnoreCase("adminevent"))
				{
					
				}
				
				//////////////////////
				////  Pre Game  /// 
				//////////////////////
				else if (type.equalsIgnoreCase("promoPreGame"))
				{
					
				}
				
				//////////////////////
				////  Post Game  /// 
				//////////////////////
				else if (type.equalsIgnoreCase("promoPostGame"))
				{
					
				}
				
				//////////////////////
				////  Fantasy Submit  /// 
				//////////////////////
				else if (type.equalsIgnoreCase("fantasySubmit"))
				{
					
				}
				
				//////////////////////
				////  Fantasy Tally  /// 
				//////////////////////
				else if (type.equalsIgnoreCase("fantasyTally"))
				{
					
				}
			}
		}
		
		return null;
	}
	
	/**
	 * This must run after PreloadTask so that User.initialize has finished before the sign-in
	 * check below.
	 */
	private void showInitialFragment()
	{
		// Runs on the UI thread once PreloadTask has finished its background work
		
		// If there's a redirect, start that fragment
		Fragment initFrag = getInitialFragment();
		if (initFrag == null)
		{
			// Goes through the News menu button's click instead of building a fragment here.
			ChangeFragment(MainMenuButtons.News);
		}
		else
		{
			ChangeFragment(initFrag);
		}
		
		
		// change Main-Menu's sign-in button to say "Sign-Out" if need be
		if (User.isSignedIn())
			changeMainMenuButtonText(MainMenuButtons.Sign, getResources().getString(R.string.MainMenuSignOutButton));
	}


	
	
	
	///
	/// onCreate
	///    Onetime called when this activity is created
	/// 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Initialize facebook ASAP
		FacebookSdk.sdkInitialize(getApplicationContext());
		FacebookSdk.setApplicationId(MtsApp.getFacebookAppId());
		
		super.onCreate(savedInstanceState);
		
		mThisActivity = this;
		// A new activity, as after a rotation, starts with its menu closed
		mMainMenuOpen = false;
		
		// remove Window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The window feature request above must precede setContentView, or Android throws.
		// initializePreloads needs the inflated views.
		setContentView(R.layout.main);
		
		// Fonts are set up before initializePreloads builds the menu.
		initializeFonts();
		
		// Class member holders
		// Main menu objects
		initializePreloads();
		
		
		// Preload data that needs to be pulled via AsyncTask
		// sports, portal Data, Signed Users sign-in token, notification registration
		new PreloadTask().execute();
	}
		
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    // Without setIntent, getInitialFragment would keep reading the extras of the intent that
	    // first launched the activity.
	    setIntent(intent);
	    
	    Fragment initFrag = getInitialFragment();
	    
	    // An intent without a usable redirect leaves the current fragment in place.
	    if (initFrag != null)
	    	ChangeFragment(initFrag);
	}
	
	
	
	///
	/// onResume
	///    Called every time the activity is resumed or started
	///      startup
	///      returning from menu
	///      resuming from a lock or another activity
	///      
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	///
	/// onStart
	///    Called whenever the activity starts
	///
	@Override
	protected void onStart()
	{
		super.onStart();
	}	
	
	
	@Override
	protected void onDestroy()
	{
		//de-initialize objects
		for (MenuButton item : mMainMenuButtons)
		{
			item.onDestroy();
		}
		
		//de-initialize the ArrayList
		mMainMenuButtons.clear();
		
		super.onDestroy();
	}
	
	
	
	///
	/// Dialog events
	///////////////
	public static void showOkayDialog()
	{
		// Dispatches to the most recently created activity held in mThisActivity.
		mThisActivity.showOkayDialoge();
	}
	
	
	public static MainActivity getMainActivity()
	{
		return mThisActivity;
	}
	
	// posted to the main looper so it can be called from any thread
	private void showOkayDialoge()
	{
	    Handler refresh = new Handler(Looper.getMainLooper());
	    refresh.post(new Runnable()
	    {
	    	@Override
	    	public void run()
	    	{
						CloseMainMenu();
						ChangeFragment(OkayDialogFragment.newInstance());
	    	}
	    });
	}
	///////////////               
	// Dialog events end
	///////////////////////
	///////////////////////
	
	
	
	///
	///
	/// Main Menu stuff
	/// 
	/// 
	
	
	
	///
	/// GetCurrentFragment
	///    Returns the current loaded fragment
	///    simple getter
	///    
	public static Fragment GetCurrentFragment()
	{
		return mCurrentFragment;
	}
	
	private void OpenMainMenu()
	{
		LinearLayout menuLayout = (LinearLayout)findViewById(R.id.llMainMenu);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.llMainLayout);
		RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		
		// create overlays for the current fragment
		mMainMenuDragOverlay.setVisibility(View.VISIBLE);
		mMainFragLayoutOverlay.setVisibility(View.VISIBLE);

		
		// Opening shifts the main layout right by the menu width, for example 810 px. Closing
		// resets the margin to 0.
		mainParams.setMargins(mMainMenuWidth, mainParams.topMargin, mainParams.rightMargin, mainParams.bottomMargin);
		menuLayout.setVisibility(View.VISIBLE);
		
		// set menu as visible (can't use visibility because that wouldn't tell anything if the menu is closed and hidden)
		mMainMenuOpen = true;
	}
	
	private void CloseMainMenu()
	{
		LinearLayout menuLayout = (LinearLayout)findViewById(R.id.llMainMenu);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.llMainLayout);
		RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		
		// remove overlays for current fragment
		mMainMenuDragOverlay.setVisibility(View.GONE);
		mMainFragLayoutOverlay.setVisibility(View.GONE);

		menuLayout.setVisibility(View.GONE);
		mainParams.setMargins(0, mainParams.topMargin, mainParams.rightMargin, mainParams.bottomMargin);

		// set menu as not visible
		mMainMenuOpen = false;
	}
	

	/**
	 * Menu navigation pops the back stack before replacing the fragment.
	 */
	private void MainMenuClick(View viewContext, Fragment changeToFrag)
	{
		// clear previous selected color
		ClearMainMenu();
		
		// set selected item color
		viewContext.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.main_menu_background_selected));
		
		// close the main menu
		CloseMainMenu();
		
		// change Fragment
		ChangeFragment(changeToFrag, true);
	}
	
	public void MainMenuClick(View viewContext, MainMenuButtons changeTo)
	{
		// Any other type, including News and both Filters values, opens the news list.
		Fragment changeToFrag = null;
		
		if (changeTo == MainMenuButtons.Schedule)
			changeToFrag = SchedulesFragment.newInstance();
		else if (changeTo == MainMenuButtons.Scores)
			changeToFrag = ScoresFragment.newInstance();
		else if (changeTo == MainMenuButtons.Sign)
		{
			if (User.isSignedIn())
				changeToFrag = SignOutFragment.newInstance();
			else
				changeToFrag = SignInFragment.newInstance();
		}
		else
			changeToFrag = NewsListFragment.newInstance();
		
		
		
		MainMenuClick(viewContext, changeToFrag);
	}
	
	public void highlightMainMenuButton(MainMenuButtons buttonToHighlight)
	{
		for (MenuButton button : mMainMenuButtons)
		{
			if (button.Type == buttonToHighlight)
				button.Button.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.main_menu_background_selected));
			else
				button.Button.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.main_menu_background));
		}
	}
	
	public void ClearMainMenu()
	{
		//set all selected items to unselected color
		for (MenuButton button : mMainMenuButtons)
		{
			button.Button.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.main_menu_background));
		}
	}
	
	// replaces the current fragment without popping the back stack
	public void ChangeFragment(Fragment changeToFrag)
	{
		ChangeFragment(changeToFrag, false);
	}
	
	public void ChangeFragment(MainMenuButtons changeTo)
	{
		// click the main menu button of the given type
		for (MenuButton button : mMainMenuButtons)
		{
			if (button.Type == changeTo)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					button.Button.callOnClick();
				else
					button.Button.performClick();
			
				break;
			}
		}
	}
	
	// this lets you pop the current fragment stack and replace the fragment
	public void ChangeFragment(Fragment changeToFrag, boolean popStack)
	{
		FragmentManager fragMan = getSupportFragmentManager();
		
		// before anything, pop the current stack
		if (popStack)
		{
			try
			{
				// popBackStack is asynchronous. It is queued ahead of the replace transaction
				// below.
				fragMan.popBackStack();
			}
			catch (Exception e)
			{
				//catch, if there's nothing on stack..
				Log.w("ChangeFragment", "Yeah, it happens: " + e.getMessage());
			}
		}
		
		try
		{
			// commitAllowingStateLoss lets this run after onSaveInstanceState without an
			// IllegalStateException, for example from PreloadTask.onPostExecute or the posted
			// dialog runnable. The replace is not added to the back stack. mCurrentFragment is
			// updated even if the transaction threw.
			FragmentTransaction fragTran = fragMan.beginTransaction();

			// Use commitAllowingStateLoss()
			fragTran.replace(R.id.flMainFrag, changeToFrag).commitAllowingStateLoss();
		}
		catch (Exception e)
		{
			Log.w("ChangeFragment", "Yeah, it happens to android: " + e.getMessage());
		}
		
		//remember the current fragment
		mCurrentFragment = changeToFrag;
	}
	
	public void changeMainMenuButtonText(MainMenuButtons buttonType, String newText)
	{
		for (MenuButton button : mMainMenuButtons)
		{
			if (button.Type == buttonType)
			{
				button.Button.setText(newText);
				
				break;
			}
		}
	}
	
	///////////////////////////
	///////////////////////////
	///////////////////////////
	/////////
	///////// AsyncTasks
	/////////
	///////////////////////////
	///////////////////////////
	///////////////////////////

	private class PreloadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// These calls run on a background thread, in this order, before onPostExecute touches
			// any views.
			Sport.initialize();
			PortalSettingsData.getPortalSettingsData();
			User.initialize();
			Gcm.initialize();
			
			return null;
		}
		

		@Override
		protected void onPostExecute(Void result)
		{
			// onPostExecute runs on the UI thread, so the fragment changes can happen here.
			showInitialFragment();
		}
		
	}	
	
	
}
