// Stand-in for the Facebook SDK's com.facebook.GraphResponse, written from the app's calls: the
// JSON body GraphServer answered, or its error (then getJSONObject() is null).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject json;
    private final FacebookRequestError error;
    private final String raw;

    GraphResponse(JSONObject json, FacebookRequestError error, String raw)
    {
        this.json = json;
        this.error = error;
        this.raw = raw;
    }

    public JSONObject getJSONObject()
    {
        return json;
    }

    public FacebookRequestError getError()
    {
        return error;
    }

    public String getRawResponse()
    {
        return raw;
    }
}
