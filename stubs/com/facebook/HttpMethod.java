// Stand-in for the Facebook SDK's com.facebook.HttpMethod, written from the app's calls.
package com.facebook;

/**
 * Only GET and POST here; the SDK also has DELETE.
 */
public enum HttpMethod
{
    GET, POST
}
