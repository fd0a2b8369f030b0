/*
 * Holds one sporting event's score state and builds it from JSON. The array parser creates a blank
 * EventsData for each element and passes it to the object parser. That parser fills only the
 * fields whose keys are present and returns null when the element cannot be read. Failed elements
 * are skipped, so the returned list can be shorter than the input array.
 */
package com.calmetra.api;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsData {
    protected static final String MTS_PORTAL_SCORES_FEED_PATH = "portal/events/page/?";
    protected static final String MTS_PORTAL_SCORES_LOGGED_FEED_PATH = "portal/scores/get/?";
    protected static final String MTS_TEAM_SCORES_FEED_PATH = "user/teams/scores/?";

    private long mId;
    private int mSportId;
    private String mPeriod;
    private String mTime;
    private boolean mStarted;
    private boolean mHalftime;
    private boolean mFinished;
    private boolean mExcludeStanding;
    private int mHomeFinal;
    private int mAwayFinal;
    private ArrayList<Integer> mHomeScores;
    private ArrayList<Integer> mAwayScores;
    private MtsDate mStartDate;
    private int mWinCondition;

    /**
     * Starts both score lists empty because parseFromJson appends to them rather than replacing
     * them.
     */
    protected EventsData() {
        mHomeScores = new ArrayList<>();
        mAwayScores = new ArrayList<>();
    }

    /**
     * Keeps the given list references as they are, so later changes made by the caller show
     * through the getters.
     */
    public EventsData(long id, int sportId, String period, String time, boolean started, boolean halftime, boolean finished, boolean excludeStanding, int homeFinal, int awayFinal, ArrayList<Integer> homeScores, ArrayList<Integer> awayScores, MtsDate startDate, int winCondition){
        mId = id;
        mSportId = sportId;
        mPeriod = period;
        mTime = time;
        mStarted = started;
        mHalftime = halftime;
        mFinished = finished;
        mExcludeStanding = excludeStanding;
        mHomeFinal = homeFinal;
        mAwayFinal = awayFinal;
        mHomeScores = homeScores;
        mAwayScores = awayScores;
        mStartDate = startDate;
        mWinCondition = winCondition;
    }

    /**
     * Fills the given event in place; the event must be non-null and have score lists, which the
     * protected constructor guarantees.
     */
    protected static EventsData parseFromJson(EventsData event, JSONObject json) {
        if (json == null) {
            // A null JSON object gives null, which the array parser treats as an element to skip.
            event = null;
        } else {
            try {

                // An absent key leaves its field at the default, such as 0, false or null; a
                // record with only Id keeps a null period and time.
                if (json.has("Id"))
                    event.mId = json.getLong("Id");

                if (json.has("SportId"))
                    event.mSportId = json.getInt("SportId");

                if (json.has("Period")) {
                    event.mPeriod = json.getString("Period");
                    // Any casing of final, such as FINAL, is shortened to F, and other period
                    // strings are kept as given.
                    if(event.mPeriod.equalsIgnoreCase("final")){
                        event.mPeriod = "F";
                    }
                }

                if (json.has("Time"))
                    event.mTime = json.getString("Time");

                if (json.has("Started"))
                    event.mStarted = json.getBoolean("Started");

                if (json.has("Halftime"))
                    event.mHalftime = json.getBoolean("Halftime");

                if (json.has("Finished"))
                    event.mFinished = json.getBoolean("Finished");

                if (json.has("ExcludeStanding"))
                    event.mExcludeStanding = json.getBoolean("ExcludeStanding");

                if (json.has("HomeFinal"))
                    event.mHomeFinal = json.getInt("HomeFinal");

                if (json.has("AwayFinal"))
                    event.mAwayFinal = json.getInt("AwayFinal");

                if (json.has("HomeScores")) {
                    JSONArray arr = json.getJSONArray("HomeScores");
                    // Scores are appended, so parsing into the same event twice would double the
                    // list.
                    for (int j = 0; j < arr.length(); j++) {
                        int score = arr.getInt(j);
                        event.mHomeScores.add(score);
                    }
                }

                if (json.has("AwayScores")) {
                    JSONArray arr = json.getJSONArray("AwayScores");
                    for (int j = 0; j < arr.length(); j++) {
                        int score = arr.getInt(j);
                        event.mAwayScores.add(score);
                    }
                }

                if (json.has("StartDate")) {
                    JSONObject dateObj = json.getJSONObject("StartDate");

                    Date dt;
                    String dateStr = "";
                    // The calendar starts at the current time, so a missing or unparsable Date
                    // leaves the start at now while dateStr keeps the raw text.
                    Calendar cal = Calendar.getInstance();
                    if (dateObj.has("Date")) {
                        dateStr = dateObj.getString("Date");
                        try {
                            dt = MtsApi.DATE_FORMAT.parse(dateStr);
                            cal.setTime(dt);
                        } catch (ParseException e) {
                            // A bad date is only logged, and the event is still returned.
                            e.printStackTrace();
                        }
                    }

                    // A missing ZoneId is passed on as an empty string.
                    String zoneId = "";
                    if (dateObj.has("ZoneId"))
                        zoneId = dateObj.getString("ZoneId");

                    event.mStartDate = new MtsDate(dateStr, zoneId, cal);
                }else{
                    // Without StartDate the event still gets an MtsDate, with empty strings and a
                    // null calendar, so a successfully parsed event never has a null start date.
                    event.mStartDate = new MtsDate("","",null);
                }

                if (json.has("WinCondition"))
                    event.mWinCondition = json.getInt("WinCondition");
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed value, such as a non-object StartDate, discards the whole event,
                // including fields already set.
                event = null;
            }
        }
        return event;
    }

    protected static ArrayList<EventsData> parseFromJson(JSONArray jsonArray) {
        ArrayList<EventsData> events = null;
        // A null array gives null and an empty array gives an empty list, so callers must handle
        // both.
        if (jsonArray == null) {
            events = null;
        } else {
            events = new ArrayList<EventsData>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject json = jsonArray.getJSONObject(i);

                    // A fresh event for each element keeps score lists from carrying over between
                    // elements.
                    EventsData event = new EventsData();
                    event = parseFromJson(event, json);
                    if (event != null) events.add(event);
                } catch (JSONException e) {
                    // An element that is not an object is logged and skipped.
                    e.printStackTrace();
                }
            }
        }
        return events;
    }

    public long getId() { return mId; }
    public int getSportId() { return mSportId; }
    public String getPeriod() { return mPeriod; }
    public String getTime() { return mTime; }
    public boolean getIsStarted() { return mStarted; }
    public boolean getIsHalftime() { return mHalftime; }
    public boolean getIsFinished() { return mFinished; }
    public boolean getIsExcludeStanding() { return mExcludeStanding; }
    public int getHomeFinal() { return mHomeFinal; }
    public int getAwayFinal() { return mAwayFinal; }
    /**
     * These getters return the live score lists, so a caller that changes them changes this event.
     */
    public ArrayList<Integer> getHomeScores() { return mHomeScores; }
    public ArrayList<Integer> getAwayScores() { return mAwayScores; }
    public MtsDate getStartDate() { return mStartDate; }
    public int getWinCondition() { return mWinCondition; }
}
