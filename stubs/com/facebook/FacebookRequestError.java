// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError (what GraphResponse.getError()
// returns), written from the app's calls. GraphServer makes it from a Graph error.
package com.facebook;

public class FacebookRequestError
{
    private final String message;

    FacebookRequestError(String message)
    {
        this.message = message;
    }

    public String getErrorMessage()
    {
        return message;
    }
}
