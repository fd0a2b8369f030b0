/*
 * Fetches portal-wide news lists and single stories from the API and turns the JSON into
 * PortalNews objects. Each request method starts from one of the path constants and adds the
 * current portal id and any filters. It downloads the result through MtsApi as a JSON array or
 * object and hands it to the matching parseFromJson overload. The array overload sends each
 * element to the object overload, which reuses the shared News parser. A null result from any
 * public call means the download returned nothing or parsing failed, and nothing here keeps the
 * results between calls.
 */
package com.calmetra.api;

import com.calmetra.MtsApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class representing result of API call to get portal news
 * No data currently cached for news
 */
public class PortalNews extends News
{
    /**
     * Each path ends in '?' so the request methods can append the query string directly, starting
     * with portal_id.
     */
    private static final String MTS_PORTAL_FEATURED_NEWS_PATH = "portal/news/featured/?";
    private static final String MTS_PAGED_PORTAL_NEWS_PATH = "portal/news/all/?";
    private static final String MTS_TOP_10_PORTAL_NEWS_PATH = "portal/news/top10/?";
    private static final String MTS_PORTAL_STORY_NEWS_PATH = "portal/news/item/?";

    /**
     * Called only from parseFromJson(JSONObject), which needs a blank instance for the shared News
     * parser to fill.
     */
    private PortalNews()
    {
        super();
    }

    // Standard constructor
    public PortalNews(float rating, boolean featured,
                      boolean promoted, int numCheers, int numComments,
                      ArrayList<Long> imageIds, long newsId,
                      AuthorInfo author, EditorInfo editor,
                      String headline, String summary,
                      MtsDate postTime, int type)
    {
        super(rating, featured, promoted, numCheers, numComments,
            imageIds, newsId, author, editor, headline, summary, postTime, type);
    }

    // Constructor with body included
    public PortalNews(float rating, boolean featured,
                      boolean promoted, int numCheers, int numComments,
                      ArrayList<Long> imageIds, long newsId,
                      AuthorInfo author, EditorInfo editor,
                      String headline, String summary, String body,
                      MtsDate postTime, int type)
    {
        super(rating, featured, promoted, numCheers, numComments,
            imageIds, newsId, author, editor, headline, summary, body, postTime, type);
    }

    /**
     * Parsing JSON for news structure doesn't vary between team/portal news, so can
     * use default News parse method
     */

    /**
     * Returns ArrayList<PortalNews>, null indicates error in download or deserialization
     * @return null or ArrayList<PortalNews>
     */
    public static ArrayList<PortalNews> parseFromJson(JSONArray rootArray)
    {
        // A null array returns null at once, the same value used for a parse failure, while an
        // empty array gives an empty list.
        ArrayList<PortalNews> portalNews = null;
        if (rootArray == null) return portalNews;
        portalNews = new ArrayList<PortalNews>();

        // A failure on any element discards the whole list and returns null rather than a partial
        // result. This covers a JSON error, a bad number or any other exception.
        try
        {
            // loop through each item and add a PortalNews object to ArrayList
            for (int i = 0; i < rootArray.length(); i++) portalNews.add(parseFromJson(rootArray.getJSONObject(i)));
        }
        catch (JSONException e)
        {
            portalNews = null;
            e.printStackTrace();
        }
        catch (NumberFormatException nfe)
        {
            portalNews = null;
            nfe.printStackTrace();
        }
        catch (Exception ex)
        {
            portalNews = null;
            ex.printStackTrace();
        }

        return portalNews;
    }

    /**
     * Null input returns null without calling the parser. Otherwise it hands the News parser a
     * blank PortalNews and casts the result back to PortalNews.
     */
    public static PortalNews parseFromJson(JSONObject rootObject)
    {
        PortalNews portalNews = null;
        if (rootObject == null) return portalNews;

        // Deserialize JSON into generic News class
        portalNews = (PortalNews)News.parseFromJson(rootObject,
                new PortalNews());

        return portalNews;
    }

    /**
     * Request
     * Params: portal_id
     * Path: portal/news/top10/
     */

    public static ArrayList<PortalNews> getTop10PortalNews()
    {
        // Resolves to the three-argument overload with no type filter and no gender filter; typeId
        // -1 is ignored because filterType is null. That overload then passes -1 indices, so no
        // from/to range is sent.
        return getTop10PortalNews(null, -1, null);
    }

    /**
     * Both indices are passed through, but they are only sent when both are zero or more.
     */
    public static ArrayList<PortalNews> getTop10PortalNews(int startIndex, int endIndex)
    {
        return getTop10PortalNews(null, -1, null, startIndex, endIndex);
    }

    public static ArrayList<PortalNews> getTop10PortalNews(FilterGender filterGender)
    {
        return getTop10PortalNews(null, -1, filterGender);
    }

    public static ArrayList<PortalNews> getTop10PortalNews(FilterGender filterGender, int startIndex, int endIndex)
    {
        return getTop10PortalNews(null, -1, filterGender, startIndex, endIndex);
    }

    public static ArrayList<PortalNews> getTop10PortalNews(FilterType filterType, int typeId)
    {
        return getTop10PortalNews(filterType, typeId, null);
    }

    public static ArrayList<PortalNews> getTop10PortalNews(FilterType filterType, int typeId, int startIndex, int endIndex)
    {
        return getTop10PortalNews(filterType, typeId, null, startIndex, endIndex);
    }

    public static ArrayList<PortalNews> getTop10PortalNews(FilterType filterType, int typeId, FilterGender filterGender)
    {
        // Every overload without indices ends here, using -1 for both so the from/to parameters
        // are left out.
        return getTop10PortalNews(filterType, typeId, filterGender, -1, -1);
    }

    /**
     * All top-10 overloads end in this method. Take portal 12, a filterType whose getIntValue() is
     * 2, typeId 57, no gender, and indices 0 and 9. That gives
     * portal/news/top10/?portal_id=12&filter_type=2&filter_id=57&from=0&to=9.
     */
    public static ArrayList<PortalNews> getTop10PortalNews(FilterType filterType, int typeId, FilterGender filterGender, int startIndex, int endIndex)
    {
        JSONArray rootArray = null;

        // Construct request parameters
        StringBuilder sb = new StringBuilder();
        sb.append(MTS_TOP_10_PORTAL_NEWS_PATH);
        sb.append(String.format("portal_id=%s", Long.toString(MtsApp.getPortalId())));

        // typeId is sent only together with filterType; with a null filterType it is dropped
        // whatever its value.
        if (filterType != null) sb.append(String.format("&filter_type=%s&filter_id=%s",
                Integer.toString(filterType.getIntValue()), typeId));
        if (filterGender != null) sb.append(String.format("&filter_gender=%s",
                Integer.toString(filterGender.getIntValue())));

        // Paging is all-or-nothing: if either index is negative, neither from nor to is added.
        if (startIndex >= 0 && endIndex >= 0) sb.append(String.format("&from=%s&to=%s", Integer.toString(startIndex), Integer.toString(endIndex)));

        rootArray = MtsApi.downloadStreamAsJsonArray(sb.toString());

        // A failed download returns null before parsing, the same result a parse failure gives.
        if (rootArray == null) return null;

        // Parse root array into ArrayList
        return PortalNews.parseFromJson(rootArray);
    }

    /**
     * Request
     * Params: portal_id, from, to
     * Path: portal/news/all/
     */
    public static ArrayList<PortalNews> getPagedPortalNews(int startIndex, int endIndex)
    {
        // Unlike the top-10 call, from and to are always sent here, so negative indices reach the
        // server as they are.
        JSONArray rootArray = null;

        // Construct request parameters
        StringBuilder sb = new StringBuilder();
        sb.append(MTS_PAGED_PORTAL_NEWS_PATH);
        sb.append(String.format("portal_id=%s&from=%s&to=%s", Long.valueOf(MtsApp.getPortalId()), Integer.toString(startIndex), Integer.toString(endIndex)));

        rootArray = MtsApi.downloadStreamAsJsonArray(sb.toString());

        if (rootArray == null) return null;

        // Parse root array into ArrayList
        return PortalNews.parseFromJson(rootArray);
    }

    /**
     * Request
     * Params: portal_id, story_id
     * Path: portal/news/item/
     */
    public static PortalNews getById(long storyId)
    {
        // Requests one story by id and parses it with the single-object overload, so a failed
        // download or parse gives null.
        JSONObject rootObject = null;

        // Construct request parameters
        StringBuilder sb = new StringBuilder();
        sb.append(MTS_PORTAL_STORY_NEWS_PATH);
        sb.append(String.format("portal_id=%s&story_id=%s", Long.valueOf(MtsApp.getPortalId()), Long.toString(storyId)));

        rootObject = MtsApi.downloadStreamAsJsonObject(sb.toString());

        if (rootObject == null) return null;

        // Parse root object into PortalNews
        return PortalNews.parseFromJson(rootObject);
    }

    /**
     * Request
     * Params: portal_id
     * Path: portal/news/featured/
     */
    public static ArrayList<PortalNews> getFeaturedStories()
    {
        // Sends only portal_id; the response array is parsed like the other list calls and gives
        // null on any failure.
        JSONArray rootArray = null;

        // Construct request parameters
        StringBuilder sb = new StringBuilder();
        sb.append(MTS_PORTAL_FEATURED_NEWS_PATH);
        sb.append(String.format("portal_id=%s", Long.toString(MtsApp.getPortalId())));

        rootArray = MtsApi.downloadStreamAsJsonArray(sb.toString());
        if (rootArray == null) return null;

        // Parse root array into ArrayList
        return PortalNews.parseFromJson(rootArray);
    }
}
