// Stand-in for the Facebook SDK's com.facebook.FacebookCallback, written from the app's calls.
package com.facebook;

public interface FacebookCallback<RESULT>
{
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
