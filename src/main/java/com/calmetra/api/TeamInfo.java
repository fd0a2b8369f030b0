/*
 * Fetches metadata for one team from the API and returns it as a new TeamInfo on each call, with
 * read-only getters for every field. getTeamInfo builds the request from the team id alone and
 * downloads a JSON object through MtsApi. It passes that object to parseFromJson, and a null
 * result means the download or the parse failed. The public constructor lets callers build a
 * TeamInfo directly without a request.
 */
package com.calmetra.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TeamInfo holds additional team portal metadata fetched from the API
 */
public class TeamInfo
{
    // Static API paths
    private static final String MTS_TEAM_INFO_PATH = "portal/teams/info/?";

    // Fields mirrored in JSON result
    private long mId;
    private String mName;
    private String mAlias;
    private String mLocale;
    private String mTimezoneId;
    private String mAbbreviation;
    private String mUrlName;
    private int mGender;
    private int mLevel;
    private int mSportId;
    private long mSchoolId;
    private long mLeagueId;
    private long mGroupId;

    // Private constructor
    private TeamInfo()
    {
    }

    // Public constructor
    public TeamInfo(long id, String name, String alias, String locale, String timezoneId, String abbreviation, String urlName, int gender, int level, int sportId, long schoolId, long leagueId, long groupId)
    {
        mId = id;
        mName = name;
        mAlias = alias;
        mLocale = locale;
        mTimezoneId = timezoneId;
        mAbbreviation = abbreviation;
        mUrlName = urlName;
        mGender = gender;
        mLevel = level;
        mSportId = sportId;
        mSchoolId = schoolId;
        mLeagueId = leagueId;
        mGroupId = groupId;
    }

    /**
     * Parsing JSON handled explicitly in each class. Class may be refactored, but this follows
     * convention for deserialization to a class when it may apply to multiple items
     *
     * Note TeamInfo is not static-global object; this value is returned rather than stored in static var
     *
     * Returns null if unable to parse JSONObject passed in
     * @param jsonObject return value of API call to PortalTeamInfo path
     * @return null or TeamInfo object
     */
    private static TeamInfo parseFromJson(JSONObject jsonObject)
    {
        // The private constructor sets nothing, so missing keys leave strings null and numbers 0.
        // This differs from SearchResult, which defaults to an empty name.
        TeamInfo teamInfo = null;
        if (jsonObject == null) return teamInfo;

        teamInfo = new TeamInfo();

        // A present key of the wrong type throws JSONException, which discards the whole object
        // and returns null.
        try
        {
            if (jsonObject.has("Id")) teamInfo.mId = jsonObject.getLong("Id");
            if (jsonObject.has("Name")) teamInfo.mName = jsonObject.getString("Name");
            if (jsonObject.has("Alias")) teamInfo.mAlias = jsonObject.getString("Alias");
            if (jsonObject.has("Locale")) teamInfo.mLocale = jsonObject.getString("Locale");
            if (jsonObject.has("TimezoneId")) teamInfo.mTimezoneId = jsonObject.getString("TimezoneId");
            // The JSON key for mAbbreviation is Abbrev, not the field's full name.
            if (jsonObject.has("Abbrev")) teamInfo.mAbbreviation = jsonObject.getString("Abbrev");
            if (jsonObject.has("UrlName")) teamInfo.mUrlName = jsonObject.getString("UrlName");
            if (jsonObject.has("Gender")) teamInfo.mGender = jsonObject.getInt("Gender");
            if (jsonObject.has("Level")) teamInfo.mLevel = jsonObject.getInt("Level");
            if (jsonObject.has("SportId")) teamInfo.mSportId = jsonObject.getInt("SportId");
            if (jsonObject.has("SchoolId")) teamInfo.mSchoolId = jsonObject.getLong("SchoolId");
            if (jsonObject.has("LeagueId")) teamInfo.mLeagueId = jsonObject.getLong("LeagueId");
            if (jsonObject.has("GroupId")) teamInfo.mGroupId = jsonObject.getLong("GroupId");
        }
        catch (JSONException e)
        {
            teamInfo = null;
            e.printStackTrace();
        }

        return teamInfo;
    }

    /**
     * Request
     * Parameters: team_id
     * Path: portal/teams/info/
     */
    public static TeamInfo getTeamInfo(long teamId)
    {
        // Unlike the other portal requests, only team_id is sent and no portal_id is added. For
        // example, team 4521 gives portal/teams/info/?team_id=4521.
        JSONObject jsonObject = null;

        // Construct and send request, downloading JSON
        jsonObject = MtsApi.downloadStreamAsJsonObject(MTS_TEAM_INFO_PATH
                + String.format("team_id=%s", Long.valueOf(teamId)));

        // A failed download returns null without calling the parser.
        if (jsonObject == null) return null;

        // Create a new teamInfo object and return it
        return TeamInfo.parseFromJson(jsonObject);
    }

    // Getter functions
    public long getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getAlias()
    {
        return mAlias;
    }

    public String getLocale()
    {
        return mLocale;
    }

    public String getTimezoneId()
    {
        return mTimezoneId;
    }

    public String getAbbreviation()
    {
        return mAbbreviation;
    }

    public String getUrlName()
    {
        return mUrlName;
    }

    public int getGender()
    {
        return mGender;
    }

    public int getLevel()
    {
        return mLevel;
    }

    public int getSportId()
    {
        return mSportId;
    }

    public long getSchoolId()
    {
        return mSchoolId;
    }

    public long getLeagueId()
    {
        return mLeagueId;
    }

    public long getGroupId()
    {
        return mGroupId;
    }
}
