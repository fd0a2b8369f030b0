package com.calmetra;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmetra.api.ImageSlide;
import com.calmetra.api.MtsApi;
import com.calmetra.api.MtsImage;
import com.calmetra.api.News;
import com.calmetra.api.PortalNews;
import com.calmetra.api.PortalSettingsData;
import com.calmetra.api.TeamNews;
import com.calmetra.api.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Shows one news item, either passed in serialized or fetched by id in the background. Items older
 * than the portal's paywall window are gated for users who are not signed in or not subscribed.
 */
public class NewsFragment extends Fragment {
	private News mNews = null;
	private ImageSliderFragment mImageSliderFrag = null;
	private LayoutInflater mInflater = null;
	private ViewGroup mContainer = null;
	private View mView = null;
	private ProgressBar mProgressBar = null;
	private FetchNewsItemTask mFetchNewsItemTask = null;
	
	/**
	 * Matches <a href...>text</a> with a lowercase "a" and "href" in any case. Group 1 is the link
	 * text, which cannot contain "<".
	 */
	private static Pattern PATTERN_ANCHOR = Pattern.compile(
			"[<][\\s]*[a][\\s]*[hH][rR][eE][fF][^>]*[>]([^<]*)[<][\\s]*[/][\\s]*[a][\\s]*[>]");
	
	public static NewsFragment newInstance(News n) {
		NewsFragment frag = new NewsFragment();
		Bundle fragBundle = new Bundle();
		// Stored as JSON so the item survives fragment recreation. A newsType of 1 is parsed as
		// PortalNews; any other value is parsed as TeamNews.
		fragBundle.putString("news", n.toJson());
		fragBundle.putInt("newsType", n.getType());
		frag.setArguments(fragBundle);
		return frag;
	}
	
	public static NewsFragment newInstance(long newsId, int newsType) {
		NewsFragment frag = new NewsFragment();
		Bundle fragBundle = new Bundle();
		fragBundle.putLong("newsId", newsId);
		fragBundle.putInt("newsType", newsType);
		frag.setArguments(fragBundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments().getString("news") != null) {
			// we were given the news to display
			JSONArray jsonArray = new JSONArray();
			// parseFromJson takes an array, so the single item is wrapped in a one-element array
			// and read back with get(0).
			jsonArray.put(MtsApi.convertStringToJsonObject(getArguments().getString("news")));
			if (getArguments().getInt("newsType") == 1) {
				mNews = PortalNews.parseFromJson(jsonArray).get(0);
			} else {
				mNews = TeamNews.parseFromJson(jsonArray).get(0);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mContainer = container;
		mView = inflater.inflate(R.layout.news_fragment, container, false);
		
		// When no item was passed, the layout is returned at once with the title and body hidden.
		// onPostExecute later fills the same mView through createView.
		if (mNews == null) {
			// We were given the news id, need to pull it from the MTS api
			TextView title = (TextView) mView.findViewById(R.id.tvNewsFragmentTitle);
			WebView body = (WebView) mView.findViewById(R.id.wvNewsFragmentBody);
			
			// Hide the title and body while fetching the news item
			title.setVisibility(View.GONE);
			body.setVisibility(View.GONE);

			mFetchNewsItemTask = new FetchNewsItemTask(getArguments().getLong("newsId"),
					getArguments().getInt("newsType"));
			mFetchNewsItemTask.execute();
			return mView;
		} else {
			return createView();
		}
	}
	
	private View createView() {
		// This is reached when the fetch returned null; the title and body then stay hidden.
		if (mNews == null) {
			return null;
		}
		
		TextView title = (TextView) mView.findViewById(R.id.tvNewsFragmentTitle);
		TextView date = (TextView) mView.findViewById(R.id.tvNewsDate);
		WebView body = (WebView) mView.findViewById(R.id.wvNewsFragmentBody);

		mProgressBar = (ProgressBar) mView.findViewById(R.id.pbProgressBar);

		// Cutoff is now minus the paywall minutes. For example, 60 minutes at 12:00 gives 11:00,
		// and items posted before that are gated.
		Calendar oldestViewableNews = Calendar.getInstance();
		int mins = PortalSettingsData.getPortalSettingsData().getPaywallNewsMins();
		oldestViewableNews.add(Calendar.MINUTE, -mins);

		// build a list of image slides
		ArrayList<ImageSlide> imageSlides = new ArrayList<ImageSlide>();
		for (int i = 0; i < mNews.getImageIds().size(); i++) {
			imageSlides.add(ImageSlide.NewImageSlide(mNews.getImageIds().get(i), MtsImage.ImageSize.FULL, ""));
		}
		if (imageSlides.size() > 0) {
			// add the image slider frag
			mImageSliderFrag = ImageSliderFragment.newInstance(imageSlides);
			FragmentManager fragMan = getFragmentManager();
			FragmentTransaction fragTran = fragMan.beginTransaction();
			fragTran.replace(R.id.flImageSlider, mImageSliderFrag).commit();
		} else {
			FrameLayout flImageSlider = (FrameLayout) mView.findViewById(R.id.flImageSlider);
			flImageSlider.setVisibility(View.GONE);
		}

		title.setText(mNews.getTitle());
		date.setText(NewsListFragment.DATE_FORMAT.format(mNews.getPostDate().getCalendar()
				.getTime()));

		// check to see if the news is gated
		// news is paywalled, the user is not signed in or not subscribed, and the news is older than allowed
		if (PortalSettingsData.getPortalSettingsData().isNewsPaywalled() &&
				(!User.isSignedIn() || !User.isSubscribed()) &&
				(mNews.getPostDate().getCalendar().compareTo(oldestViewableNews) == -1)) {
			// This news is behind a paywall
		    body.setVisibility(View.GONE);

		    LinearLayout paywallBlock = (LinearLayout) mView.findViewById(R.id.llPaywallBlock);
		    Button register = (Button) mView.findViewById(R.id.btnRegister);
		    Button subscribe = (Button) mView.findViewById(R.id.btnSubscribe);
		    Button signIn = (Button) mView.findViewById(R.id.btnLogin);
		    paywallBlock.setVisibility(View.VISIBLE);

		    // Signed-in users who are not subscribed are offered only the subscribe button.
		    if (User.isSignedIn()) {
		    	register.setVisibility(View.GONE);
		        signIn.setVisibility(View.GONE);
		    }

		    register.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FragmentManager fragMan = getActivity().getSupportFragmentManager();
					FragmentTransaction fragTran = fragMan.beginTransaction();
					Fragment frag = RegisterFragment.newInstance(true);
					// Added to the back stack so that Back returns to this news item.
					fragTran.replace(R.id.flMainFrag, frag).addToBackStack(null).commit();
				}
			});
		    subscribe.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
				}
			});
		    signIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FragmentManager fragMan = getActivity().getSupportFragmentManager();
					FragmentTransaction fragTran = fragMan.beginTransaction();
					Fragment frag = SignInFragment.newInstance(true);
					fragTran.replace(R.id.flMainFrag, frag).addToBackStack(null).commit();
				}
			});

        } else {
		    // User is able to view this news
			// Unescape &amp; &lt; &gt; in the body and render the webview
			String html = mNews.getBody().replaceAll("&amp;", "&")
					.replaceAll("&lt;", "<").replaceAll("&gt;", ">");

			// Find anchors and replace them with their text
			Matcher matcher = PATTERN_ANCHOR.matcher(html);
			// The matcher scans the text as it was before any replacement. Each replace swaps
			// every copy of that anchor for its text, e.g. <a href="x">Read</a> becomes Read.
			while(matcher.find()) {
				html = html.replace(matcher.group(0), matcher.group(1));
			}

			// The client toggles mProgressBar, which must be assigned above before the page starts
			// loading.
			body.setWebViewClient(new MyWebViewClient());
			body.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
			body.setVisibility(View.VISIBLE);
		}
		// The title is shown in both branches, undoing the hiding done in onCreateView. The body
		// is shown only when the item is not gated.
		title.setVisibility(View.VISIBLE);
		
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A fetch that ends after the user left would build the view on a detached fragment
		if (mFetchNewsItemTask != null) {
			mFetchNewsItemTask.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetch again what onPause cancelled before it arrived
		if (mNews == null && mFetchNewsItemTask != null && mFetchNewsItemTask.isCancelled()) {
			mFetchNewsItemTask = new FetchNewsItemTask(getArguments().getLong("newsId"), getArguments().getInt("newsType"));
			mFetchNewsItemTask.execute();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// The slider's transaction may not have run yet, as when a rotation replaces this fragment
		if (mImageSliderFrag != null && mImageSliderFrag.isAdded()) {
			mImageSliderFrag.onDestroy();
		}
		super.onDestroy();
	}
	
    /**
     * Fetches the item off the main thread. onPostExecute runs on the UI thread, where the views
     * can be updated.
     */
    private class FetchNewsItemTask extends AsyncTask<Void, Void, News> {
    	private long mNewsId = -1;
    	private int mNewsType = 0;
    	
    	public FetchNewsItemTask(long newsId, int newsType) {
    		mNewsId = newsId;
    		mNewsType = newsType;
    	}
    	
		@Override
		protected News doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			return PortalNews.getById(mNewsId);
		}
		
	    @Override
	    protected void onPostExecute(News result) {
	    	// A cancelled task leaves mNews and the views untouched.
	    	if (!isCancelled()) {
	    		mNews = result;
	    		createView();
	    	}
	    }
    }
    
    // Extend the WebViewClient so we can have a event listener for when the webview
    // is loading and finished loading so we can show a progress bar when loading
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }
}
