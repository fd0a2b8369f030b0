package com.calmetra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.android.displayingbitmaps.util.RecyclingImageView;
import com.calmetra.api.GetImageInfoTask;
import com.calmetra.api.MtsImage;
import com.calmetra.api.News;
import com.calmetra.api.PortalNews;
import com.openwidget.listview.RefreshAndLoadMoreListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Shows the portal news in a listview.
 *
 */
public class NewsListFragment extends Fragment {

	/*	
	 *	Statics / vars 
	 */	
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "MMM dd, yyyy h:mm aa" );
	
	/**
	 * Holds the expiry time, not the time of the last fetch. It is set 30 minutes ahead, and both
	 * fetch tasks read and reset this one shared value.
	 */
	private static Calendar mLastRefresh = null;
	private static boolean mLoadMore = true;
	/**
	 * Start index for the next paged request. The first fetch asks for 1 to 10 and leaves this at
	 * 11. Each load more asks for mNewsFrom to mNewsFrom+9 and then adds 10, so 11-20, then 21-30.
	 */
	private static int mNewsFrom = 0;	
	/**
	 * These lists are static so fetched stories outlive a fragment view and are reused until the
	 * refresh time passes.
	 */
	private static ArrayList<PortalNews> mFeaturedNews = new ArrayList<PortalNews>();
	private static ArrayList<PortalNews> mNews = new ArrayList<PortalNews>();	
	/**
	 * Every image task started by this class and its slides is tracked here so lifecycle callbacks
	 * can cancel them all. The list is replaced after each cancel.
	 */
	private static ArrayList<GetImageInfoTask> mResumeImageFetch = new ArrayList<GetImageInfoTask>();	
	private ProgressBar mProgressBar = null;		
	
	private RefreshAndLoadMoreListView mLoadMoreListView = null;
	private ViewPager mFeaturedNewsViewPager = null;
	
	private NewsListAdapter mNewsAdapter = null;
	private SparseArray<View> mLoadedViews = null;		
	private boolean mCancelled = false;		
	private View mMainView = null;	
	private View mFeaturedSliderView= null; 	
	private LinearLayout mFeaturedNewsWrapper = null;
	private FetchFeaturedNewsTask mFetchFeaturedNewsTask = null;
	private FetchNewsTask mFetchNewsTask = null;
	private boolean mHasFeaturedNews = false;
	
	// Required empty public constructor
    public NewsListFragment() { }    
	
    public static NewsListFragment newInstance() {	
    	// Tasks in the static list may belong to an earlier instance, so they are cancelled before
    	// a new fragment starts its own.
    	if(mResumeImageFetch!=null)
    		NewsListFragment.cancelImageFetch();
    	
    	mResumeImageFetch = new ArrayList<GetImageInfoTask>();
		NewsListFragment frag = new NewsListFragment();
		
		return frag;
	}
    
    /**
     * Cancels images from fetching
     */
    private static void cancelImageFetch(){
    	for(int i = 0; i < mResumeImageFetch.size(); i++) {    		
    		mResumeImageFetch.get(i).cancel(true);        		
		}
    }
    
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause(){
    	super.onPause();
    	// Background tasks check this flag before working and before touching views in
    	// onPostExecute, so results that arrive after a pause are dropped.
    	this.mCancelled = true;

    	if(mResumeImageFetch!=null)
    		NewsListFragment.cancelImageFetch();
    	
    	mResumeImageFetch = new ArrayList<GetImageInfoTask>();
    }
    
    
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {    	
    	super.onResume();    	
    	this.mCancelled = false;
    	
    	if(mResumeImageFetch!=null)
    		NewsListFragment.cancelImageFetch();
    	
    	mResumeImageFetch = new ArrayList<GetImageInfoTask>();
    	
    	// Start again the fetches whose results a pause dropped or a stop cancelled. Featured
    	// stories run first, as in onCreateView, where the slider is still missing.
    	if(this.mFetchNewsTask != null && this.mLoadMoreListView.getVisibility() != View.VISIBLE
    			&& (this.mFetchNewsTask.isCancelled() || this.mFetchNewsTask.getStatus() == AsyncTask.Status.FINISHED)) {
    		if(this.mFeaturedNewsViewPager.getAdapter() == null) {
    			this.mFetchFeaturedNewsTask = new FetchFeaturedNewsTask();
    			this.mFetchFeaturedNewsTask.execute();
    		}
    		this.mFetchNewsTask = new FetchNewsTask();
    		this.mFetchNewsTask.execute();
    	} else if(this.mNewsAdapter != null && this.mLoadMoreListView.getAdapter() != null) {
    		// Rows are built again, so that the image fetches the pause cancelled start again
    		this.mLoadedViews = new SparseArray<View>();
    		this.mNewsAdapter.notifyDataSetChanged();
    	}
    } 
    
    
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop(){
    	// Both tasks are only assigned in onCreateView, so this relies on a view having been
    	// created for this fragment.
    	this.mFetchFeaturedNewsTask.cancel(true);
    	this.mFetchNewsTask.cancel(true);    	
    	
    	super.onStop();
    }
    
    
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
    	if(mResumeImageFetch!=null)
    		NewsListFragment.cancelImageFetch();
    	
    	mResumeImageFetch = new ArrayList<GetImageInfoTask>();
    	
    	// Inflate the layout for this fragment        	
    	this.mMainView = inflater.inflate(R.layout.news_list_fragment, container, false);    	            
    	this.mLoadMoreListView = (RefreshAndLoadMoreListView) this.mMainView.findViewById(R.id.ptrlvNewsList);
    	mProgressBar = (ProgressBar) this.mMainView.findViewById(R.id.pbNews);  
    	
    	// A fresh cache per view, so rows inflated for an old view are never handed to a new list.
    	this.mLoadedViews = new SparseArray<View>();
    	
    	// This view holds the featured stories
    	this.mFeaturedSliderView = inflater.inflate(R.layout.news_list_featured_slider, null);
    	this.mFeaturedNewsWrapper = (LinearLayout) this.mFeaturedSliderView.findViewById(R.id.llFeaturedNewsWrapper);
    	this.mFeaturedNewsViewPager = (ViewPager) mFeaturedSliderView.findViewById(R.id.vpFeaturedNewsSliderWrapper);
    	    	
    	// These tasks fetch the feature stories / news stories and load
    	// them into the respective views
    	this.mCancelled = false;
    	// New task objects each time, since an AsyncTask can be executed only once.
    	this.mFetchFeaturedNewsTask = new FetchFeaturedNewsTask();    	
    	this.mFetchNewsTask = new FetchNewsTask();    	
    	
    	// Featured stories are started first. addUnique drops news whose id is already in
    	// mFeaturedNews, so that list has to be filled before the news page is filtered against
    	// it.
    	this.mFetchFeaturedNewsTask.execute();    	
    	this.mFetchNewsTask.execute();
    	  	
    	return this.mMainView;
    } 	
    
        
	/**
	 * Takes a new list of portal news items and adds it to main list
	 * but only if its not in the featured list
	 * @param rawList - a new set of news items to add
	 */
	private static void addUnique(ArrayList<PortalNews> rawList) {
		if(rawList == null) {
			return;
		}
		
		// Add it only if its not in the feature list
		for(Iterator<PortalNews> i = rawList.iterator(); i.hasNext(); ) {
			PortalNews item = i.next(); 		
			boolean contains = false;

			for(int j = 0; j < mFeaturedNews.size(); j++) {
				if(mFeaturedNews.get(j).getId()==item.getId()) {
					contains = true;
					break;
				}
			}

			if(contains) {
				continue;
			} else {
				mNews.add(item);
			}

		}				
	}	

	
	/**
	 * Defines views for each item in the featured news slider
	 *
	 */
	public static class FeaturedNewsListFragment extends Fragment {		
		private News mNews = null;	
		
		public static FeaturedNewsListFragment newInstance(News news, long id, long imageId, String title){
			FeaturedNewsListFragment frag = new FeaturedNewsListFragment();
			frag.mNews = news;

			Bundle bundle = new Bundle();
			bundle.putLong("imageId", imageId);
			bundle.putString("title", title);
			bundle.putLong("id", id);		
			frag.setArguments(bundle);
			return frag;
		}
		
		
		/* 
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
			this.setRetainInstance(false);
			// Inflate the layout for this fragment        
			View v = inflater.inflate(R.layout.news_list_featured_slider_item, container, false);
			final RecyclingImageView img = (RecyclingImageView) v.findViewById(R.id.ivFeaturedNewsBoxImage);
			final TextView title = (TextView) v.findViewById(R.id.tvFeaturedNewsBoxTitle);			
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(getArguments().containsKey("id")) { 
						FragmentManager fragMan = getActivity().getSupportFragmentManager();
				        FragmentTransaction fragTran = fragMan.beginTransaction();				        
				        
				        NewsFragment newsFrag = NewsFragment.newInstance(mNews);
				        
				        fragTran.add(R.id.flMainFrag, newsFrag);				        
				        fragTran.hide(MainActivity.GetCurrentFragment());     
				        fragTran.show(newsFrag).addToBackStack(null).commit();  
					}
				}
			});
						
			if(img!=null) {
				img.setVisibility(View.VISIBLE);
				
				if(this.getArguments().containsKey("imageId")){
					Long imageId = this.getArguments().getLong("imageId");	
					MtsImage.ImageSize imageSize = MtsImage.ImageSize.FULL;
					if(MtsApp.getPortalId()==17) {
						imageSize = MtsImage.ImageSize.MEDIUM;
					}
					
					GetImageInfoTask task = new GetImageInfoTask(imageId, img, imageSize, null);				
					mResumeImageFetch.add(task);
					task.execute();
				}					
			}
			
			if(title!=null) {
				title.setTypeface(Typeface.SANS_SERIF);				
				
				if(this.getArguments().containsKey("title")){
					title.setText(this.getArguments().getString("title"));
				}					
			}
				
			return v;
		}
	}
	
	
	private class FeaturedNewsListAdapter extends FragmentStatePagerAdapter implements
	android.support.v4.view.ViewPager.OnPageChangeListener {		
		private ArrayList<PortalNews> mFeaturedStories = null;		
		
		public FeaturedNewsListAdapter(FragmentManager fragMan, ArrayList<PortalNews> featuredNews) {
			super(fragMan);
			this.mFeaturedStories = featuredNews;
			
			if(featuredNews!=null) {
				LinearLayout dotWrapper = (LinearLayout) mFeaturedSliderView.findViewById(R.id.llFeaturedNewsBoxDotWrapper);
				
				RecyclingImageView dot = (RecyclingImageView) mFeaturedSliderView.findViewById(R.id.ivDefaultDot);
				
				// For each featured story add a blank dot and then set colors
				// when it becomes active
				LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(20, 20);
				dotParams.leftMargin = 5;
				dotParams.rightMargin = 5;
				
				for(int i = 0; i < featuredNews.size(); i++) {					
					RecyclingImageView newDot = new RecyclingImageView(dot.getContext());
			        newDot.setLayoutParams(dotParams);
			        newDot.setVisibility(View.VISIBLE);
					newDot.setImageResource(R.drawable.featured_news_dot);
					
			        // The first dot is highlighted because the pager opens on page 0.
			        if(i==0) {
			        	newDot.setBackgroundColor(getResources().getColor(R.color.app_accent_color));
			        } else {
			        	newDot.setBackgroundColor(Color.parseColor("#eeeeee"));
			        }					
					
					dotWrapper.addView(newDot);				
				}		
				
				// Assumes the wrapper started with one child, the default dot, which only supplies
				// a context above. Removing it leaves one dot per story, so child index equals
				// page number in onPageSelected.
				dotWrapper.removeViewAt(0);
			}			
		}
		

		@Override
		public Fragment getItem(int position) {		
			PortalNews item = this.mFeaturedStories.get(position);		
			// Only stories with at least one image reach mFeaturedNews, so get(0) has an element.
			return FeaturedNewsListFragment.newInstance(item, item.getId(), item.getImageIds().get(0), item.getTitle());
		}
		

		@Override
		public int getCount() {		
			return mFeaturedStories.size();
		}


		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		

		@Override
		public void onPageSelected(int pageNum) {	
			LinearLayout dotWrapper = (LinearLayout) mFeaturedSliderView.findViewById(R.id.llFeaturedNewsBoxDotWrapper);
			ImageView dot = null;
						
			for(int i = 0; i < dotWrapper.getChildCount(); i++) {
				dot = (ImageView) dotWrapper.getChildAt(i);
				
				if(i==pageNum) {
					dot.setBackgroundColor(getResources().getColor(R.color.app_accent_color));
				} else {
					dot.setBackgroundColor(Color.parseColor("#eeeeee"));
				}
			}
		}
		

		@Override
		public void onPageScrollStateChanged(int state) { }		
	}

	/**
	 * Subclass that acts as the adapter for news items 
	 * being loaded
	 *
	 */
	private class NewsListAdapter extends ArrayAdapter<PortalNews> {
		private ArrayList<PortalNews> news;
		private Context context;
		
		public NewsListAdapter(Context context, ArrayList<PortalNews> news) {
			super(context, 0, news);						

			this.context = context;
			this.news = news;
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = null;
			View view = null;			
						
			// Views are cached 
			if(NewsListFragment.this.mLoadedViews.get(position)!=null) {
				view = NewsListFragment.this.mLoadedViews.get(position);				
			} else {
				inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.news_list_item, parent, false);
				ImageView image = (ImageView) view.findViewById(R.id.rivNewsImage);
				ImageView imageProgress = (ImageView) view.findViewById(R.id.prNewsImageLoader);
				TextView title = (TextView) view.findViewById(R.id.tvNewsStoryTitle);
				TextView author = (TextView) view.findViewById(R.id.tvNewsStoryAuthor);
				TextView date = (TextView) view.findViewById(R.id.tvNewsStoryDate);
				TextView preview = (TextView) view.findViewById(R.id.tvNewsStoryPreview);		

				if(image!=null) {
					image.setVisibility(View.GONE);
					imageProgress.setVisibility(View.GONE);
					ArrayList<Long> imageIds = this.news.get(position).getImageIds();

					if(imageIds!=null && imageIds.isEmpty()==false){					
						imageProgress.setVisibility(View.VISIBLE);
						GetImageInfoTask task = new GetImageInfoTask(imageIds.get(0), image, MtsImage.ImageSize.THUMB, imageProgress);					
						mResumeImageFetch.add(task);
						task.execute();
					}					
				}

				if(title!=null) {
					title.setTypeface(Typeface.SANS_SERIF);
					title.setText(this.news.get(position).getTitle());								
				}

				if(author!=null) {
					author.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);	
					author.setText(this.news.get(position).getAuthorInfo().getName());
				}

				if(date!=null) {
					date.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
					
					date.setText(DATE_FORMAT.format(this.news.get(position).getPostDate().getCalendar().getTime()));								
				}

				if(preview!=null) {
					preview.setTypeface(Typeface.SANS_SERIF);
					preview.setText(this.news.get(position).getSummary());								
				}	
				
				NewsListFragment.this.mLoadedViews.append(position, view);
			}
			
			return view;			
		}
	}	
	
	
	/**
	 * Subclass that runs in the background and loads 
	 * up the next set of news items for the list
	 *
	 */
	private class LoadMoreNewsTask extends AsyncTask<Void, Void, ArrayList<PortalNews>> {
		@Override
		protected ArrayList<PortalNews> doInBackground(Void... params) {
			ArrayList<PortalNews> news = null;			
			
			if(NewsListFragment.this.mCancelled) {				
				NewsListFragment.this.mLoadMoreListView.completeLoadMore();
				return news;
			}
			
			if(NewsListFragment.this.mNewsAdapter!=null && mLoadMore==true) {
				int displayed = NewsListFragment.this.mNewsAdapter.getCount();
				// A load more shows up to 10 more. Example: 10 shown and 10 cached makes to 20, so
				// page 11-20 is fetched. If 8 of those pass addUnique, to is clamped to 18 and
				// rows 10 to 17 are returned.
				int to = displayed + 10;
				
				// If news isn't load then load it from the server in pages
				// of size 10 and then add it to the main list
				if(mNews.size() < to) {		
					ArrayList<PortalNews> newNews = PortalNews.getPagedPortalNews(mNewsFrom, (mNewsFrom+9));
					if(newNews == null) {
						return news;
					}
					
					// A page with fewer than 9 items is taken as the last one, and paging and the
					// load-more footer are switched off.
					if(newNews.size() < 9) {
						mLoadMore = false;
						NewsListFragment.this.mLoadMoreListView.disable();
					}
					
					NewsListFragment.addUnique(newNews);					
					// Advances by 10 even when addUnique dropped featured duplicates, since the
					// server page still covered 10 positions.
					mNewsFrom += 10;
				}
				
				// If fewer items are available than requested, only
				// show the ones that are there
				to = (mNews.size() < to) ? mNews.size() : to;						
				news = new ArrayList<PortalNews>(mNews.subList(displayed, to));
			}
						
			return news;
		}
		
		@Override
		protected void onPostExecute(ArrayList<PortalNews> result) {
			if(NewsListFragment.this.mCancelled) {				
				NewsListFragment.this.mLoadMoreListView.completeLoadMore();
				return;
			}
				
			if(result!=null) {					
				for(PortalNews pn : result) {
					NewsListFragment.this.mNewsAdapter.add(pn);	
				}
				
				NewsListFragment.this.mNewsAdapter.notifyDataSetChanged();						
			}

			NewsListFragment.this.mLoadMoreListView.completeLoadMore();

		}
	}	
	
	
	/**
	 * Subclass that runs in the background and loads 
	 * up featured news items that are visible in the slider
	 *
	 */
	private class FetchFeaturedNewsTask extends AsyncTask<Void, Void, ArrayList<PortalNews>> {
		@Override
		protected void onPreExecute() {			
			if(!NewsListFragment.this.mCancelled && mProgressBar!=null) {
				mProgressBar.setVisibility(View.VISIBLE); 
			}
		}
		
		@Override
		protected ArrayList<PortalNews> doInBackground(Void... params) {	
			ArrayList<PortalNews> featuredNews = null;
			
			// If there is a stop called then just return
			if(NewsListFragment.this.mCancelled) {
				return featuredNews;
			}			
						
			if(mFeaturedNews.size()==0 || mLastRefresh == null || Calendar.getInstance().after(mLastRefresh)) {
				mLastRefresh = Calendar.getInstance();
				mLastRefresh.add(Calendar.MINUTE, 30);		

				// Replaced before the fetch. If the fetch fails, the list stays empty and the size
				// check forces a new fetch on the next run, even though the expiry was already
				// pushed ahead.
				mFeaturedNews = new ArrayList<PortalNews>();
				// The cached news was filtered against the old featured list, and the news task
				// sees the expiry pushed ahead, so the size check makes it fetch again.
				mNews = new ArrayList<PortalNews>();
				featuredNews = PortalNews.getFeaturedStories();
				
				if(featuredNews == null) {
					return featuredNews;
				}

				// For the list of featured stories, make sure 
				// its actually a featured story (has an image)
				for(Iterator<PortalNews> i = featuredNews.iterator(); i.hasNext(); ) {		
					PortalNews item = i.next();	
					// The slider adapter reads the first image id of each story, so stories
					// without images are dropped here.
					if(item.getImageIds().size() > 0) {
						mFeaturedNews.add(item);
					}
				}
			}
			
			featuredNews = mFeaturedNews;
			return featuredNews;					
		}
		
		
		@Override
		protected void onPostExecute(ArrayList<PortalNews> result) {			
			if(NewsListFragment.this.mCancelled) {
				return;
			}
				
			if(mProgressBar!=null) {
				mProgressBar.setVisibility(View.GONE);
			}
			
			if(result==null || result.size()==0) {
				mHasFeaturedNews = false;				
				
				try {
					// Exceptions are swallowed because the header may never have been added to
					// this list view.
					NewsListFragment.this.mLoadMoreListView.removeHeaderView(NewsListFragment.this.mFeaturedNewsWrapper);
				} catch(Exception ex) {					
				}
			} else {
				// The slider becomes list row 0. The item click handler relies on mHasFeaturedNews
				// to account for it.
				NewsListFragment.this.mLoadMoreListView.addHeaderView(NewsListFragment.this.mFeaturedNewsWrapper);
				mHasFeaturedNews = true;
				FeaturedNewsListAdapter featuredNewsAdapter = new FeaturedNewsListAdapter(getChildFragmentManager(), result);
				mFeaturedNewsViewPager.setVisibility(View.VISIBLE);
				// Keeps every slide alive, so swiping back does not rebuild a page and start its
				// image fetch again.
				mFeaturedNewsViewPager.setOffscreenPageLimit(result.size());
				mFeaturedNewsViewPager.setAdapter(featuredNewsAdapter);
				mFeaturedNewsViewPager.setOnPageChangeListener(featuredNewsAdapter);			
			}
		}
	}	
	
	
	/**
	 * Subclass that runs in the background and loads 
	 * up news items that are visible in the display area
	 *
	 */
	private class FetchNewsTask extends AsyncTask<Void, Void, ArrayList<PortalNews>> {
		@Override
		protected void onPreExecute() {
			if(!NewsListFragment.this.mCancelled) {
				NewsListFragment.this.mLoadMoreListView.setVisibility(View.GONE);
				if(mProgressBar!=null) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}	
		}
		
		@Override
		protected ArrayList<PortalNews> doInBackground(Void... params) {	
			ArrayList<PortalNews> news = null;
			
			// If there is a stop called then just return
			if(NewsListFragment.this.mCancelled) {
				return news;
			}
			
			// Each new fetch re-enables paging that an earlier short page had switched off.
			mLoadMore = true;
			NewsListFragment.this.mLoadMoreListView.enable();
			// When new data is being loaded then grab a set of news stories and
			// then grab the next n.  So for example on the first fetch of new news
			// get the first 10 stories and then set the number "mNewsFrom" to the eleventh
			// story so when the load more is true it will grab the 11th story then
			// get the next 10 etc
			if(mNews.size()==0 || mLastRefresh == null || Calendar.getInstance().after(mLastRefresh)) {
				mLastRefresh = Calendar.getInstance();
				mLastRefresh.add(Calendar.MINUTE, 30);		

				mNews = new ArrayList<PortalNews>();
				// Used as the upper bound of the first page request, then moved to 11, where the
				// next load more starts.
				mNewsFrom = 10;				
				NewsListFragment.addUnique(PortalNews.getPagedPortalNews(1, mNewsFrom));
				mNewsFrom = 11;				
			}	
			
			int to = 10;				
			// Fewer than 10 stories may remain after featured ones are removed, so the first
			// screen takes at most what is there.
			to = (mNews.size() < to) ? mNews.size() : to;			

			news = new ArrayList<PortalNews>(mNews.subList(0, to));							
			return news;					
		}
		
		
		@Override
		protected void onPostExecute(ArrayList<PortalNews> result) {
			if(NewsListFragment.this.mCancelled) {
				return;
			}
				
			if(mProgressBar!=null) {
				mProgressBar.setVisibility(View.GONE);
			}
			
			// Create an adapter and set it to the listview
			NewsListFragment.this.mLoadMoreListView.setVisibility(View.VISIBLE);
			// The adapter is built on a copy of the first page, so load more adds to this copy
			// while mNews keeps the full cache.
			NewsListFragment.this.mNewsAdapter = new NewsListAdapter(getActivity(), result);
			NewsListFragment.this.mLoadMoreListView.setAdapter(NewsListFragment.this.mNewsAdapter);

			// When the load more element is clicked, invoke the 
			// backgorund task
			NewsListFragment.this.mLoadMoreListView.setOnLoadMoreListener(new RefreshAndLoadMoreListView.OnLoadMoreListener() {					
				@Override
				public void onLoadMore() {	
					new LoadMoreNewsTask().execute();						
				}
			});		

			// When the item in the news list is clicked, fire off the fragment to interact with it
			NewsListFragment.this.mLoadMoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Header and footer rows report a negative id from the list's header adapter,
					// so clicks on them are ignored.
					if(id < 0) {
						return;
					}
					
					// Without the slider header, row 0 is the first story. Adding 1 lets
					// position-1 map to the adapter index in both cases. Example: with the header,
					// row 3 reads index 2. Without it, row 2 becomes 3 and also reads index 2.
					if(!NewsListFragment.this.mHasFeaturedNews) {
						position = position + 1;
					}
					
					if(position-1 > -1) {					
						FragmentManager fragMan = getActivity().getSupportFragmentManager();
				        FragmentTransaction fragTran = fragMan.beginTransaction();				        
				        
				        NewsFragment newsFrag = NewsFragment.newInstance(NewsListFragment.this.mNewsAdapter.getItem(position-1));
				        
				        fragTran.add(R.id.flMainFrag, newsFrag);				        
				        fragTran.hide(MainActivity.GetCurrentFragment());     
				        fragTran.show(newsFrag).addToBackStack(null).commit();  					
					}
				}
			});	
		}
	}	
}
