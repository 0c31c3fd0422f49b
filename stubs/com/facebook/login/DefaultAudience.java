// Stand-in for the Facebook SDK's com.facebook.login.DefaultAudience, written from the app's calls.
package com.facebook.login;

/**
 * Only EVERYONE here; the SDK also has NONE, ONLY_ME and FRIENDS.
 */
public enum DefaultAudience
{
    EVERYONE
}
