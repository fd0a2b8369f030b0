/*
 * Downloads the portal's list of sports once and keeps it in a static SparseArray keyed by sport
 * id, which getSportsList and getSportById read. initialize must run first, and the map is null
 * until it succeeds. Any download or parse failure sets the map back to null.
 */
package com.calmetra.api;

import android.util.SparseArray;

import com.calmetra.MtsApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sport caches static list of sports, backed by SparseArray
 */
public class Sport
{
    // API paths
    private static final String MTS_GET_SPORTS_LIST_PATH = "portal/sport/list/";

    // Static variables
    private static SparseArray<Sport> mSportMap = null;

    // Class members
    private int mId;
    private String mName;

    /**
     * Does nothing once a map exists, so after one success the list is never fetched again. The
     * path constant has no '?', so the parameter string supplies it.
     */
    public static void initialize()
    {
        // Check if sports has already been mapped
        if (Sport.mSportMap == null)
        {
            // Construct parameters
            String getSportsPath = String.format("?portal_id=%s", Long.valueOf(MtsApp.getPortalId()));

            // Instantiate SparseArray<Sport> to hold sportId/Sport mappings
            Sport.mSportMap = new SparseArray<Sport>();

            // Download JSONArray from path, parsing into structure
            JSONArray rootArray = MtsApi.downloadStreamAsJsonArray(MTS_GET_SPORTS_LIST_PATH + getSportsPath);

            if (rootArray != null)
            {
                try
                {
                    // Elements before a failing one are already in the map when the exception is
                    // caught, but the whole map is then discarded.
                    for (int i = 0; i < rootArray.length(); i++)
                    {
                        // Deserialize JSON
                        JSONObject sportsObject = rootArray.getJSONObject(i);

                        if (sportsObject != null)
                        {
                            int id = 0;
                            String name = "";

                            if (sportsObject.has("Id")) id = sportsObject.getInt("Id");
                            if (sportsObject.has("InternalName")) name = sportsObject.getString("InternalName");

                            // A missing Id maps to 0, and a repeated id replaces the earlier Sport
                            // stored under it.
                            mSportMap.put(id, new Sport(id, name));
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // Dropped, so that the next initialize downloads the list again
                    Sport.mSportMap = null;
                }
            }
            else
            {
                // The empty map was installed before the download, so a failed download must clear
                // it too for the next initialize to retry.
                Sport.mSportMap = null;
            }
        }
    }

    private Sport(int id, String name)
    {
        mId = id;
        mName = name;
    }

    public static SparseArray<Sport> getSportsList()
    {
        return mSportMap;
    }

    public static Sport getSportById(int sportId)
    {
        // SparseArray.get returns null when the id is not in the map.
        return getSportsList().get(sportId);
    }

    public int getSportId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }
}
