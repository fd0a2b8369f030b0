/*
 * Shows a swipeable row of images with captions and a row of dots that marks the current page.
 * newInstance stores the slide list in the argument bundle, onCreate reads it back, and
 * onCreateView inflates and keeps the root view. onViewCreated waits for the first layout pass,
 * then builds one dot per slide, attaches the adapter and shrinks the pager by the dot row's
 * height. The adapter makes one child item fragment per page from a slide's image id, size and
 * caption, and as the page-change listener it recolors the dots. Each item fragment starts a
 * GetImageInfoTask that loads its image into its own view.
 */
package com.calmetra;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.android.displayingbitmaps.util.RecyclingImageView;
import com.calmetra.api.GetImageInfoTask;
import com.calmetra.api.ImageSlide;
import com.calmetra.api.MtsImage.ImageSize;

import java.util.ArrayList;

public class ImageSliderFragment extends Fragment
{
	
	///
	/// Sub Fragment for helping display each individual image
	///
	public static class ImageSliderItemFragment extends Fragment
	{
		
		/**
		 * The size is stored as its getType number, which onCreateView later uses as an index into
		 * ImageSize.values(), so that number must fall inside the enum's range.
		 */
		public static ImageSliderItemFragment newInstance(long imageId, ImageSize imageSize, String caption)
		{
			ImageSliderItemFragment frag = new ImageSliderItemFragment();
			
			Bundle bundle = new Bundle();
			bundle.putLong("imageId", imageId);
			bundle.putInt("imageSize", imageSize.getType());
			bundle.putString("caption", caption);
			
			frag.setArguments(bundle);
			
			return frag;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Item fragments are not retained across configuration changes; they are rebuilt from
			// their arguments.
			setRetainInstance(false);
			
			View itemView = inflater.inflate(R.layout.image_slider_item, container, false);

			RecyclingImageView image = (RecyclingImageView)itemView.findViewById(R.id.ivimageSliderImage);
			TextView caption = (TextView)itemView.findViewById(R.id.tvImageSliderCaption);
			
			if (image != null)
			{
				image.setVisibility(View.VISIBLE);
				
				// Without an image id the view stays visible but nothing is loaded into it.
				if (getArguments().containsKey("imageId"))
				{
					// Get image
					Long imageId = getArguments().getLong("imageId");
					// THUMB is used when no size was stored.
					ImageSize imageSize = ImageSize.THUMB;
					
					if (getArguments().containsKey("imageSize"))
					{
						imageSize = ImageSize.values()[getArguments().getInt("imageSize")];
					}
					
					new GetImageInfoTask(imageId, image, imageSize, null).execute();
				}
			}
			
			if (caption != null)
			{
				caption.setTypeface(Typeface.SANS_SERIF);		
				
				if (getArguments().containsKey("caption"))
				{
					caption.setText(getArguments().getString("caption"));
				}
			}
			
			return itemView;
		}
			
	}
	
	///
	/// ViewPager adapter
	///
	private class ImageSliderAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		
		/**
		 * This is the same list object the fragment holds, so getItem and getCount see the same
		 * slides.
		 */
		private ArrayList<ImageSlide> mSlides = null;
		
		public ImageSliderAdapter(FragmentManager fragMan, ArrayList<ImageSlide> imageSlides)
		{
			super(fragMan);
			mSlides = imageSlides;
		}


		@Override
		public Fragment getItem(int position)
		{
			// The page index is used directly as the list index, so pages keep the list's order.
			ImageSlide item = mSlides.get(position);
			return ImageSliderItemFragment.newInstance(item.GetImageId(), item.GetImageSize(), item.GetCaption());
		}

		@Override
		public int getCount()
		{
			return mSlides.size();
		}
		
		///
		/// Below is for OnPageChangeListener
		///
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		/**
		 * Dot child i stands for page i: the selected one gets the accent color and every other
		 * one gets light grey. With a single slide the wrapper has no children left, so the loop
		 * does nothing.
		 */
		@Override
		public void onPageSelected(int position)
		{
			// set selected item
			LinearLayout dotWrapper = (LinearLayout)mImageSliderView.findViewById(R.id.llImageSliderDotWrapper);
			
			ImageView dot;
			for (int i=0;i<dotWrapper.getChildCount();i++)
			{
				dot = (ImageView)dotWrapper.getChildAt(i);
				if (i==position)
					dot.setBackgroundColor(getResources().getColor(R.color.app_accent_color));
				else
					dot.setBackgroundColor(Color.parseColor("#eeeeee"));
			}
		}
		
	}
	
	///
	/// ImageSliderFragment
	///
	private ArrayList<ImageSlide> mImageSlides = null;
	/**
	 * Root of the inflated layout; the layout listener and onPageSelected look up the dot row and
	 * the pager through it.
	 */
	private View mImageSliderView = null;
	private ViewPager mImageWrapper = null;
	
	/**
	 * A null list yields a null fragment, so callers must check the result.
	 */
	public static ImageSliderFragment newInstance(ArrayList<ImageSlide> imageSlides)
	{
		if (imageSlides == null)
			return null;
		else
		{
			ImageSliderFragment frag = new ImageSliderFragment();
			// The slides are kept in a field, which the adapter shares, and in the argument bundle,
			// from which onCreate takes them back when the fragment is recreated.
			frag.mImageSlides = imageSlides;
			Bundle bundle = new Bundle();
			bundle.putSerializable("imageSlides", imageSlides);
			frag.setArguments(bundle);
			
			return frag;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The list comes back from the bundle here, so it is restored after the system recreates
		// the fragment.
		mImageSlides = (ArrayList<ImageSlide>)getArguments().getSerializable("imageSlides");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mImageSliderView = inflater.inflate (R.layout.image_slider, container, false);
		
		return mImageSliderView;
	}

	@Override
	public void onViewCreated(View view, Bundle saved)
	{
		super.onViewCreated(view, saved);
		
		
		// Wait for the layout pass, otherwise the view dimensions aren't available yet
        final ViewTreeObserver observer = view.getViewTreeObserver();
        
        // setup a global layout listener to get the dimensions
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
        	@Override
            public void onGlobalLayout()
        	{
        		// The listener removes itself on its first call, so the dots are built only once.
        		// The method was renamed in API 16, so older versions need the deprecated name. The
        		// observer is asked for again: the one taken before the view was attached is dead now.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        			mImageSliderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        		else
        			mImageSliderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		
        		
        		// set layout params (we need to wait on this though. Can't do this instantly..)
        		if (mImageSlides.size() > 0)
        		{
        			
        			// set dots layout
        			LinearLayout dotWrapper = (LinearLayout)mImageSliderView.findViewById(R.id.llImageSliderDotWrapper);
        			// The sample dot from the layout only lends its Context to the new dots and is
        			// removed below.
        			RecyclingImageView dot = (RecyclingImageView)mImageSliderView.findViewById(R.id.ivImageSliderDefaultDot);
        			
        			// For this loop, need to get "selected" on opening
        			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(20, 20);
        			dotParams.topMargin = 5;
        			dotParams.rightMargin = 5;
        			dotParams.bottomMargin = 5;
        			dotParams.leftMargin = 5;
        			
        			
        			// don't show dots if there's only 1 image
        			if (mImageSlides.size() > 1)
        			{
        				// The first dot starts highlighted because the pager opens on page 0.
        				for (int i=0;i<mImageSlides.size();i++)
        				{
        					RecyclingImageView newDot = new RecyclingImageView(dot.getContext());
        					newDot.setLayoutParams(dotParams);
        					newDot.setVisibility(View.VISIBLE);
        					newDot.setImageResource(R.drawable.featured_news_dot);
        					
        					if (i==0)
        						newDot.setBackgroundColor(getResources().getColor(R.color.app_accent_color));
        					else
        						newDot.setBackgroundColor(Color.parseColor("#eeeeee"));
        					
        					// New dots are appended after the sample dot. With 3 slides the
        					// children are sample, d0, d1, d2; removing index 0 leaves d0..d2 at
        					// indexes 0..2, matching the pages.
        					dotWrapper.addView(newDot);
        				}
        			}
        			else
        				dotWrapper.setVisibility(View.GONE);
        			
        			
        			// remove the sample dot
        			dotWrapper.removeViewAt(0);
        			
        			
        			// Set ViewPager
        			ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(getChildFragmentManager(), mImageSlides);

        			mImageWrapper = (ViewPager)mImageSliderView.findViewById(R.id.vpImageSliderWrapper);
        			// The cast requires the pager's parent to be a LinearLayout.
        			LinearLayout.LayoutParams imageWrapperParams = (LinearLayout.LayoutParams)mImageWrapper.getLayoutParams();
        			mImageWrapper.setVisibility(View.VISIBLE);
                	// With the limit equal to the slide count, every page's fragment stays alive,
                	// so swiping back does not recreate a page or start its image load again.
                	mImageWrapper.setOffscreenPageLimit(mImageSlides.size());
        			mImageWrapper.setAdapter(imageSliderAdapter);
        			// The adapter doubles as the listener, so dot recoloring follows each page
        			// change.
        			mImageWrapper.setOnPageChangeListener(imageSliderAdapter);
        			// The height is taken only after layout, when both views have real sizes; for
        			// example a 600 px pager with a 30 px dot row gets a height of 570 px.
        			imageWrapperParams.height = mImageWrapper.getHeight() - dotWrapper.getHeight();
        		}	
            }       
        });
				
	}

}
