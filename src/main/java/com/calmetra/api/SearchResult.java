/*
 * Searches the current portal's teams by phrase and turns the JSON array answer into a list of
 * SearchResult values. Each value holds a team id, name, logo flag, sport id, gender and level,
 * read through getters only. findTeams builds the request, downloads through MtsApi and passes the
 * array to parseFromJson. A null list means the download or the parse failed.
 */
package com.calmetra.api;

import com.calmetra.MtsApp;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SearchResult
 *
 * Supports Find/Follow
 */
public class SearchResult
{
    // Static API root path
    private static final String MTS_TEAM_SEARCH_PATH = "portal/teams/search/?";

    // Class fields
    private long mTeamId;
    private String mName;
    private boolean mHasLogo;
    private int mSportId;
    private int mGender;
    private int mLevel;

    public SearchResult(long teamId, String teamName, boolean hasLogo, int sportId, int gender, int level)
    {
        mTeamId = teamId;
        mName = teamName;
        mHasLogo = hasLogo;
        mSportId = sportId;
        mGender = gender;
        mLevel = level;
    }

    /**
     * Parsing JSON handled explicitly in each class. Class may be refactored, but this follows
     * convention for deserialization to a class when it may apply to multiple items
     */

    /**
     * Parse search result element or JSON array (passed on to this method) into SearchResult object
     * Element will be null if error thrown and exception caught
     * @param rootArray JSON root containing one array for any number of records
     * @return null or ArrayList of SearchResult items
     */
    private static ArrayList<SearchResult> parseFromJson(JSONArray rootArray)
    {
        // Missing keys fall back to 0, an empty name or false, so a record with no known fields
        // still produces an entry. Any JSONException, such as a non-numeric Id, discards the whole
        // list and returns null.
        ArrayList<SearchResult> results = new ArrayList<SearchResult>();

        try
        {
            // Loop through root array JSONObjects, deserializing into sub-objects and
            // finally adding new SearchResult into array

            for (int i = 0; i < rootArray.length(); i++)
            {
                JSONObject jsonObject = rootArray.getJSONObject(i);
                // A null element ends the parse with null, dropping any results gathered so far.
                if (jsonObject == null) return null;

                long id = 0;
                String name = "";
                boolean hasLogo = false;
                int sportId = 0, gender = 0, level = 0;

                if (jsonObject.has("Id")) id = jsonObject.getLong("Id");
                if (jsonObject.has("Name")) name = jsonObject.getString("Name");
                if (jsonObject.has("HasLogo")) hasLogo = jsonObject.getBoolean("HasLogo");
                if (jsonObject.has("SportId")) sportId = jsonObject.getInt("SportId");
                if (jsonObject.has("Gender")) gender = jsonObject.getInt("Gender");
                if (jsonObject.has("Level")) level = jsonObject.getInt("Level");

                results.add(new SearchResult(id, name, hasLogo, sportId, gender, level));
            }
        }
        catch (JSONException e)
        {
            results = null;
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Request
     * Parameters: portal_id, phrase
     * Path: portal/teams/search/
     */
    public static ArrayList<SearchResult> findTeams(String searchPhrase)
    {
        // The phrase is URL-encoded below, so "St. Mary's" is sent as phrase=St.+Mary%27s and
        // spaces, '&' and quotes stay inside the value.
        ArrayList<SearchResult> results = null;
        JSONArray rootArray = null;

        // Encode the phrase so it can't break or extend the query string
        String encodedPhrase = (searchPhrase == null) ? null : URLEncoder.encode(searchPhrase);

        // Construct and send request, downloading JSON
        rootArray = MtsApi.downloadStreamAsJsonArray(MTS_TEAM_SEARCH_PATH
                    + String.format("portal_id=%s&phrase=%s", Long.toString(MtsApp.getPortalId()), encodedPhrase));

        // A failed download returns null before parsing, the same result a parse failure gives.
        if (rootArray == null) return null;

        // Store constructed array list in ArrayList
        results = SearchResult.parseFromJson(rootArray);

        return results;
    }

    // Getter functions
    public long getTeamId()
    {
        return mTeamId;
    }

    public String getTeamName()
    {
        return mName;
    }

    public boolean hasLogo()
    {
        return mHasLogo;
    }

    public int getSportId()
    {
        return mSportId;
    }

    public int getGender()
    {
        return mGender;
    }

    public int getLevel()
    {
        return mLevel;
    }
}
