/*
 * Holds query parameters as a map from each name to a list of values, so a name can repeat.
 * splitQuery parses an existing query string into a new builder, URL-decoding names and values,
 * while addParam stores entries as given. toString joins everything back into name=value pairs
 * separated by '&' without encoding. Values are read back through getParam, getParams and the two
 * contains checks.
 */
package com.calmetra.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds and parses query strings; used by RequestBuilder
 */
public class QueryBuilder
{
    /**
     * Each list is created together with its first value, so no list added through this class is
     * empty. The HashMap does not keep the order in which names were added.
     */
    private Map<String,ArrayList<String>> mParams;

    public QueryBuilder()
    {
        mParams = new HashMap<String,ArrayList<String>>();
    }

    /**
     * Null input returns null, and so does a query with fewer than three characters left after
     * stripping, rather than an empty builder. For example "?a=1&b=&=x&a=%202" loses its '?'. Then
     * "b=" is skipped as too short and "=x" as nameless, leaving a mapped to ["1", "2"] after
     * decoding and trimming.
     */
    public static QueryBuilder splitQuery(String query)
    {
        QueryBuilder queryBuilder = new QueryBuilder();
        if (query != null)
        {
            String key;
            String value;
            // Remove any leading '?' or '&' chars
            while (query.startsWith("?") || query.startsWith("&")) query = query.substring(1);
            // If string < 3, it can't hold a parameter; return
            if (query.length() < 3) return null;

            String[] pairs = query.split("&");

            for (String pair : pairs)
            {
                // A pair needs at least one name character before '=' and three characters in all;
                // anything else is skipped silently.
                int idx = pair.indexOf("=");

                // Don't use substring if indexof on = sign is invalid
                if (idx < 1 || pair.length() < 3) continue;

                key = ""; value = "";
                try
                {
                    key = URLDecoder.decode(pair.substring(0, idx), "UTF-8").trim();
                    if (idx < pair.length()) value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8").trim();

                    // Repeated names append to the same list in their order of appearance.
                    if (!queryBuilder.mParams.containsKey(key)) queryBuilder.mParams.put(key, new ArrayList<String>());
                    queryBuilder.mParams.get(key).add(value);
                }
                catch (UnsupportedEncodingException e)
                {
                    // Should not receive UnsupportedEncodingException -- UTF-8 is supported
                }
            }

            return queryBuilder;
        }

        return null;
    }

    /**
     * Returns whether query builder contains parameter of this key,
     * even if it doesn't contain value
     */
    public boolean containsKey(String key)
    {
        return (mParams == null) ? false : mParams.containsKey(key);
    }

    /**
     * Returns whether query builder contains actual parameter values
     * for this key
     */
    public boolean containsParam(String key)
    {
        // Unlike containsKey, this also requires at least one stored value.
        if (mParams == null || !mParams.containsKey(key)) return false;
        else return mParams.get(key).size() > 0;
    }

    /**
     * Returns decoded value of first parameter returned when
     * parsing original query
     * @param paramName original parameter name
     * @return first value in params list that matches name, if exists
     */
    public String getParam(String paramName)
    {
        // Returns only the first value, or null when the name is absent.
        return (mParams == null || !mParams.containsKey(paramName))
                ? null
                : mParams.get(paramName).get(0);
    }

    /**
     * Returns array list of decoded values (as string array) for all params
     * matching name
     * @param paramName original parameter name
     * @return ArrayList<String> of all parameters matching key
     */
    public ArrayList<String> getParams(String paramName)
    {
        return (mParams == null || !mParams.containsKey(paramName))
                ? null
                : mParams.get(paramName);
    }

    /**
     * RequestBuilder uses this to decide whether to add a query string at all.
     */
    public boolean hasParams()
    {
        return mParams.size() > 0;
    }

    /**
     * Stores the value as given, with no decoding or encoding; RequestBuilder encodes before
     * calling when needed.
     */
    public void addParam(String key, String value)
    {
        if (!mParams.containsKey(key)) mParams.put(key, new ArrayList<String>());
        mParams.get(key).add(value);
    }

    @Override
    public String toString()
    {
        // Names come out in HashMap order, and each value of a repeated name becomes its own pair:
        // a mapped to [1, 2] gives "a=1&a=2". Nothing is encoded here, so values decoded by
        // splitQuery are written back raw.
        Iterator<Map.Entry<String,ArrayList<String>>> it = mParams.entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        boolean firstParam = true;
        while (it.hasNext())
        {
            Map.Entry<String,ArrayList<String>> pairs = it.next();
            for (int i = 0; i < pairs.getValue().size(); i++)
            {
                sb.append(firstParam ? "" : "&");
                sb.append(pairs.getKey());
                sb.append("=");
                sb.append(pairs.getValue().get(i));
                firstParam = false;
            }
        }

        return sb.toString();
    }
}
