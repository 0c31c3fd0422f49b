// Stand-in for the Facebook SDK's com.facebook.GraphRequest, written from the app's calls. The
// Graph API can't be reached here: GraphServer (in memory) answers the request, and the callback
// runs on the main thread as the SDK's does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /**
     * Returns void, unlike the SDK's GraphRequestAsyncTask, and GraphServer also runs on the main
     * thread.
     */
    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                GraphResponse response = GraphServer.handle(accessToken, graphPath, parameters, httpMethod);
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
