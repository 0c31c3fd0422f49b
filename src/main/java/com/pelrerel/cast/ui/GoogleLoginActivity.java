/*
 * Signs the user in to a Google account with YouTube scopes, then probes that account's YouTube
 * channel and live streaming access and stores the outcome in preferences before closing. onCreate
 * secures GET_ACCOUNTS on API 23 and up, then calls initCredential, which either launches the
 * Google sign-in UI or, when an account is already saved, goes straight to fetchChannelInfo. The
 * sign-in result saves the account name and calls fetchChannelInfo, whose background thread
 * fetches a token, lists the user's channels and broadcasts, writes four boolean flags and
 * finishes. Play services and consent problems launch helper screens with their own request codes,
 * and their results come back through onActivityResult into restoreAccount, which resumes with
 * sign-in or a fresh check. The credential, accountName and the saved account preference carry
 * state between these steps, and a failed check clears the saved account.
 */
package com.pelrerel.cast.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelStatus;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.paging.PermissionUtils;

import common.util.log.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;

public class GoogleLoginActivity extends BaseActivity {

    /**
     * Same object as this, assigned early in onCreate; preference reads and writes and the Glide
     * load use it as context, so nothing that touches it may run before onCreate sets it.
     */
    Activity activity;

    /**
     * Created only in initCredential; restoreAccount and fetchChannelInfo dereference it, so they
     * rely on initCredential having run first.
     */
    GoogleAccountCredential credential;
    /**
     * Codes 411, 412 and 413 tag the sign-in, Play services error dialog and auth recovery
     * launches, and 311 tags the GET_ACCOUNTS permission and app settings round trip;
     * onActivityResult branches on them, so each must stay distinct.
     */
    final int signInRequestCode = 411;
    final int playServicesRequestCode = 412;
    final int authRecoveryRequestCode = 413;

    final int permissionRequestCode = 311;

    /**
     * authToken and authAccount take only non-empty values from result extras; accountName is the
     * account fetchChannelInfo selects on the credential, and that method returns at once while it
     * is empty.
     */
    String authToken = "", authAccount = "", accountName = "";

    // Initialize credentials and service object.
    private void initCredential() {
        // The credential's scopes come from YouTubeLiveManager.SCOPES, separate from those
        // startSignIn requests; the back-off makes the credential retry token fetches that fail
        // with an I/O error after growing delays.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(YouTubeLiveManager.SCOPES));
        credential.setBackOff(new ExponentialBackOff());

        // A stored account skips the sign-in UI and goes straight to the channel check. An empty
        // one, as left after a failed check clears it, starts sign-in, but only when
        // checkPlayServices reports no user-recoverable problem; otherwise the error dialog's
        // result resumes the flow through onActivityResult.
        accountName = PrefsUtil.getStringPref(activity, "account");
        if (TextUtils.isEmpty(accountName)) {
            if (checkPlayServices()) {
                startSignIn();
            }
        } else{
            fetchChannelInfo();
        }

        // The guide image loads whichever branch ran; it depends on setContentView having run so
        // findViewById finds the view.
        Glide.with(activity).load(R.drawable.img_guide_01).into((ImageView)findViewById(R.id.iv_guaide));
    }

    private void restoreAccount() {
        // The credential gets an account only in fetchChannelInfo, so a null name means no check
        // has begun in this instance and sign-in comes next. After an auth recovery the name is
        // set and the saved account is checked again; if the saved account has been cleared
        // nothing further happens here.
        if (credential.getSelectedAccountName() == null) {
            startSignIn();
        } else {
            String saveAccount = PrefsUtil.getStringPref(activity, "account");
            if (!TextUtils.isEmpty(saveAccount)) {
                accountName = saveAccount;
                fetchChannelInfo();
            }
        }
    }

    private void startSignIn() {
        // Requests email, profile and three YouTube-related scopes so the chosen account's consent
        // covers the calls fetchChannelInfo makes later.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                        .requestProfile()
                        .requestScopes(new Scope(Scopes.PROFILE))
                        .requestScopes(new Scope(YouTubeScopes.YOUTUBE))
                        .requestScopes(new Scope(YouTubeScopes.YOUTUBE_UPLOAD))
                        .requestScopes(new Scope("https://www.googleapis.com/auth/youtubepartner"))
                        .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(getActivity(), gso);
        // Signing out first clears the account the client remembers, so each call starts a fresh
        // sign-in rather than reusing an earlier choice.
        signInClient.signOut();
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, signInRequestCode);
    }

    private boolean checkPlayServices() {
        // Returns false only for a user-recoverable status, after showing the fix-up dialog;
        // success and non-recoverable codes both return true, so callers go ahead in those cases.
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GoogleLoginActivity.this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
            return false;
        }
        return true;
    }

    private void fetchChannelInfo() {
        // With no account there is nothing to check; no flags are written and the screen is not
        // finished.
        if (TextUtils.isEmpty(accountName)) return;

        // Selecting the account here is what lets restoreAccount later tell that a check has
        // already begun.
        credential.setSelectedAccountName(accountName);
        // getToken and both API calls block on the network, so the whole check runs off the main
        // thread; toasts and dialogs from it are posted back to the UI thread.
        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                // passed turns false only when an exception reaches the outer catches; the four
                // flags start false and become true only when their own check succeeds.
                boolean passed = true;
                boolean stream = false;
                boolean hasChannel = false;
                boolean longUploads = false;
                boolean channelPublic = false;
                try {
                    // Throws the recoverable auth exceptions handled below when the user must
                    // still grant consent; a non-empty token is also stored under the token
                    // preference.
                    final String token = credential.getToken();
                    Logger.log("mun", "token:"+maskSecret(token));

                    if(!TextUtils.isEmpty(token)){
                        PrefsUtil.setStringPref(activity,"token",token);
                    }
                    // Create YouTube object.
                    HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                    JsonFactory jsonFactory = new GsonFactory();
                    // Each request carries the token twice: as a Bearer header set here and as an
                    // access_token query parameter put on each request below;
                    // credential.initialize then applies the credential's own request handling.
                    YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName("SnackCast").setHttpRequestInitializer(new HttpRequestInitializer() {
                                @Override
                                public void initialize(HttpRequest request) throws IOException {
                                    request.getHeaders().setAuthorization("Bearer " + token);
                                    credential.initialize(request);
                                }
                            }).build();

                    // status supplies the privacy and long-upload fields read below, and snippet
                    // supplies the thumbnails.
                    YouTube.Channels.List request = youtube.channels().list("id, snippet, contentDetails, status");
                    request.put("access_token", token);
                    Logger.log("mun",  request.getUriTemplate());
                    ChannelListResponse response = request.setMine(true).execute();

                    List<Channel> channelList  = null;
                    if (response != null) {
                        channelList = response.getItems();
                    }

                    // Two items, for example, give true; a null response, null items or an empty
                    // list give false.
                    hasChannel = channelList == null ?false:channelList.size() > 0;

                    if(channelList != null){
                        for(Channel channel : channelList){
                            try{
                                // A missing default thumbnail throws inside this inner try and is
                                // ignored, so the status checks below still run for that channel.
                                // A channel thumbnail written here replaces the sign-in photo
                                // stored earlier under the same key.
                                if(channel.getSnippet()!= null && channel.getSnippet().getThumbnails()!= null) {
                                    PrefsUtil.setStringPref(GoogleLoginActivity.this.activity, "permission_thumnail",
                                            channel.getSnippet().getThumbnails().getDefault().getUrl());
                                    Logger.log("mun", "CHANNEL thum : " + channel.getSnippet().getThumbnails().getDefault().getUrl());
                                }
                            }catch (Exception e){
                            }
                            // A channel without a status object makes these calls throw, which the
                            // outer catch turns into a failed check.
                            ChannelStatus channelStatus = channel.getStatus();
                            String privacyStatus = channelStatus.getPrivacyStatus();
                            String longStatus = channelStatus.getLongUploadsStatus();
                            // The flags are overwritten per channel, so with several channels the
                            // last one carrying a non-empty value decides: a public channel
                            // followed by an unlisted one leaves channelPublic false. An empty
                            // value keeps the earlier result.
                            if(!TextUtils.isEmpty(longStatus)) {
                                if(!"allowed".equals(longStatus)){
                                    Logger.log("mun", "Not Enable Longer Videos");
                                    longUploads = false;
                                }else{
                                    longUploads = true;
                                }
                            }
                            if (!TextUtils.isEmpty(privacyStatus)) {
                                if(!"public".equals(privacyStatus)) {
                                    Logger.log("mun", "Channel privacy is not public !!!!");
                                    channelPublic = false;
                                }else{
                                    channelPublic = true;
                                }
                            }
                        }
                    }

                    // Listing only broadcast ids works as a probe: success, even with no items,
                    // sets stream true; any failure is logged and leaves stream false without
                    // marking the whole check failed.
                    YouTube.LiveBroadcasts.List broadcastRequest = youtube.liveBroadcasts().list("id");
                    broadcastRequest.put("access_token", token);
                    try{
                        LiveBroadcastListResponse liveBroadcastListResponse = null;
                        liveBroadcastListResponse = broadcastRequest.setMine(true).execute();
                        if (liveBroadcastListResponse != null) {
                            liveBroadcastListResponse.getItems();
                        }
                        stream = true;
                    } catch (GoogleJsonResponseException gjre) {
                        Logger.log("mun", "livebroadcasts.list GoogleJsonResponseException = " + gjre.toString());
                        // Only a 403 response has its error entries logged one by one; other codes
                        // log just the exception text.
                        if (gjre.getDetails() != null && gjre.getDetails().getCode() == HTTP_FORBIDDEN) {
                            for (GoogleJsonError.ErrorInfo errorInfo : gjre.getDetails().getErrors()) {
                                final String reason = errorInfo.getReason();
                                final String message = errorInfo.getMessage();
                                final String domain = errorInfo.getDomain();
                                final String extendedHelp = (String) errorInfo.get("extendedHelp");

                                Logger.log("mun", "livebroadcasts.list GoogleJsonResponseException reason = " + reason);
                                Logger.log("mun", "livebroadcasts.list GoogleJsonResponseException message = " + message);
                                Logger.log("mun", "livebroadcasts.list GoogleJsonResponseException domain = " + domain);
                                Logger.log("mun", "livebroadcasts.list GoogleJsonResponseException extendedHelp = " + extendedHelp);

                                if ("liveStreamingNotEnabled".equals(reason)) {

                                }
                            }
                        }
                    } catch (IOException io) {
                        Logger.log("mun", "livebroadcasts.list IOException = " + io.toString());
                    } catch (final Throwable t) {
                        Logger.log("mun", "livebroadcasts.list Throwable = " + t.getMessage());
                    }

                }catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
                    Logger.log("mun", "GooglePlayServicesAvailabilityIOException ");
                    showPlayServicesError(availabilityException.getConnectionStatusCode());
                    passed = false;
                } catch (UserRecoverableAuthIOException userAuthException) {
                    Logger.log("mun", "UserRecoverableAuthIOException ");
                    // The recovery screen's result comes back with authRecoveryRequestCode and
                    // re-enters through restoreAccount, so the account stays and the screen stays
                    // open.
                    startActivityForResult(userAuthException.getIntent(), authRecoveryRequestCode);
                    passed = false;
                    // The return also skips writing the flags, clearing the account and finishing,
                    // so the recovery result can resume the flow.
                    return;
                } catch (IOException e) {
                    Logger.log("mun", "IOException :"+e.toString());
                    passed = false;
                } catch (UserRecoverableAuthException recoverableException) {
                    Logger.log("mun", "UserRecoverableAuthException ");
                    // Same recovery path for the auth exception getToken raises directly rather
                    // than wrapped in an I/O exception.
                    startActivityForResult(recoverableException.getIntent(), authRecoveryRequestCode);
                    passed = false;
                    return;
                } catch (GoogleAuthException authEx) {
                    Logger.log("mun", "GoogleAuthException :"+authEx.toString());
                    passed = false;
                } catch (final Exception cancelled) {
                    Logger.log("mun", "Exception :"+cancelled.toString());
                    passed = false;
                }

                // Written on every path that reaches here, failed or not, so a failure stores
                // whatever was set before it and false for anything not yet checked.
                PrefsUtil.setBooleanPref(activity, "permission_stream",stream);
                PrefsUtil.setBooleanPref(activity, "permission_channel",hasChannel);
                PrefsUtil.setBooleanPref(activity, "permission_video_long",longUploads);
                PrefsUtil.setBooleanPref(activity, "permission_channel_public",channelPublic);

                // On failure the saved account is cleared so the next launch of this screen signs
                // in again instead of retrying the same account.
                if(!passed){
                    SetApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(),R.string.wait_action,Toast.LENGTH_SHORT).show();
                        }
                    });
                    PrefsUtil.setStringPref(activity, "account","");
                }
                // The screen closes after every completed check; only the recovery returns above
                // keep it open.
                finish();
            }
        });
    }

    public void showPlayServicesError(final int connectionCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called from the background check, so the dialog is built on the UI thread; its
                // result arrives in onActivityResult with playServicesRequestCode.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionCode, GoogleLoginActivity.this.activity, playServicesRequestCode);
                dialog.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission code returns here after the settings screen opened from
        // onRequestPermissionsResult, so the permission is checked again: granted continues,
        // denied ends the screen with a message.
        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.hasPermission(getActivity(),"android.permission.GET_ACCOUNTS")) {
                initCredential();
            } else {
                Toast.makeText(activity,R.string.login_err_msg,Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == signInRequestCode) {
            if (resultCode == RESULT_OK) {
                // Extras from the sign-in result seed the account name; the signed-in account read
                // below replaces it when it can be read.
                String mKeyAuthAccount = data.getExtras().getString("authAccount");
                String mKeyAuthToken = data.getExtras().getString("authtoken");
                if (!TextUtils.isEmpty(mKeyAuthToken)) {
                    authToken = mKeyAuthToken;
                }
                if (!TextUtils.isEmpty(mKeyAuthAccount)) {
                    authAccount = mKeyAuthAccount;
                }

                Logger.log("mun", "onActivityResult KEY_AUTHTOKEN - " + maskSecret(mKeyAuthToken));
                Logger.log("mun", "onActivityResult RC_SIGN_IN - " + mKeyAuthAccount);
                try {
                    // Any failure in reading the account is ignored, so the extras value, if any,
                    // is still used below; with no name at all the screen says so and closes.
                    GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                    // On success the account's own name overrides the extras value, and its photo
                    // and display name are stored when present.
                    mKeyAuthAccount = account.getAccount().name;
                    if (account.getPhotoUrl() != null) {
                        PrefsUtil.setStringPref(activity, "permission_thumnail", account.getPhotoUrl().toString());
                    }
                    if (account.getDisplayName() != null) {
                        PrefsUtil.setStringPref(activity, "permission_name", account.getDisplayName());
                    }

                    Logger.log("mun", "getDisplayName : " + account.getDisplayName());
                    Logger.log("mun", "getEmail : " + account.getEmail());
                    Logger.log("mun", "getAccount().name : " + account.getAccount().name);
                    Logger.log("mun", "getId : " + account.getId());
                    Logger.log("mun", "getIdToken : " + maskSecret(account.getIdToken()));
                    Logger.log("mun", "getGivenName : " + account.getGivenName());
                    Logger.log("mun", "getFamilyName : " + account.getFamilyName());
                    Logger.log("mun", "getServerAuthCode : " + maskSecret(account.getServerAuthCode()));
                    Logger.log("mun", "getPhotoUrl().toString() : " + account.getPhotoUrl().toString());

                } catch (Exception e) {

                }

                // The name is saved before the check so initCredential can resume from it on a
                // later launch; fetchChannelInfo clears it again if the check fails.
                if (!TextUtils.isEmpty(mKeyAuthAccount)) {
                    accountName = mKeyAuthAccount;
                    PrefsUtil.setStringPref(activity, "account", accountName);
                    fetchChannelInfo();
                } else {
                    Toast.makeText(activity, R.string.wait_action, Toast.LENGTH_SHORT).show();
                    finish();
                }

            } else {

                // A cancelled or failed sign-in closes the screen without a message.
                Logger.log("mun", "onActivityResult RC_SIGN_IN - fail");
                finish();
            }
        }

        // After the Play services dialog, success resumes through restoreAccount; otherwise
        // checkPlayServices runs again and shows the dialog once more while the problem is still
        // user-recoverable.
        if (requestCode == playServicesRequestCode) {
            if (resultCode == RESULT_OK) {
                String mKeyAuthAccount = data.getExtras().getString("authAccount");
                String mKeyAuthToken = data.getExtras().getString("authtoken");
                if (!TextUtils.isEmpty(mKeyAuthToken)) {
                    authToken = mKeyAuthToken;
                }
                if (!TextUtils.isEmpty(mKeyAuthAccount)) {
                    authAccount = mKeyAuthAccount;
                }

                Logger.log("mun", "REQUEST_GOOGLE_PLAY_SERVICES KEY_AUTHTOKEN - " + maskSecret(mKeyAuthToken));
                Logger.log("mun", "REQUEST_GOOGLE_PLAY_SERVICES RC_SIGN_IN - " + mKeyAuthAccount);

                restoreAccount();
            } else {
                checkPlayServices();
            }
        }

        // Return from the consent screen launched by fetchChannelInfo; on success restoreAccount
        // finds the account already selected and reruns the check with a new token request.
        if (requestCode == authRecoveryRequestCode) {
            if (resultCode == RESULT_OK) {
                String mKeyAuthAccount = data.getExtras().getString("authAccount");
                String mKeyAuthToken = data.getExtras().getString("authtoken");
                long mKeyAuthTokenTime = data.getExtras().getLong("lastAuthenticatedTime");
                long mKeyAuthTokenResponse = data.getExtras().getLong("accountAuthenticatorResponse");
                if (!TextUtils.isEmpty(mKeyAuthToken)) {
                    authToken = mKeyAuthToken;
                }
                if (!TextUtils.isEmpty(mKeyAuthAccount)) {
                    authAccount = mKeyAuthAccount;
                }

                Logger.log("mun", "REQUEST_GOOGLE_PLAY_SERVICES KEY_AUTHTOKEN - " + maskSecret(mKeyAuthToken));
                Logger.log("mun", "REQUEST_GOOGLE_PLAY_SERVICES RC_SIGN_IN - " + mKeyAuthAccount);
                Logger.log("mun", "REQUEST_GOOGLE_PLAY_SERVICES KEY_AUTHTOKEN_TIME - " + mKeyAuthTokenTime);
                Logger.log("mun", "REQUEST_GOOGLE_PLAY_SERVICES KEY_AUTHTOKEN_RESPONSE - " + mKeyAuthTokenResponse);

                restoreAccount();
            } else {
                checkPlayServices();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_login);
        activity = this;

        getSupportActionBar().hide();

        // Runtime permissions exist from API 23; older versions grant GET_ACCOUNTS at install, so
        // they go straight to initCredential.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestPermission(getActivity(), "android.permission.GET_ACCOUNTS", permissionRequestCode, new PermissionUtils.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    initCredential();
                }

                @Override
                public void onShowRationale(Runnable runnable) {
                    // The rationale step is passed through at once, so the request goes ahead
                    // without an explanation being shown.
                    runnable.run();
                }
            });
        } else {
            initCredential();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Denial offers a dialog whose OK opens app settings with permissionRequestCode, so
            // returning from settings lands in onActivityResult. An empty result array, as for an
            // interrupted request, matches neither branch and does nothing.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.login_err_msg2)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                PermissionUtils.openAppSettings(getActivity(), permissionRequestCode);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                dialog.create().show();
            } else if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCredential();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Keeps credentials out of the log while still showing whether one was present.
    private static String maskSecret(String secret) {
        // For example, null stays null, an empty string stays empty, and any other value, whatever
        // its length, becomes "***".
        return TextUtils.isEmpty(secret) ? secret : "***";
    }
}
