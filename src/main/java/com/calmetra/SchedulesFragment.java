/*
 * Shows a pull-to-refresh list of events from the current moment through one day later, filtered
 * by the preferred sport and gender from the portal settings. onCreateView finds the views and
 * starts a FetchSchedulesTask, which hides the list, shows the progress bar, fetches on a worker
 * thread, then builds a ScheduleAdapter and attaches the refresh and row-click listeners. onPause
 * sets mCancelled and onResume clears it; any task phase that runs while paused skips its work and
 * sets mResumeFetchSched, so onResume starts a fresh fetch. Tapping a row opens a ScheduleFragment
 * for that event on top of this one.
 */
package com.calmetra;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmetra.api.PortalEventsData;
import com.calmetra.api.PortalSettingsData;
import com.calmetra.api.Sport;
import com.openwidget.listview.RefreshAndLoadMoreListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SchedulesFragment extends Fragment
{
	/**
	 * Renders each row's time as abbreviated month, two-digit day, four-digit year, then 12-hour
	 * time with an AM/PM marker.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm aa");
	private ScheduleAdapter mAdapter = null;
	private RefreshAndLoadMoreListView mSchedulesList = null;
	private ProgressBar mProgressBar = null;
	private TextView mNoSchedulesMessage = null;
	/**
	 * True between onPause and onResume; every phase of FetchSchedulesTask checks it before
	 * touching the views or fetching.
	 */
	private boolean mCancelled = false; 
	/**
	 * Set only by a task phase that found the fragment paused; onResume consumes it, and onPause
	 * clears it so that only a phase running during the current pause can request a restart.
	 */
	private boolean mResumeFetchSched = false;
	
	public SchedulesFragment() {}
	
	public static SchedulesFragment newInstance()
	{
		return new SchedulesFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		mCancelled = true;
		mResumeFetchSched = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mCancelled = false;
		
		// Only a fetch that was skipped during a pause is restarted; a fetch that finished while
		// resumed leaves the flag false, so coming back keeps the list already shown.
		if(mResumeFetchSched)
		{
			new FetchSchedulesTask().execute();
			mResumeFetchSched = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.schedules_fragment, container, false);
		mSchedulesList = (RefreshAndLoadMoreListView)view.findViewById(R.id.ptrlvSchedulesList);
		mProgressBar = (ProgressBar)view.findViewById(R.id.pbSchedules);
		mNoSchedulesMessage = (TextView)view.findViewById(R.id.tvNoSchedules);
		
		// The fetch is started here, after the three views are assigned, because execute runs
		// onPreExecute at once on this thread and it uses them.
		new FetchSchedulesTask().execute();
		
		return view;
	}
	
	/**
	 * Draws one PortalEventsData per row; the list given to super is the same one kept in scores,
	 * so getItem and scores.get index the same entries.
	 */
	public class ScheduleAdapter extends ArrayAdapter<PortalEventsData>
	{
		private Context context;
		private ArrayList<PortalEventsData> scores;
		
		public ScheduleAdapter(Context context, ArrayList<PortalEventsData> scores)
		{
			super(context, 0, scores);
			this.context = context;
			this.scores = scores;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Both branches of each visibility or text step below must run on every call, because
			// a recycled row still holds the previous event's values.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.schedules_list_item, parent,false);
			}
			
			TextView date = (TextView)convertView.findViewById(R.id.tvScoreDateTime);
			TextView sportLevel = (TextView)convertView.findViewById(R.id.tvScoreSportLevel);
			TextView homeTeam = (TextView)convertView.findViewById(R.id.tvScoreHomeTeam);
			TextView awayTeam = (TextView)convertView.findViewById(R.id.tvScoreAwayTeam);
			ImageView coverage = (ImageView)convertView.findViewById(R.id.ivScoreLiveCoverage);

			// Each view is filled only when the row layout contains its id; findViewById returns
			// null otherwise and that part is skipped.
			if (date != null)
			{
				String dateTime;
				date.setTypeface(android.graphics.Typeface.SANS_SERIF);
				dateTime = mDateFormat.format(this.scores.get(position).getDate().getCalendar().getTime());
				date.setText(dateTime);
			}
			
			if (sportLevel != null)
			{
				sportLevel.setTypeface(android.graphics.Typeface.SANS_SERIF);
				String level = this.scores.get(position).getLevel().getSportLevelString();
				String gender = this.scores.get(position).getGender().toString();
				String sportName = Sport.getSportById(this.scores.get(position).getSportId()).getName();
				// Joins level, gender and the sport name looked up from the event's sport id,
				// separated by single spaces.
				sportLevel.setText(String.format("%s %s %s", level, gender, sportName));
			}
			
			if (awayTeam != null)
			{
				awayTeam.setTypeface(android.graphics.Typeface.SANS_SERIF);
				awayTeam.setText(this.scores.get(position).getAwayTeam());
			}
			
			if (homeTeam != null)
			{
				homeTeam.setTypeface(android.graphics.Typeface.SANS_SERIF);
				homeTeam.setText(this.scores.get(position).getHomeTeam());
			}
			
			if(coverage != null)
			{
				if(this.scores.get(position).getHasLiveCoverage()) coverage.setVisibility(ImageView.VISIBLE);
				else coverage.setVisibility(ImageView.GONE);
			}
			
			return convertView;
		}
	}
	
	public class FetchSchedulesTask extends AsyncTask<Void, Void, ArrayList<PortalEventsData>>
	{
		@Override
		protected void onPreExecute()
		{
			// While paused the views are left untouched and the fetch is marked for a restart on
			// resume.
			if(mCancelled)
			{
				mResumeFetchSched = true;
			}
			else
			{
				mSchedulesList.setVisibility(View.GONE);
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
				mNoSchedulesMessage.setVisibility(TextView.GONE);
			}
		}
		
		@Override
		protected ArrayList<PortalEventsData> doInBackground(Void... params)
		{
			ArrayList<PortalEventsData> scores = null;
		
			// Checked again on the worker thread because a pause can arrive after onPreExecute; a
			// paused fetch returns null without querying events.
			if(mCancelled)
			{
				mResumeFetchSched = true;
			}
			else
			{
				mSchedulesList.enable();
				PortalSettingsData portalSettings = PortalSettingsData.getData();
				// The window spans one calendar day from now, so a fetch at 8:00 PM covers events
				// up to 8:00 PM the next day.
				Calendar start = Calendar.getInstance();
				Calendar end = (Calendar)start.clone();
				end.add(Calendar.DATE, 1);
				scores = PortalEventsData.getPortalScores(start, end, portalSettings.getPreferredSport(), portalSettings.getPreferredGender());
			}
			
            return scores;
        }
		
		@Override
		protected void onPostExecute(ArrayList<PortalEventsData> result)
		{
			// A result arriving while paused is dropped and fetched again after onResume.
			if(mCancelled)
			{
				mResumeFetchSched = true;
			}
			else
			{
				mProgressBar.setVisibility(ProgressBar.GONE);
				// A null or empty result leaves the list hidden from onPreExecute and shows the
				// no-schedules message instead.
				if(result != null && !result.isEmpty() && mSchedulesList != null)
				{
					mSchedulesList.setVisibility(View.VISIBLE);
					// The adapter is rebuilt on every fetch. The click listener reads mAdapter
					// when clicked, so it uses the latest list.
					mAdapter = new ScheduleAdapter(getActivity(), result);
					mSchedulesList.completeRefreshing();
					mSchedulesList.setAdapter(mAdapter);
					mSchedulesList.setOnRefreshListener(new RefreshAndLoadMoreListView.OnRefreshListener()
					{
						@Override
						public void onRefresh()
						{
							// Each refresh runs a new task, since an AsyncTask instance can
							// execute only once.
							new FetchSchedulesTask().execute();
						}
					});
					
					mSchedulesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		            {
		                @Override
		                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		                {
		                	if(position > -1)
		                	{
		                		FragmentManager fragMan = getActivity().getSupportFragmentManager();
			    				FragmentTransaction fragTran = fragMan.beginTransaction();	
			    				
			    				// Looks the event up through mAdapter at click time and passes its
			    				// id and false to the detail fragment.
			    				Fragment frag = ScheduleFragment.newInstance(mAdapter.getItem(position).getId(), false);
			    				
			    				fragTran.add(R.id.flMainFrag, frag);
			    				// Hiding the current fragment and adding the transaction to the
			    				// back stack lets Back remove the detail fragment and show the
			    				// hidden one again.
			    				fragTran.hide(MainActivity.GetCurrentFragment());
			    				fragTran.show(frag).addToBackStack(null).commit();
		                	}
		                }
		            });
				}
				else
				{
					mNoSchedulesMessage.setVisibility(TextView.VISIBLE);
				}
			}
			
		}	
	}
}
