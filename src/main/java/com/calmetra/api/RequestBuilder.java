/*
 * Collects parameters for one API path and turns them into the request string that MtsApi
 * downloads. In plain mode each value is URL-encoded as it is added. In encrypted mode values are
 * stored raw, and the whole query string is encrypted with tripleDESEncryptToBase64 and
 * URL-encoded as one block after the '?'. addParam returns the builder so calls can be chained.
 */
package com.calmetra.api;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use RequestBuilder to implement public API class for API data fetches
 */
public class RequestBuilder
{
    private String mApiPath;
    private boolean mEncrypted;
    private QueryBuilder mQueryBuilder;

    public RequestBuilder(String path, boolean encrypted)
    {
        mApiPath = path;
        mEncrypted = encrypted;
        mQueryBuilder = new QueryBuilder();
    }

    public RequestBuilder addParam(String key, String value)
    {
        if (mEncrypted) mQueryBuilder.addParam(key, value);
        else mQueryBuilder.addParam(key, URLEncoder.encode(value));

        return this;
    }

    public String getFullRequestString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(mApiPath);
        // With no parameters, the path is returned unchanged and without a '?'.
        if (!mQueryBuilder.hasParams()) return sb.toString();
        else
        {
            // Check for query string indicator
            if (!mApiPath.endsWith("?")) sb.append("?");
            if (mEncrypted)
            {
                String base64Encrypted = MtsApi.tripleDESEncryptToBase64(mQueryBuilder.toString(),
                        "REPLACE_WITH_24BYTE_KEY!".getBytes(Charset.forName("UTF-8")));
                sb.append(URLEncoder.encode(base64Encrypted));
            }
            else sb.append(mQueryBuilder.toString());
        }

        return sb.toString();
    }

    /**
     * Each download method rebuilds the request string, so parameters added before the call are
     * included.
     */
    public byte[] downloadStream()
    {
        return MtsApi.downloadStreamFromApi(getFullRequestString());
    }

    public JSONArray downloadStreamAsJsonArray()
    {
        return MtsApi.downloadStreamAsJsonArray(getFullRequestString());
    }

    public JSONObject downloadStreamAsJsonObject()
    {
        return MtsApi.downloadStreamAsJsonObject(getFullRequestString());
    }
}
