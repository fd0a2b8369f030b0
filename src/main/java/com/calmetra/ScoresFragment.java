/*
 * Shows a pull-to-refresh list of portal scores with final scores, period and live-coverage icon.
 * onCreateView starts a FetchScoresTask and keeps it in mFetchScoresTask; onPause cancels the kept
 * task, and onResume starts a new one when the cancelled task had not replaced the progress bar
 * with results. Each task phase skips its work when the kept task is cancelled; a successful fetch
 * builds a ScoresAdapter and attaches refresh and row-click listeners. Tapping a row opens a
 * ScheduleFragment for that event on top of this one.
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
import com.calmetra.api.Sport;
import com.openwidget.listview.RefreshAndLoadMoreListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ScoresFragment extends Fragment
{
	/**
	 * Renders each row's time as abbreviated month, two-digit day, four-digit year, then 12-hour
	 * time with an AM/PM marker.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm aa");
	private ScoresAdapter mAdapter = null;
	private RefreshAndLoadMoreListView mScoresList = null;
	private ProgressBar mProgressBar = null;
	private TextView mNoScoresMessage = null;
	/**
	 * The task started last, by onCreateView, a refresh or onResume, is kept here. The task phases
	 * check this task's cancelled flag.
	 */
	private FetchScoresTask mFetchScoresTask = null;
	
	public ScoresFragment(){}
	
	public static ScoresFragment newInstance()
	{
		return new ScoresFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		View view = inflater.inflate(R.layout.scores_fragment, container, false);
		mScoresList = (RefreshAndLoadMoreListView)view.findViewById(R.id.ptrlvScoresList);
		mProgressBar = (ProgressBar)view.findViewById(R.id.pbScores);
		mNoScoresMessage = (TextView)view.findViewById(R.id.tvNoScores);
		// The task is stored before execute so that onPreExecute, which runs at once on this
		// thread, finds it in the field.
		mFetchScoresTask = new FetchScoresTask();
		mFetchScoresTask.execute();
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// cancel(true) may interrupt the background fetch. A cancelled AsyncTask calls onCancelled
		// instead of onPostExecute, so onResume starts the fetch again when it had not finished.
		mFetchScoresTask.cancel(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onPostExecute of an uncancelled task is the only place that hides the progress bar, so a
		// visible bar means no result was shown; once the list or the no-scores message is up,
		// resuming does not fetch again.
		if (mFetchScoresTask.isCancelled() && mProgressBar.getVisibility() == View.VISIBLE)
		{
			mFetchScoresTask = new FetchScoresTask();
			mFetchScoresTask.execute();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Draws one PortalEventsData per row; the list given to super is the same one kept in scores,
	 * so getItem and scores.get index the same entries.
	 */
	private class ScoresAdapter extends ArrayAdapter<PortalEventsData>
	{
		private Context context;
		private ArrayList<PortalEventsData> scores;
		
		public ScoresAdapter(Context context, ArrayList<PortalEventsData> scores)
		{
			super(context, 0, scores);
			this.context = context;
			this.scores = scores;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Every view below is reset on each call because a recycled row still holds the
			// previous event's values; a view missing from the layout is null and skipped.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.scores_list_item, parent, false);
			}
			
			TextView date = (TextView)convertView.findViewById(R.id.tvScoreDateTime);
			TextView sportLevel = (TextView)convertView.findViewById(R.id.tvScoreSportLevel);
			TextView homeTeam = (TextView)convertView.findViewById(R.id.tvScoreHomeTeam);
			TextView awayTeam = (TextView)convertView.findViewById(R.id.tvScoreAwayTeam);
			TextView homeScore = (TextView)convertView.findViewById(R.id.tvScoreHomeScore);
			TextView awayScore = (TextView)convertView.findViewById(R.id.tvScoreAwayScore);
			TextView period = (TextView)convertView.findViewById(R.id.tvScorePeriod);
			ImageView coverage = (ImageView)convertView.findViewById(R.id.ivScoreLiveCoverage);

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
			
			if (awayScore != null)
			{
				awayScore.setTypeface(android.graphics.Typeface.SANS_SERIF);
				// Concatenating with an empty string turns the final value into text, since
				// setText with a bare int would be read as a resource id.
				awayScore.setText(this.scores.get(position).getAwayFinal() + "");
			}
			
			if (homeScore != null)
			{
				homeScore.setTypeface(android.graphics.Typeface.SANS_SERIF);
				homeScore.setText(this.scores.get(position).getHomeFinal() + "");
			}
			
			if (period != null)
			{
				String cardinal = "";
				
				period.setTypeface(android.graphics.Typeface.SANS_SERIF);
				String periodDesc = this.scores.get(position).getPeriod();
				// Matches "half time" or "halftime" in any letter case and shows "Half" with no
				// suffix, because cardinal stays empty on this branch.
				if(periodDesc.toLowerCase().equals("half time") || periodDesc.toLowerCase().equals("halftime")) 
				{
					periodDesc = "Half";
				}
				else
				{
					// Numeric periods get an ordinal suffix; anything else is shown as is
					try
					{
						// For a period of "2", per is 2 and the text becomes "2" followed by
						// whatever MtsApp.getCardinal returns for 2; text such as "Final" fails to
						// parse, the exception is swallowed and the text is shown unchanged.
						int per = Integer.parseInt(this.scores.get(position).getPeriod());
						cardinal = MtsApp.getCardinal(per);
					}
					catch(Exception e) {}
				}
				
				
				period.setText(periodDesc + cardinal);
			}
			
			if(coverage != null)
			{
				// Both branches set visibility so a recycled row that showed the icon hides it for
				// an event without live coverage.
				if(this.scores.get(position).getHasLiveCoverage()) coverage.setVisibility(ImageView.VISIBLE);
				else coverage.setVisibility(ImageView.GONE);
			}
			
			return convertView;
		}
	}
	
	private class FetchScoresTask extends AsyncTask<Void, Void, ArrayList<PortalEventsData>>
	{
		@Override
		protected void onPreExecute()
		{
			if(!mFetchScoresTask.isCancelled())
			{
				mScoresList.setVisibility(View.GONE);
				mNoScoresMessage.setVisibility(TextView.GONE);
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
		}
		
		@Override
		protected ArrayList<PortalEventsData> doInBackground(Void... params)
		{
			ArrayList<PortalEventsData> scores = null;
			
			// Checked again on the worker thread so a task cancelled after onPreExecute returns
			// null without querying scores.
			if(!mFetchScoresTask.isCancelled())
			{
				mScoresList.enable();
				// Unlike the schedules fetch, this call passes no date range or sport and gender
				// preference.
				scores = PortalEventsData.getPortalScores();
			}
			
            return scores;
        }
		
		@Override
		protected void onPostExecute(ArrayList<PortalEventsData> result)
		{
			if(!mFetchScoresTask.isCancelled())
			{
				mProgressBar.setVisibility(ProgressBar.GONE);
				// A null or empty result leaves the list hidden from onPreExecute and shows the
				// no-scores message instead.
				if(result != null && !result.isEmpty() && mScoresList != null)
				{
					mScoresList.setVisibility(View.VISIBLE);
					mAdapter = new ScoresAdapter(getActivity(), result);
					mScoresList.completeRefreshing();
					mScoresList.setAdapter(mAdapter);
					mScoresList.setOnRefreshListener(new RefreshAndLoadMoreListView.OnRefreshListener()
					{
						@Override
						public void onRefresh()
						{
							// The new task replaces the stored one, so a later onPause cancels the
							// most recent fetch.
							mFetchScoresTask = new FetchScoresTask();
							mFetchScoresTask.execute();
						}
					});
					
					mScoresList.setOnItemClickListener(new AdapterView.OnItemClickListener()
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
					mNoScoresMessage.setVisibility(TextView.VISIBLE);
				}
			}
		}		
	}
}
