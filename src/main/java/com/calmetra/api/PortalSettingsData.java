/*
 * Loads the portal's settings from the API once and keeps them in a static instance for the rest
 * of the app. getPortalSettingsData downloads and parses on the first successful call and returns
 * the stored instance afterwards. getData only reads what is stored, so it returns null until a
 * load has succeeded. Parsing fills fields from whichever JSON keys are present and drops the
 * whole object if a present key has the wrong type. Preferred sport and gender always start at 0
 * after a load, and only the sport can later be changed on the shared instance.
 */
package com.calmetra.api;

import com.calmetra.MtsApp;

import org.json.JSONException;
import org.json.JSONObject;

// Portal settings required during initial app/config load
public class PortalSettingsData
{
	// API path
    private static final String MTS_PORTAL_SETTINGS_GET_PATH = "portal/settings/get/?";

    // Static instance within singleton pattern
    private static PortalSettingsData mPortalSettings = null;

    // Parent portal data
    private long mId;
    private String mPortalName;
    /**
     * The date windows stay null when the response lacks the matching key.
     */
    private MtsDate mScoresStart;
    private MtsDate mScoresEnd;
    private MtsDate mHomeScoresStart;
    private MtsDate mHomeScoresEnd;

    // User data
    private String mDefaultTab;
    private long mPreferredSport;
    private int mPreferredGender;
    
    // Paywall data
    private boolean mIsNewsPaywalled;
    /**
     * Neither paywall field is set in the constructor, so without their JSON keys they keep Java
     * defaults of false and 0.
     */
    private int mPaywallNewsMins;

    // Private constructor to ensure that object isn't initialized through another method
    private PortalSettingsData()
    {
        // These are the values kept for any key missing from the response: empty strings, zero ids
        // and null dates.
        mId = 0;
        mPortalName = "";
        mScoresStart = null;
        mScoresEnd = null;
        mHomeScoresStart = null;
        mHomeScoresEnd = null;

        mDefaultTab = "";
        mPreferredSport = 0;
        mPreferredGender = 0;
    }

	/**
	 * Parsing method called by implementation. Returns null if parse fails at any point.
     */
    private static PortalSettingsData parseFromJson(JSONObject rootObject)
    {
        // Null input returns null without building an object.
        PortalSettingsData retVal = null;
        if (rootObject == null) return retVal;

        // Try to deserialize JSON into structure. Fail completely if exception.
        retVal = new PortalSettingsData();

        // Each key is read only if present, so missing keys keep the constructor defaults. A
        // present key of the wrong type throws JSONException, for example ScoresStart that is not
        // an object, and the whole result becomes null.
        try
        {
            // Properties of required complex objects
            JSONObject scoresStart, scoresEnd,
                homeScoresStart, homeScoresEnd;

            // Get parent portal data
            if (rootObject.has("Id")) retVal.mId = rootObject.getLong("Id");
            if (rootObject.has("Name")) retVal.mPortalName = rootObject.getString("Name");

            // Parent portal scores date window
            if (rootObject.has("ScoresStart"))
            {
                scoresStart = rootObject.getJSONObject("ScoresStart");
                retVal.mScoresStart = MtsDate.fromJson(scoresStart);
            }
            if (rootObject.has("ScoresEnd"))
            {
                scoresEnd = rootObject.getJSONObject("ScoresEnd");
                retVal.mScoresEnd = MtsDate.fromJson(scoresEnd);
            }

            if (rootObject.has("HomeScoresStart"))
            {
                homeScoresStart = rootObject.getJSONObject("HomeScoresStart");
                retVal.mHomeScoresStart = MtsDate.fromJson(homeScoresStart);
            }
            if (rootObject.has("HomeScoresEnd"))
            {
                homeScoresEnd = rootObject.getJSONObject("HomeScoresEnd");
                retVal.mHomeScoresEnd = MtsDate.fromJson(homeScoresEnd);
            }

            // User portal preferences
            if (rootObject.has("DefaultTab")) retVal.mDefaultTab = rootObject.getString("DefaultTab");
            
            // Preferences are not read from the response; each parse sets them to 0.
            retVal.mPreferredSport = 0;
            retVal.mPreferredGender = 0;

            // Paywall settings
            if (rootObject.has("IsNewsPaywalled")) retVal.mIsNewsPaywalled = rootObject.getBoolean("IsNewsPaywalled");
            if (rootObject.has("PaywallNewsMins")) retVal.mPaywallNewsMins = rootObject.getInt("PaywallNewsMins");
        }
        catch (JSONException e)
        {
            retVal = null;
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns the cached instance if one exists; otherwise it downloads, parses and stores the
     * result. A failed download leaves the cache null, and a failed parse stores null, so the next
     * call tries again.
     */
    public static PortalSettingsData getPortalSettingsData()
    {
        PortalSettingsData results = null;

        // Check if object already exists. If so, return stored data
        // otherwise, download stream from API and parse into structure, returning
        // null if call or parse fail
        if (mPortalSettings != null) results =  mPortalSettings;
        else
        {
            // Create parameters
            StringBuilder sb = new StringBuilder();
            sb.append(MTS_PORTAL_SETTINGS_GET_PATH);
            sb.append(String.format("portal_id=%s", Long.valueOf(MtsApp.getPortalId())));

            JSONObject rootObject = null;

            // Download JSON from request
            rootObject = MtsApi.downloadStreamAsJsonObject(sb.toString());

            if (rootObject != null)
            {
                // Parse into structure, saving as static parameter mPortalSettings for later access
                PortalSettingsData.mPortalSettings = PortalSettingsData.parseFromJson(rootObject);

                if (PortalSettingsData.mPortalSettings != null) results = PortalSettingsData.mPortalSettings;
            }
        }

        return results;
    }

    /**
     * Returns local/cached data
     * @return PortalSettingsData object as initialized during getPortalSettingsData call
     */
    public static PortalSettingsData getData()
    {
    	// Does no network work, so it returns null until getPortalSettingsData has succeeded once.
    	return PortalSettingsData.mPortalSettings;
    }

    public String getPortalName()
    {
        return mPortalName;
    }

    public MtsDate getScoresStart()
    {
        return mScoresStart;
    }

    public MtsDate getScoresEnd()
    {
        return mScoresEnd;
    }

    public long getPreferredSport()
    {
        return mPreferredSport;
    }

    /**
     * Sets Sport ID.
     */
    public void setPreferredSport(long preferredSport)
    {
        // Both static getters hand out the same cached instance, so every holder of it sees this
        // change.
        mPreferredSport = preferredSport;
    }

    public int getPreferredGender()
    {
        return mPreferredGender;
    }

    public boolean isNewsPaywalled()
    {
        return mIsNewsPaywalled;
    }

    public int getPaywallNewsMins()
    {
        return mPaywallNewsMins;
    }
}
