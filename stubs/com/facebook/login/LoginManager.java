// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service), written from
// the app's calls. logInWithPublishPermissions starts com.facebook.FacebookActivity for a result;
// CallbackManager.onActivityResult brings that result to finishLogIn, which reads the result Intent
// described at the top of FacebookActivity, has GraphServer issue the token and reports success,
// cancel or error to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager
{
    public static final int REQUEST_CODE = 0xFB1;
    private static final long DEFAULT_EXPIRES_IN = 60L * 24 * 3600;
    private static LoginManager instance;

    private DefaultAudience defaultAudience = DefaultAudience.EVERYONE;
    private ArrayList<String> requested = new ArrayList<String>();

    public static LoginManager getInstance()
    {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience)
    {
        this.defaultAudience = defaultAudience;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
    {
        // Unlike the Facebook SDK, which throws a FacebookException when a read permission is
        // passed here, this stub takes any names without checking them.
        requested = new ArrayList<String>(permissions);
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, requested);
        intent.putExtra(FacebookActivity.EXTRA_AUDIENCE, defaultAudience.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut()
    {
        // Only the access token is cleared here; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public void finishLogIn(int resultCode, Intent data, FacebookCallback<LoginResult> callback)
    {
        if (data == null) {
            data = new Intent();
        }
        String error = data.getStringExtra(FacebookActivity.EXTRA_ERROR);
        String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
        if (error == null && resultCode == Activity.RESULT_OK && TextUtils.isEmpty(userId)) {
            error = "Login result holds no user id";
        }
        if (error != null) {
            if (callback != null) {
                callback.onError(new FacebookException(error));
            }
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        Set<String> declined = new LinkedHashSet<String>();
        if (data.hasExtra(FacebookActivity.EXTRA_DECLINED)) {
            declined.addAll(data.getStringArrayListExtra(FacebookActivity.EXTRA_DECLINED));
        }
        Set<String> granted = new LinkedHashSet<String>();
        if (data.hasExtra(FacebookActivity.EXTRA_GRANTED)) {
            granted.addAll(data.getStringArrayListExtra(FacebookActivity.EXTRA_GRANTED));
        } else {
            granted.addAll(requested);
            granted.removeAll(declined);
        }
        AccessToken token = GraphServer.logIn(userId, data.getStringExtra(FacebookActivity.EXTRA_USER_NAME), granted, declined,
                data.getLongExtra(FacebookActivity.EXTRA_EXPIRES_IN, DEFAULT_EXPIRES_IN));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token, declined));
        }
    }
}
