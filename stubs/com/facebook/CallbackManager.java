// Stand-in for the Facebook SDK's com.facebook.CallbackManager, written from the app's calls: it
// keeps the login callback LoginManager.registerCallback gives it and hands the login screen's
// result (request code LoginManager.REQUEST_CODE) to LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager
{
    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    public void setLoginCallback(FacebookCallback<LoginResult> callback)
    {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        LoginManager.getInstance().finishLogIn(resultCode, data, loginCallback);
        return true;
    }
}
