package com.calmetra.api;

import android.util.SparseArray;

import com.calmetra.MtsApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an event of a portal (a game between a home team and an away team).
 */
public class PortalEventsData extends EventsData {
	private String mName;	// The name of this event
	private MtsDate mDate;	// The MtsDate for this event
	private long mPortalId;	// The ID for the portal element of this event
	private long mHomeTeamId;	// The ID for the home team of this event
	private long mAwayTeamId;	// The ID for the away team of this event
	private long mHomeEventId;	// The home event ID
	private long mAwayEventId;	// The away event ID
	private String mHomeTeam;	// The name of the home team in this event
	private String mAwayTeam;	// The name of the away team in this event
	private long mLeagueId;	// The ID of the league involved in this event
	private SportLevel mLevel;	// The level of this event
	private FilterGender mGender;	// The gender of this event
	private String mRecap;	// The recap for this event
	private int mTotalRows;	// The total row count
	private boolean mIsMasterEvent;	// Whether this is a master event
	private boolean mHasLiveCoverage;	// Whether this event has live coverage or not
	
	/**
	 * Only the list parser uses this constructor, and it fills the object from JSON. Fields the
	 * JSON omits stay at Java defaults, so mLevel, mGender and the string fields stay null when
	 * absent.
	 */
	private PortalEventsData() {

	}
	
	public PortalEventsData(String name, MtsDate date, long portalId, long homeTeamId, 
		long awayTeamId, long homeEventId, long awayEventId, String homeTeam, String awayTeam,
		long leagueId, SportLevel level, int gender, String recap, int totalRows, 
		boolean isMasterEvent, boolean hasLiveCoverage, long id, int sportId, String period,
		String time, boolean started, boolean halftime, boolean finished, 
		boolean excludeStanding, int homeFinal, int awayFinal, ArrayList<Integer> homeScores,
		ArrayList<Integer> awayScores, MtsDate startDate, int winCondition) {
		super(id, sportId, period, time, started, halftime, finished, excludeStanding, homeFinal,
			awayFinal, homeScores, awayScores, startDate, winCondition);
		
		mName = name;
		mDate = date;
		mPortalId = portalId;
		mHomeTeamId = homeTeamId;
		mAwayTeamId = awayTeamId;
		mHomeEventId = homeEventId;
		mAwayEventId = awayEventId;
		mHomeTeam = homeTeam;
		mAwayTeam = awayTeam;
		mLeagueId = leagueId;
		mLevel = level;
		// gender is an ordinal index into FilterGender.values(). A value outside 0 to length-1
		// throws ArrayIndexOutOfBoundsException.
		mGender = FilterGender.values()[gender];
		mRecap = recap;
		mTotalRows = totalRows;
		mIsMasterEvent = isMasterEvent;
		mHasLiveCoverage = hasLiveCoverage;
	}
	
	private static PortalEventsData parseFromJson(PortalEventsData event, JSONObject json) {
		PortalEventsData portalEvent = null;
		
		if(event == null || json == null) {
			// This is the error case
			return portalEvent;
		} else {
			// Parse the common event fields first
			portalEvent = (PortalEventsData)(EventsData.parseFromJson(event, json));
		}
		
		if(portalEvent == null) {
			// The common fields failed to parse
			return portalEvent;
		}

		// Base-class fields are parsed first into the same object, and the cast requires
		// EventsData.parseFromJson to return a PortalEventsData. Any JSONException below discards
		// the whole event and returns null, not just the failing field.
		try {
			if(json.has("Name")) {
				portalEvent.mName = json.getString("Name");
			}
			
			if(json.has("Date")) {
				JSONObject dateObj = json.getJSONObject("Date");
				String dateStr = "";
				// A "Date" object whose inner "Date" is missing or unparsable gets the current
				// time in its calendar. A missing "Date" object gets a null calendar instead.
				Calendar cal = Calendar.getInstance();
				
				if(dateObj.has("Date")) {
					dateStr = dateObj.getString("Date");
					try {
						Date date = MtsApi.DATE_FORMAT.parse(dateStr);
						cal.setTime(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				String zoneId = "";
				if(dateObj.has("ZoneId")) {
					zoneId = dateObj.getString("ZoneId");
				}
				portalEvent.mDate = new MtsDate(dateStr, zoneId, cal);
			} else {
				portalEvent.mDate = new MtsDate("", "", null);
			}

			if(json.has("PortalId")) {
				portalEvent.mPortalId = json.getLong("PortalId");
			}
			
			if(json.has("HomeTeamId")) {
				portalEvent.mHomeTeamId = json.getLong("HomeTeamId");
			}
			
			if(json.has("AwayTeamId")) {
				portalEvent.mAwayTeamId = json.getLong("AwayTeamId");
			}
			
			if(json.has("HomeEventId")) {
				portalEvent.mHomeEventId = json.getLong("HomeEventId");
			}
			
			if(json.has("AwayEventId")) {
				portalEvent.mAwayEventId = json.getLong("AwayEventId");
			}
			
			if(json.has("HomeTeam")) {
				portalEvent.mHomeTeam = json.getString("HomeTeam");
			}
			
			if(json.has("AwayTeam")) {
				portalEvent.mAwayTeam = json.getString("AwayTeam");
			}
			
			if(json.has("LeagueId")) {
				portalEvent.mLeagueId = json.getLong("LeagueId");
			}
			
			if(json.has("Level")) {
				// Only 1, 2 and 3 map to a named level; any other number, including 0, becomes
				// DEFAULT. With no "Level" key, mLevel stays null.
				int level =  json.getInt("Level");
				switch(level) {
					case 1:
						portalEvent.mLevel = SportLevel.VARSITY;
						break;
					case 2:
						portalEvent.mLevel = SportLevel.JV;
						break;
					case 3:
						portalEvent.mLevel = SportLevel.FRESHMAN;
						break;
					default:
						portalEvent.mLevel = SportLevel.DEFAULT;
				}
			}
			
			if(json.has("Gender")) {
				// Gender is used directly as an ordinal index, so the JSON numbering must match
				// the declaration order of FilterGender.
				portalEvent.mGender = FilterGender.values()[json.getInt("Gender")];
			}
			
			if(json.has("Recap")) {
				portalEvent.mRecap = json.getString("Recap");
			}
			
			if(json.has("TotalRows")) {
				portalEvent.mTotalRows = json.getInt("TotalRows");
			}
			
			if(json.has("IsMasterEvent")) {
				portalEvent.mIsMasterEvent = json.getBoolean("IsMasterEvent");
			}
			
			if(json.has("HasLiveCoverage")) {
				portalEvent.mHasLiveCoverage = json.getBoolean("HasLiveCoverage");
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			portalEvent = null;
		}
		
		return portalEvent;
	}
	
	/** Parses a list of PortalEventsData from a JSONArray.
	 * 
	 * @param jsonArray	a JSONArray that contains one or more events
	 * 
	 * @param getScores	whether these events come from a scores request
	 * 
	 * @return an ArrayList containing all the parsed events, or null if there's 
	 * an error during parsing.
	 */
	private static ArrayList<PortalEventsData> parseFromJson(JSONArray jsonArray, boolean getScores) {
		ArrayList<PortalEventsData> events = null;
		
		if(jsonArray == null) {
			// This is the error case
			return events;
		} else {
			events = new ArrayList<PortalEventsData>();
		}
		
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				// A fresh instance is created for each element so that parsed events never share
				// state.
				PortalEventsData event = new PortalEventsData();
				
				// An event that fails to parse comes back as null
				event = PortalEventsData.parseFromJson(event, json);
				
				// Null entries are left out, as the lists' rows can't show them. An element that
				// is not a JSON object throws instead and makes the whole list null.
				if(event != null) {
					events.add(event);
				}
			}
		} catch(JSONException e) {
			events = null;
			e.printStackTrace();
		}
		
		return events;
	}
	
	/**
	 * Get a list of portal events for the user's teams in the given date range.
	 * 
	 * @param sportList	a SparseArray containing (favorite) ids and names for favoritable objects
	 * 
	 * @param startDateCal	the first day to check scores
	 * @param endDateCal	the last day to check scores
	 * 
	 * @returns an ArrayList of PortalEventsData representing the events fetched by the API + JSON, or null if there's an error
	 */
	public static ArrayList<PortalEventsData> getMyTeamScores(SparseArray<String> sportList, Calendar startDateCal, Calendar endDateCal) {
		// Create the string representations in the format "MM-dd-yy"
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy");
		// The year is formatted with two digits. Unlike getPortalScores, the end date is not moved
		// forward here, and the callers' Calendars are left unchanged.
		String startDate = dateFormat.format(startDateCal.getTime());
		String endDate = dateFormat.format(endDateCal.getTime());
		
		// Return getMyTeamScores with these start and end dates
		return getMyTeamScores(sportList, startDate, endDate);
	}
	
	/** Retrieves a list of PortalEventsData for the current portal and user in the given date range.
	 * 
	 * @param sportList	a SparseArray containing (favorite) ids and names for favoritable objects
	 * @param startDate	a MM-dd-yy-formatted date string representing the first day in the event range
	 * @param endDate	a MM-dd-yy-formatted date string representing the last day in the event range
	 * 
	 * @return an ArrayList containing all the events fetched, or null if there's 
	 * an error during parsing.
	 */
	public static ArrayList<PortalEventsData> getMyTeamScores(SparseArray<String> sportList, String startDate, String endDate) {
		// Set up the path to the events url
		String path = 
				MTS_TEAM_SCORES_FEED_PATH +
				String.format("portal_id=%s&user_id=%s&start=%s&end=%s",
					MtsApp.getPortalId(),
					User.getId(),
					startDate,
					endDate);
		
		// Download the JSONArray
		JSONArray jsonArray = MtsApi.downloadStreamAsJsonArray(path);
		
		// Turn the result into a list of events
		return jsonArray == null ?
			null :
			parseFromJson(jsonArray, true);
	}
	
	/**
	 * Get a list of portal scores based on default time period (from portal settings), 
	 * current sport, and current gender in portal settings.
	 * 
	 * @return an ArrayList of PortalEventsData representing the events fetched by the API + JSON, or null if there's an error
	 */
	public static ArrayList<PortalEventsData>getPortalScores () {
		
		PortalSettingsData settings	= PortalSettingsData.getData();
		
		// The callee advances endDate by one day with Calendar.add, which rolls over month and
		// year ends. A settings end on the last day of a month is therefore sent as the first of
		// the next month, while the stored settings keep their own value.
		return PortalEventsData.getPortalScores(
								(Calendar) settings.getScoresStart().getCalendar().clone(), // cloned, the end date is modified by the callee
								(Calendar) settings.getScoresEnd().getCalendar().clone(), 
								settings.getPreferredSport(), 
								settings.getPreferredGender());
	}
	
	/**
	 * Get a list of portal scores for the given calendar range, sport id, and gender id.
	 * 
	 * @param startDate	the first day to check scores
	 * @param endDate	the last day to check scores (moved forward one day by this method)
	 * @param sport		the id of the sport to fetch results for
	 * @param gender	the id of the gender (M/F) to fetch results for
	 * 
	 * @return an ArrayList of PortalEventsData representing the events fetched by the API + JSON, or null if there's an error
	 */
	public static ArrayList<PortalEventsData> getPortalScores(Calendar startDate, Calendar endDate, long sport, int gender) {
		
		// Create the string representations in the format "MM-dd-yy"
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy");
		
		// Move the end date one day forward
		endDate.add(Calendar.DATE, 1);
		
    	// create the API command 
		String apiCmd = MTS_PORTAL_SCORES_FEED_PATH + 
			String.format("portal_id=%s&start_date=%s&end_date=%s&sport_id=%s&school_id=%s&league_id=%s&level_id=%s&from=%s&to=%s&home_team=%s&away_team=%s&desc=%s&show_uncovered=%s&search_type=%s&gender=%s",
					MtsApp.getPortalId(), // portalId,
					dateFormat.format(startDate.getTime()), // startDate
					dateFormat.format(endDate.getTime()),    // endDate					
					sport,      // SportID, 
					-1,  	   // SchoolID,
					-1, // LeagueID,
					1,	// levelID
					1, // from
					32, // to
					"", // homeTeam
					"", // awayTeam
					"False", // desc
					"True", // showUncovered
					"All",  // searchType
					gender); // gender
		
		// Download the JSONArray
		JSONArray jsonArray = MtsApi.downloadStreamAsJsonArray(apiCmd);
		
		// Turn the result into a list of events
		return jsonArray == null ?
				null :
				parseFromJson(jsonArray, true);
	}
	
	/////////////////////////////
	// Public Properties
	/////////////////////////////
	
	public String getName() {
		return mName;
	}
	
	public MtsDate getDate() {
		return mDate;
	}
	
	public long getPortalId() {
		return mPortalId;
	}
	
	public long getHomeTeamId() {
		return mHomeTeamId;
	}
	
	public long getAwayTeamId() {
		return mAwayTeamId;
	}
	
	public long getHomeEventId() {
		return mHomeEventId;
	}
	
	public long getAwayEventId() {
		return mAwayEventId;
	}

	public String getHomeTeam() {
		return mHomeTeam;
	}
	
	public String getAwayTeam() {
		return mAwayTeam;
	}
	
	public long getLeagueId() {
		return mLeagueId;
	}

	public SportLevel getLevel() {
		return mLevel;
	}
	
	public FilterGender getGender() {
		return mGender;
	}
	
	public String getRecap() {
		return mRecap;
	}
	
	public int getTotalRows() {
		return mTotalRows;
	}
	
	public boolean getIsMasterEvent() {
		return mIsMasterEvent;
	}
	
	public boolean getHasLiveCoverage() {
		return mHasLiveCoverage;
	}
}
