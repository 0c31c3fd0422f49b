/*
 * Wraps the Facebook Android SDK to log in with the publish_video permission, create a live video,
 * resolve its playable video id, poll and post comments, and end the broadcast. State is held in
 * one shared instance. init loads the SDK's current token into accessToken, logIn refreshes it,
 * and every Graph call first checks that it is set. createLiveVideo stores streamUrl and
 * liveVideoId, then chains into fetchLiveInfo, which derives videoId and reports onCreated.
 * Polling reads liveVideoId and pagingCursor, postComment needs videoId, and endLiveVideo stops
 * polling before closing the broadcast; all requests run asynchronously.
 */
package com.pelrerel.cast.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import common.util.log.Logger;
import com.pelrerel.cast.prefs.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookLiveManager
{
    /**
     * Shared instance set only by getInstance; stopLiveStream reaches the broadcast through it, so
     * objects built with the public constructor are not seen there.
     */
    public static FacebookLiveManager instance;
    private static String[] requiredPermissions = { "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE" };
    /**
     * Preference key under which fetchLiveInfo saves the latest resolved videoId through
     * PrefsUtil.
     */
    public static String lastBroadcastIdKey = "last_facebook_broadcastid";

    /**
     * Result of checkPublishPermission: onPermissions receives only granted publish_video entries,
     * onError gets the Graph error text, "login err" or "no permission".
     */
    public interface PermissionCallback
    {
        void onPermissions(ArrayList<String> permissions);
        
        void onError(String message);
    }
    
    public static abstract interface CommentCallback
    {
        public abstract void onComments(JSONArray comments);
        
        public abstract void onError(String message);
    }
    
    /**
     * onCreated arrives only after the create request and the follow-up info request both succeed
     * and a videoId could be parsed from the embed HTML.
     */
    public static abstract interface LiveCreateCallback
    {
        public abstract void onCreated(String streamUrl, String liveVideoId, String videoId);
        
        public abstract void onError(String message);
    }
    
    public static abstract interface ProfileCallback
    {
        public abstract void onProfile(UserProfile profile);
        
        public abstract void onError(String message);
    }
    
	public static abstract interface LoginCallback
	{
        public abstract void onLoginSuccess(LoginResult loginResult);
		
        public abstract void onCancel();
        
        public abstract void onLoginError(FacebookException exception);
	}
    
    /**
     * Created in init; onActivityResult feeds it so that the callback registered in logIn fires.
     */
    CallbackManager callbackManager;
    Context context;
    /**
     * Created on the constructing thread, so that thread needs a Looper, and the poll runnable
     * runs on it.
     */
    Handler handler = new Handler();
    final boolean enabled = true;
    /**
     * The login token this class relies on; cleared on cancel, error, logout, expiry or declined
     * permissions, and checked by requireAccessToken.
     */
    AccessToken accessToken;
    private Runnable pollRunnable;
	
	
	/**
	 * Id of the live_videos object returned by createLiveVideo; comment polling and the end
	 * request target it.
	 */
	private String liveVideoId = "";
    /**
     * Id parsed from the embed HTML by fetchLiveInfo; postComment targets it rather than
     * liveVideoId.
     */
    private String videoId = "";
    private String streamUrl = "";
    private String embedHtml = "";
	private boolean logoutOnDeclined = false;
	/**
	 * Value of paging.cursors.after from the last comment page, sent as "after" so each poll asks
	 * only for newer comments; reset by createLiveVideo.
	 */
	private String pagingCursor = "";
	private String privacyValue = "";
	/**
	 * Receiver of poll results; replaced by each startCommentPolling call and cleared by
	 * endLiveVideo, which drops results still in flight.
	 */
	private         CommentCallback commentCallback;
	
    /**
     * Passes logoutOnDeclined as false, so declined permissions force no logout unless init is
     * called again with true.
     */
    public FacebookLiveManager(Context context)
    {
       init(context, false);
    }
    
    /**
     * Lazily creates one instance with the first context given; contexts passed on later calls are
     * ignored.
     */
    public static FacebookLiveManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new FacebookLiveManager(context);
        }
        return instance;
    }
	
	/**
	 * Fetches the live video's fields and derives videoId from embed_html. Throws synchronously
	 * when liveVideoId is empty or no token is held; every other outcome goes to callback.
	 * onCreated passes the plain stream_url stored by createLiveVideo, not the secure one.
	 */
	private void fetchLiveInfo(final boolean notifyCallback, final LiveCreateCallback callback) throws Exception
    {
        try
        {
			// Clearing first means a failed lookup leaves videoId empty, so postComment refuses
			// until a later lookup succeeds.
			videoId = "";
            embedHtml = "";
            if (TextUtils.isEmpty(liveVideoId)) {
                throw new Exception("LiveVideoId null");
            }
			
			requireAccessToken();
            Bundle bundle = new Bundle();
            bundle.putString("fields", "id,embed_html,secure_stream_url,stream_url,status,title,live_views");
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + liveVideoId, bundle, HttpMethod.GET, new GraphRequest.Callback()
            {
                public void onCompleted(GraphResponse response)
                {
                    if (response.getError() != null)
                    {
                        Logger.log("dev", "getVideoInfo err:" + response.getError().getErrorMessage());
                        // Errors reach the caller only when notifyCallback is set; otherwise they
                        // are just logged.
                        if ((notifyCallback) && (callback != null)) {
                            callback.onError("getLiveInfo - " + response.getError().getErrorMessage());
                        }
                        return;
                    }
                    Logger.log("dev", "getVideoInfo:" + response.getRawResponse());
                    Logger.log("dev", "" + response.getJSONObject().toString());
                    if (notifyCallback)
                    {
                        if (response.getJSONObject() != null)
                        {
                            Logger.log("dev", "preview_url:" + response.getJSONObject().optString("preview_url"));
                            String html = response.getJSONObject().optString("embed_html");
                            FacebookLiveManager.this.embedHtml = html;
                            // The video id is read from the embed player's query string.
                            try
                            {
                                // Example: HTML containing ...video_id=42&autoplay=1... splits
                                // down to 42; when the marker is absent, index 1 throws and the
                                // exception is ignored, leaving videoId empty.
                                videoId = html.split("video_id=")[1].split("&")[0].split("\"")[0];
                            }
                            catch (Exception e) {}
                            if (TextUtils.isEmpty(videoId)) {
                                try
                                {
                                    // Fallback for an encoded player path: ...videos%2F42%2F&...
                                    // yields 42.
                                    videoId = html.split("videos%2F")[1].split("%2F&")[0];
                                }
                                catch (Exception e) {}
                            }
                            Logger.log("dev", "video_id:" + videoId);
                        }
                        if (!TextUtils.isEmpty(videoId))
                        {
                            // Persisted before onCreated, so the latest broadcast's id stays in
                            // preferences after the app restarts.
                            PrefsUtil.setStringPref(context, lastBroadcastIdKey, videoId);
                            if (callback != null) {
                                callback.onCreated(streamUrl, liveVideoId, videoId);
                            }
                        }
                        else if (callback != null) {
                            callback.onError("getLiveInfo - null data");
                        }
                    }
                }
            }).executeAsync();
            return;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Ends the broadcast: stops comment polling, then posts end_live_video=true to liveVideoId,
     * logging the outcome only. The empty-id check comes first, so without a live video nothing
     * else here runs.
     */
    private void endLiveVideo()
		throws Exception
    {
        try
        {
			videoId = "";
            embedHtml = "";
            if (TextUtils.isEmpty(liveVideoId)) {
                throw new Exception("LiveVideoId null");
            }
			try
			{
				// Removing pending posts and nulling pollRunnable both matter: a request already
				// in flight re-posts only while pollRunnable is non-null, so together they end the
				// chain.
				this.handler.removeCallbacks(pollRunnable);
			}
			catch (Exception e)
			{

			}
			pollRunnable = null;
			commentCallback = null;
			requireAccessToken();
            Bundle bundle = new Bundle();
            bundle.putBoolean("end_live_video", true);
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + liveVideoId, bundle, HttpMethod.POST, new GraphRequest.Callback()
            {
                public void onCompleted(GraphResponse response)
                {
                    if (response.getError() != null)
                    {
                        Logger.log("dev", "setLiveExit getGraph err:" + response.getError().getErrorMessage());
                        return;
                    }
                    Logger.log("dev", "setLiveExit:" + response.getRawResponse());
                    Logger.log("dev", "setLiveExit:" + response.getJSONObject().toString());
                }
            }).executeAsync();
            return;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Static entry point that ends the shared instance's broadcast; every failure, including a
     * missing token or live video, is swallowed.
     */
    public static void stopLiveStream()
    {
        try
        {
			if (instance != null) {
                instance.endLiveVideo();
            }
		}
        catch (Exception e)
        {

        }
    }
    
    /**
     * Fetches id and name of the token's user and reports a UserProfile; an empty or blank id
     * counts as an error, and a blank name leaves the profile's default. Returns the stored token
     * at once, before the request completes, and throws if none is held.
     */
    public AccessToken fetchProfile(final ProfileCallback callback)
		throws Exception
    {
		AccessToken token = requireAccessToken();
		Bundle bundle = new Bundle();
		bundle.putString("fields", "id,name");
		new GraphRequest(AccessToken.getCurrentAccessToken(), "" + token.getUserId(), bundle, HttpMethod.GET, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() != null)
				{
					Logger.log("dev", "getGraph err:" + response.getError().getErrorMessage());
					if (callback != null) {
						callback.onError("getProfileInfo - " + response.getError().getErrorMessage());
					}
					return;
				}
				String userId = "";
				String userName = "";
				if (response.getJSONObject() != null)
				{
					userId = response.getJSONObject().optString("id");
					userName = response.getJSONObject().optString("name");
				}
				if ((userId == null) || (TextUtils.isEmpty(userId.trim())))
				{
					if (callback != null) {
						callback.onError("getProfileInfo - no data");
					}
					return;
				}
				UserProfile profile = new UserProfile();
				profile.setUserId(userId);
				if ((userName != null) && (!TextUtils.isEmpty(userName.trim()))) {
					profile.setUserName(userName);
				}
				if (callback != null) {
					callback.onProfile(profile);
				}
			}
		}).executeAsync();
        return accessToken;
    }
    
    /**
     * Returns the field set by init or logIn, not the SDK's current token, which the requests
     * themselves send.
     */
    public AccessToken requireAccessToken()
		throws Exception
    {
		if (accessToken != null) {
            return accessToken;
        }
        throw new Exception("accessToken null");
    }
    
    /**
     * Must be forwarded from the hosting Activity's onActivityResult, or the login callback
     * registered in logIn never fires.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Starts a login asking for publish_video with EVERYONE as default audience. Each call
     * registers a fresh callback on the shared LoginManager through this callbackManager.
     */
    public void logIn(Activity activity, final LoginCallback loginCallback)
    {
		ArrayList<String> permissionNeeds = new ArrayList<String>();
        permissionNeeds.add("publish_video");
		
        final LoginManager loginManager = LoginManager.getInstance();
		loginManager.setDefaultAudience(DefaultAudience.EVERYONE);
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			public void onCancel()
			{
				FacebookLiveManager.this.accessToken = null;
				if (loginCallback != null) {
					loginCallback.onCancel();
				}
			}
			
			public void onError(FacebookException fbException)
			{
				FacebookLiveManager.this.accessToken = null;
				if (loginCallback != null) {
					loginCallback.onLoginError(fbException);
				}
			}
			
			public void onSuccess(LoginResult loginResult)
			{
				// The token is stored before checking denied permissions. If logoutOnDeclined
				// forces a logout below, the field is cleared with it.
				FacebookLiveManager.this.accessToken = AccessToken.getCurrentAccessToken();
				boolean loginSuccess;
				if (loginResult.getRecentlyDeniedPermissions() != null)
				{
					Iterator<String> iterator = loginResult.getRecentlyDeniedPermissions().iterator();
					while (iterator.hasNext()) {
						Logger.log("dev", "Denied Permissions:" + iterator.next());
					}
					// With logoutOnDeclined set, any denial turns a success into onCancel after
					// logging out; otherwise denials are only logged.
					if ((logoutOnDeclined) && (loginResult.getRecentlyDeniedPermissions().size() > 0))
					{
						FacebookLiveManager.this.logOut();
						loginSuccess = false;
					}
					else
					{
						loginSuccess = true;
					}
				}
				else
				{
					loginSuccess = true;
				}
				if (loginSuccess)
				{
					if (loginCallback != null) {
						loginCallback.onLoginSuccess(loginResult);
					}
				}
				else if (loginCallback != null) {
					loginCallback.onCancel();
				}
			}
		});
		// The result comes back through onActivityResult, which drives the callback registered
		// above.
		loginManager.logInWithPublishPermissions(activity, permissionNeeds);
    }
    
    /**
     * Loads the SDK's current token and drops it when expired or, with logoutOnDeclined, when any
     * permission was declined; each drop also logs the SDK out. It replaces callbackManager, so
     * logIn must run after the latest init for its callback to be reached.
     */
    public void init(Context context, boolean logoutOnDeclined)
    {
		this.context = context;
		this.logoutOnDeclined = logoutOnDeclined;
		callbackManager = CallbackManager.Factory.create();
		accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
        {
            Logger.log("dev", "accessToken => loaded");
            if (accessToken.isExpired())
            {
                Logger.log("dev", "isExpired");
                LoginManager.getInstance().logOut();
                accessToken = null;
                // Returning early skips the permission logging and the declined check for an
                // expired token.
                return;
            }
            Iterator<String> iterator = accessToken.getPermissions().iterator();
            while (iterator.hasNext()) {
                Logger.log("dev", "getPermissions:" + iterator.next());
            }
            iterator = accessToken.getDeclinedPermissions().iterator();
            while (iterator.hasNext()) {
                Logger.log("dev", "Declined Permissions:" + iterator.next());
            }
			if ((logoutOnDeclined) && (accessToken.getDeclinedPermissions().size() > 0))
            {
                LoginManager.getInstance().logOut();
                accessToken = null;
            }
        }
    }
    
    /**
     * Polls comments every 1000 ms. Each run schedules the next only after its request completes
     * or fails, so requests never overlap. The Runnable is built once and reports to
     * commentCallback, the callback of the latest call; a call while polling runs starts no
     * second chain.
     */
    public void startCommentPolling(CommentCallback callback)
    {
        // Captured before pollRunnable is assigned below; testing it afterwards would always find
        // it set.
        boolean polling = pollRunnable != null;
        if (pollRunnable == null) {
            pollRunnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        FacebookLiveManager.this.fetchComments(new FacebookLiveManager.CommentCallback()
                        {
                            public void onComments(JSONArray comments)
                            {
                                if (commentCallback != null) {
                                    commentCallback.onComments(comments);
                                }
                                // Re-posting only while pollRunnable is set lets endLiveVideo stop
                                // the chain even with a request in flight.
                                if ((handler != null) && (FacebookLiveManager.this.pollRunnable != null)) {
                                    handler.postDelayed(FacebookLiveManager.this.pollRunnable, 1000L);
                                }
                            }
                            
                            public void onError(String message)
                            {
                                if (commentCallback != null) {
                                    commentCallback.onError(message);
                                }
                                if ((handler != null) && (FacebookLiveManager.this.pollRunnable != null)) {
                                    handler.postDelayed(FacebookLiveManager.this.pollRunnable, 1000L);
                                }
                            }
                        });
                        return;
                    }
                    catch (Exception e)
                    {
                        // Reached when fetchComments throws synchronously, such as with no
                        // liveVideoId or token; polling keeps retrying every second.
                        if (commentCallback != null) {
                            commentCallback.onError(e.toString());
                        }
                        if ((handler != null) && (FacebookLiveManager.this.pollRunnable != null)) {
                            handler.postDelayed(FacebookLiveManager.this.pollRunnable, 1000L);
                        }
                    }
                }
            };
        }
        commentCallback = callback;
        if (handler != null && !polling) {
            handler.postDelayed(pollRunnable, 1000L);
        }
    }
    
    /**
     * Asks the Graph API which permissions the user holds and succeeds only if publish_video is
     * granted. callback must not be null. The login check uses the stored token, while the request
     * sends the SDK's current one.
     */
    public void checkPublishPermission(final PermissionCallback callback)
    {
        if ((accessToken == null) || (TextUtils.isEmpty(accessToken.getUserId())))
        {
            callback.onError("login err");
            return;
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), accessToken.getUserId() + "/permissions", null, HttpMethod.GET, new GraphRequest.Callback()
        {
            public void onCompleted(GraphResponse response)
            {
                if (response.getError() != null)
                {
                    Logger.log("dev", "isPermission getGraph err:" + response.getError().getErrorMessage());
                    callback.onError(response.getError().getErrorMessage());
                    return;
                }
                Logger.log("dev", "" + response.getRawResponse());
                Logger.log("dev", "" + response.getJSONObject().toString());
                ArrayList<String> permissionsList = new ArrayList<String>();
                JSONArray permissionsArray;
                try
                {

                    permissionsArray = response.getJSONObject().getJSONArray("data");
                    // Entries that fail to parse are skipped; a missing data array leaves the list
                    // empty, which ends in "no permission".
                    for (int i = 0;; i++)
                    {
                        if (i >= permissionsArray.length()) {
                            break;
                        }
                        try
                        {
                            String permission = permissionsArray.getJSONObject(i).optString("permission");
                            String status = permissionsArray.getJSONObject(i).optString("status");
                            // Example: an entry with permission publish_video and status declined
                            // adds nothing; the same entry with status granted adds one.
                            if ((permission.equals("publish_video")) && (status.equals("granted"))) {
                                permissionsList.add(permission);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }
                if (permissionsList.size() >= 1)
                {
                    callback.onPermissions(permissionsList);
                    return;
                }
                callback.onError("no permission");
            }
        }).executeAsync();
    }
    
    /**
     * Posts a comment to videoId, so it works only after fetchLiveInfo has resolved one. Throws
     * synchronously if videoId or the token is missing; the request outcome is only logged.
     */
    public void postComment(String message)
		throws Exception
    {
        try
        {
			if (TextUtils.isEmpty(videoId)) {
                throw new Exception("video_id null");
            }
			requireAccessToken();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + videoId + "/comments", bundle, HttpMethod.POST, new GraphRequest.Callback()
			{
                public void onCompleted(GraphResponse response)
                {
                    if (response.getError() != null)
                    {
                        Logger.log("dev", "setComment err:" + response.getError().getErrorMessage());
                        return;
                    }
                    Logger.log("dev", "setComment:" + response.getRawResponse());

                }
            }).executeAsync();
            return;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Creates a published live video saved as VOD under the token user's id, then resolves its
     * info. The four state fields are reset before the token check, so a throw for a missing token
     * still clears the previous broadcast's ids.
     */
    public void createLiveVideo(final String title, final String description, String privacy, final LiveCreateCallback callback)
		throws Exception
    {
		streamUrl = "";
		liveVideoId = "";
		pagingCursor = "";
		privacyValue = "";
		HashMap<String, String> privacyMap = new HashMap<String, String>();
		privacyMap.put("EVERYONE", "EVERYONE");
        privacyMap.put("ALL_FRIENDS", "ALL_FRIENDS");
        privacyMap.put("FRIENDS_OF_FRIENDS", "FRIENDS_OF_FRIENDS");
        privacyMap.put("CUSTOM", "CUSTOM");
        privacyMap.put("SELF", "SELF");
        String privacyJson = "{\"value\":\"EVERYONE\"}";
        try
        {
            // Keys expected are the five names in privacyMap; an empty or null privacy keeps the
            // EVERYONE default. Example: SELF gives {"value":"SELF"}.
            if (!TextUtils.isEmpty(privacy)) {
                privacyJson = "{\"value\":\"" + privacyMap.get(privacy) + "\"}";
            }
		}
		catch (Exception e)
		{

        }
		final AccessToken token = requireAccessToken();
		Bundle bundle = new Bundle();
		bundle.putBoolean("published", true);
		bundle.putBoolean("save_vod", true);
		bundle.putString("title", title);
		bundle.putString("description", description);
		bundle.putString("privacy", privacyJson);
		new GraphRequest(AccessToken.getCurrentAccessToken(), token.getUserId() + "/live_videos", bundle, HttpMethod.POST, new GraphRequest.Callback()
		{
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() != null)
				{
					Logger.log("dev", "getGraph err:" + response.getError().getErrorMessage());
					if (callback != null) {
						callback.onError("setCreateLive - " + response.getError().getErrorMessage());
					}
					return;
				}
				Logger.log("dev", "" + response.getRawResponse());
				Logger.log("dev", "" + response.getJSONObject().toString());
				if (response.getJSONObject() != null)
				{
					String newStreamUrl = response.getJSONObject().optString("stream_url");
					String secureStreamUrl = response.getJSONObject().optString("secure_stream_url");
					String newLiveVideoId = response.getJSONObject().optString("id");
					Logger.log("dev", "" + newStreamUrl);
					Logger.log("dev", "" + secureStreamUrl);
					Logger.log("dev", "" + newLiveVideoId);
					FacebookLiveManager.this.streamUrl = newStreamUrl;
					FacebookLiveManager.this.liveVideoId = newLiveVideoId;
				}
				// When the body is missing, the fields stay empty from the reset above, which
				// leads to "null data".
				if (!TextUtils.isEmpty(FacebookLiveManager.this.streamUrl) && !TextUtils.isEmpty(FacebookLiveManager.this.liveVideoId))
				{
					try
					{
						// fetchLiveInfo does the final reporting; only its synchronous throws are
						// handled here, by clearing the ids just stored.
						fetchLiveInfo(true, callback);
					}
					catch (Exception e)
					{
						FacebookLiveManager.this.streamUrl = "";
						FacebookLiveManager.this.liveVideoId = "";
						if (callback != null) {
							callback.onError(e.toString());
						}
						Logger.log("dev", "" + e.toString());
					}
				}
				else if (callback != null) {
					callback.onError("setCreateLive - null data");
				}
			}
		}).executeAsync();
    }

    /**
     * Logs the SDK out and clears the stored token, so isLoggedIn returns false and
     * requireAccessToken throws afterwards.
     */
    public void logOut()
    {
        LoginManager.getInstance().logOut();
        try
        {
            accessToken = null;
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }
    
    /**
     * Reflects only the stored token; expiry of that token after init is not checked here.
     */
    public boolean isLoggedIn()
    {
        return accessToken != null;
    }
    
    /**
     * Fetches comments on liveVideoId newer than pagingCursor and passes the data array on. Throws
     * synchronously if liveVideoId or the token is missing.
     */
    public void fetchComments(final CommentCallback callback)
		throws Exception
    {
        try
        {
			if (TextUtils.isEmpty(liveVideoId)) {
                throw new Exception("LiveVideoId null");
            }
			requireAccessToken();
            Bundle bundle = new Bundle();
            // Example: the first poll sends no cursor and gets all comments with cursor A; the
            // next poll sends after=A and gets only newer ones.
            if (!TextUtils.isEmpty(pagingCursor)) {
                bundle.putString("after", pagingCursor);
            }
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + liveVideoId + "/comments", bundle, HttpMethod.GET, new GraphRequest.Callback()
            {
                public void onCompleted(GraphResponse response)
                {
                    if (response.getError() != null)
                    {
                        Logger.log("dev", "comment err:" + response.getError().getErrorMessage());
                        if (callback == null) {
                            return;
                        }
                        callback.onError(response.getError().getErrorMessage());
                        return;
                    }
                    Logger.log("dev", "comment:" + response.getRawResponse());
                    Logger.log("dev", "" + response.getJSONObject().toString());
                    JSONArray jsonArray;
                    JSONObject responseObject;
                    try
                    {
                        jsonArray = response.getJSONObject().getJSONArray("data");
                        responseObject = response.getJSONObject();
                        // Without paging the cursor is kept, so the next poll repeats the same
                        // query.
                        if (!responseObject.isNull("paging")) {
                            try
                            {
                                // A missing cursors object throws and keeps the old cursor; a
                                // missing after field gives "" and the next poll starts from the
                                // first page.
                                FacebookLiveManager.this.pagingCursor = responseObject.getJSONObject("paging").getJSONObject("cursors").optString("after");
                            }
                            catch (Exception pagingException) {}
                        }
                        if (callback != null) {
                            callback.onComments(jsonArray);
                        }
                        return;
                    }
                    catch (Exception e)
                    {
                        Logger.log("dev", "" + e.toString());
                        if (callback == null) {
                            return;
                        }
                        callback.onError(e.toString());
                    }
                }
            }).executeAsync();
            return;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
}
