// Stand-in for the Facebook SDK's com.facebook.AccessToken, written from the app's calls. Tokens
// are issued by GraphServer.logIn when the login screen succeeds; the current one lives in memory
// until LoginManager.logOut (or setCurrentAccessToken(null)).
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class AccessToken
{
    /**
     * Kept in memory only; the SDK persists the current token across restarts.
     */
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions, Date expires)
    {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions);
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        current = accessToken;
    }

    public String getToken()
    {
        return token;
    }

    public String getUserId()
    {
        return userId;
    }

    public Set<String> getPermissions()
    {
        return permissions;
    }

    public Set<String> getDeclinedPermissions()
    {
        return declinedPermissions;
    }

    public boolean isExpired()
    {
        return !new Date().before(expires);
    }
}
