/*
 * Runs a live broadcast through the YouTube Data API for one signed-in account. It checks whether
 * the channel can stream, creates a broadcast and an RTMP stream and binds them, moves the
 * broadcast through testing to live, polls its chat and view counts, and completes it at the end.
 * One shared instance from getOrCreate holds the client, token, session and broadcast fields,
 * which these steps read and write from worker threads, timer threads and the main thread.
 * createBroadcast must succeed first, since only it fills session; beginTesting then chains the
 * testing and live transitions, retrying a failed step every 400 ms while handler is set.
 * endSession clears handler and then, asynchronously, completes the broadcast and drops the
 * session, client and token.
 */
package com.pelrerel.cast.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelStatus;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.ThumbnailSetResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoStatus;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.model.VideoItem;
import com.pelrerel.cast.prefs.PrefsUtil;
import common.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;

public class YouTubeLiveManager {
    /**
     * OAuth scopes passed to usingOAuth2, both by the instance credential and by the separate
     * credential built in checkLiveEligibility.
     */
    public static final String[] SCOPES = {"profile", "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.upload", "https://www.googleapis.com/auth/youtubepartner"};
    /**
     * Preference key under which transitionToLive saves the broadcast id, written only after the
     * live transition succeeds.
     */
    public static String lastBroadcastIdKey = "last_broadcastid";
    /**
     * Null until the first getOrCreate call, and null again after release.
     */
    private static YouTubeLiveManager instance = null;
    /**
     * Receives the events of createBroadcast and of the live transition. Every call site checks it
     * for null first, so a manager without a listener still runs the whole chain.
     */
    LiveEventListener listener;
    /**
     * Counts testing attempts since beginTesting last reset it to zero. liveRetryCount below
     * counts live attempts in the same way and is reset by startLiveTransition.
     */
    int testRetryCount = 0;
    int liveRetryCount = 0;
    /**
     * Built in createBroadcast, or in a listing method when none exists yet, and set to null by
     * completeAndReset. While it is null, the privacy, delete and complete methods hit the
     * exception inside their try block and return false.
     */
    YouTube youTube;
    /**
     * Created on the thread that calls createBroadcast. Transition retries are posted on it, and
     * each retry checks it first, so setting it to null in endSession or release stops further
     * retries.
     */
    Handler handler;
    /**
     * Each request initializer reads this field when a request is built, not when the client is
     * built. A token fetched later by another method therefore also applies to a client that
     * already exists.
     */
    String accessToken = "";
    Context context;
    /**
     * Read once from the "account" preference in initCredential. An empty value makes
     * createBroadcast return silently and makes both listing methods call onError.
     */
    String accountName = "";
    /**
     * Privacy value given to createBroadcast. completeAndReset applies it again before it
     * completes the broadcast, and then resets it to "".
     */
    String privacyStatus = "";
    /**
     * Set only at the end of a createBroadcast run in which the broadcast insert, the stream
     * insert and the bind all succeeded. The chat, thumbnail, view-count and transition methods
     * return early while it is null.
     */
    ChatDetails session;
    GoogleAccountCredential credential;
    /**
     * Request object built for the last broadcast insert in createBroadcast. It is not the
     * server's response, and completeAndReset clears it.
     */
    LiveBroadcast broadcast;
    /**
     * Title given to both the broadcast and the stream in createBroadcast: either the description
     * passed in or the generated default.
     */
    String title = "";

    /**
     * Builds the credential and reads the account name without any network call. The account is
     * selected on the credential only later, by each method that uses it.
     */
    public YouTubeLiveManager(Context context) {
        this.context = context;
        this.initCredential();
    }

    /**
     * Can return null, both before any getOrCreate call and after release.
     */
    public static YouTubeLiveManager getInstance() {
        return instance;
    }

    /**
     * Only the context passed on the first call is kept. Later calls return the same instance and
     * ignore their argument, until release clears it.
     */
    public static YouTubeLiveManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new YouTubeLiveManager(context);
        }
        return instance;
    }

    /**
     * Formats in the default time zone and locale and drops milliseconds, so a value ending at
     * 12:00:00.999 prints as 12:00:00. If formatting throws, the plain digits of timestampMs are
     * returned instead.
     */
    public static String formatTimestamp(long timestampMs) {
        String timestamp = "";
        try {
            // Fallback value kept if anything below throws.
            timestamp = "" + timestampMs;
            Date date = new Date();
            date.setTime(timestampMs);
            timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (Exception exception) {
        }
        return timestamp;
    }

    /**
     * The broadcast id is used as a video id. The request asks only for the activeLiveChatId field
     * and returns the first non-empty id among the items, or null when none has one. IOExceptions
     * from the request reach the caller.
     */
    static String findActiveChatId(YouTube youTube, String broadcastId) throws IOException {
        List<Video> videoList =
                youTube
                        .videos()
                        .list("liveStreamingDetails")
                        .setFields("items/liveStreamingDetails/activeLiveChatId")
                        .setId(broadcastId)
                        .execute()
                        .getItems();
        for (Video video : videoList) {
            String chatId = video.getLiveStreamingDetails().getActiveLiveChatId();
            if (chatId != null && !chatId.isEmpty()) {
                return chatId;
            }
        }
        return null;
    }

    /**
     * Used by createBroadcast to turn the shifted Calendar into the scheduled start and end Dates.
     */
    public static Date toDate(Calendar calendar) {
        return calendar.getTime();
    }

    /**
     * Builds its own credential and client, separate from the shared instance, so it works before
     * getOrCreate. With no stored account it calls onFailure at once on the calling thread;
     * otherwise it does its network work inside the runnable given to runInBackground and reports
     * through runOnMainThread.
     */
    public static void checkLiveEligibility(final Context context, final ChannelCheckCallback callback) {
        // 계정 정보 확인
        String account = PrefsUtil.getStringPref(context, "account");
        if (TextUtils.isEmpty(account)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // Google API 클라이언트 설정
        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(YouTubeLiveManager.SCOPES));
        // The backoff lets getToken retry failed token requests with growing delays before it
        // gives up.
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(account);
        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                // All four flags start false, and each turns true only on a success path. Any
                // exception reaching the outer catch resets all four to false.
                boolean streamingEnabled = false;
                boolean longUploadsAllowed = false;
                boolean hasChannel = false;
                boolean channelPublic = false;
                try {
                    // getToken blocks while it fetches a token. A failure here jumps to the outer
                    // catch, so the caller gets onFailure.
                    final String token = credential.getToken(); //token 구하기
                    YouTube youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setApplicationName("SnackCast")
                            .setHttpRequestInitializer(new HttpRequestInitializer() {
                                @Override
                                public void initialize(HttpRequest request)
                                        throws IOException {
                                    // Sets the bearer header from the captured token, then lets
                                    // the credential initialize the same request.
                                    request.getHeaders().setAuthorization(
                                            "Bearer " + token);
                                    credential.initialize(request);
                                }
                            })
                            .build();

                    YouTube.Channels.List channelRequest = youTube.channels().list("id, contentDetails, status");
                    // put adds the token as an access_token query parameter, in addition to the
                    // header.
                    channelRequest.put("access_token", token);
                    ChannelListResponse channelResult = channelRequest.setMine(true).execute();
                    if (channelResult != null) {
                        List<Channel> channelsList = channelResult.getItems();
                        // hasChannel means the account owns at least one channel, and that the
                        // response carried a non-null item list.
                        if (channelsList != null && channelsList.size() > 0) {
                            hasChannel = true;
                        }

                        for (Channel c : channelsList) {
                            Logger.log("jdoe",c.toString());
                            ChannelStatus channelStatus = c.getStatus();
                            String privacyStatus = channelStatus.getPrivacyStatus();
                            String longUploadsStatus = channelStatus.getLongUploadsStatus();
                            // longUploadsAllowed and channelPublic take the value from the last
                            // channel in the list; a channel whose status field is empty leaves the
                            // earlier value in place.
                            if (!TextUtils.isEmpty(longUploadsStatus)) {
                                if (!"allowed".equals(longUploadsStatus)) {
                                    longUploadsAllowed = false;
                                }
                                else {
                                    longUploadsAllowed = true;
                                }
                            }
                            if (!TextUtils.isEmpty(privacyStatus)) {
                                if(!"public".equals(privacyStatus)){
                                    channelPublic = false;
                                }
                                else {
                                    channelPublic = true;
                                }
                            }
                        }

                        try {
                            // Used only as a probe: success alone proves that streaming works for
                            // the account, so only the id part is requested.
                            YouTube.LiveBroadcasts.List liveQuery = youTube.liveBroadcasts().list("id");
                            liveQuery.put("access_token", token);
                            // streamingEnabled becomes true only when the broadcast list call
                            // succeeds; the list content itself is not inspected.
                            try {
                                LiveBroadcastListResponse list = liveQuery.setMine(true).execute();
                                if(list != null) {
                                    List<LiveBroadcast> liveList = list.getItems();
                                }
                                streamingEnabled = true;
                            }
                            catch(GoogleJsonResponseException e) {
                                try {
                                    // Only a 403 whose error reasons include
                                    // liveStreamingNotEnabled is singled out. streamingEnabled
                                    // starts false, so every error path here, including the empty
                                    // Throwable catch, leaves it false.
                                    if (e.getDetails().getCode() == HTTP_FORBIDDEN) {
                                        for (GoogleJsonError.ErrorInfo info : e.getDetails().getErrors()) {
                                            String reason = info.getReason();
                                            String message = info.getMessage();
                                            String location = info.getDomain();
                                            String helpUrl = (String) info.get("extendedHelp");
                                            if("liveStreamingNotEnabled".equals(reason)) {
                                                streamingEnabled = false;
                                            }
                                        }
                                    }
                                }
                                catch(Exception exception) {
                                    streamingEnabled = false;
                                }
                            }
                            catch(Throwable throwable) {

                            }
                        }
                        catch(Exception exception) {
                            streamingEnabled = false;
                        }
                    }
                }
                catch(Exception exception) {
                    longUploadsAllowed = false;
                    hasChannel = false;
                    channelPublic = false;
                    streamingEnabled = false;
                }

                // All four checks must pass. onResult is therefore only ever called with four true
                // values, and any failing check produces onFailure with no detail about which one
                // failed.
                boolean result = streamingEnabled && hasChannel && longUploadsAllowed && channelPublic;
                Runnable runnable;
                if(!result){
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null) {
                                callback.onFailure();
                            }
                        }
                    };
                }
                else {
                    // Copies the flags into final locals so that the anonymous Runnable can
                    // capture them.
                    final boolean resultFinal1 = streamingEnabled;
                    final boolean resultFinal2 = longUploadsAllowed;
                    final boolean resultFinal3 = hasChannel;
                    final boolean resultFinal4 = channelPublic;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null) {
                                callback.onResult(resultFinal1, resultFinal2, resultFinal3, resultFinal4);
                            }
                        }
                    };
                }
                SetApplication.runOnMainThread(runnable);
            }
        });
    }

    /**
     * Runs one polling round. It waits delay ms on a fresh Timer, fetches one page of messages
     * from pageToken, hands each one to the listener, fetches view counts, and schedules the next
     * round. The chain ends when a round throws, or when a later round finds the session or client
     * cleared.
     */
    private void pollChatMessages(ChatListener listener, final String liveChatId, final String pageToken, long delay) {
        String message;

        // The live chat id is set in createBroadcast; without it there is no chat to poll.
        if ((youTube == null) || (session == null) || TextUtils.isEmpty(session.getLiveChatId())) {
            return;
        }
        // delay is in milliseconds, so a delay of 2500 logs "Getting chat messages in 2.500
        // seconds...".
        message = String.format("Getting chat messages in %1$.3f seconds...", delay * 0.001);
        Logger.log("jdoe", message);

        // Every round creates a new Timer; its one task cancels it, so its thread ends after the
        // round.
        final Timer timer = new Timer();
        final ChatListener finalListener = listener;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling first ends this Timer's thread after the task, since each round
                // schedules its follow-up on a new Timer.
                timer.cancel();
                try {
                    Logger.log("jdoe", "message go!");
                    // The field mask limits the response to the author details, the listed snippet
                    // fields, the next page token and the polling interval. Nothing outside it can
                    // be read from the response.
                    LiveChatMessageListResponse response = youTube.liveChatMessages()
                            .list(liveChatId, "snippet, authorDetails")
                            .setPageToken(pageToken)
                            .setFields("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,fanFundingEventDetails,superChatDetails,superStickerDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                            .execute();
                    List<LiveChatMessage> messages = response.getItems();
                    // Each message runs in its own try block, so a message missing its author or
                    // published time is skipped and the rest of the page is still delivered.
                    for (int i = 0; i < messages.size(); i++) {
                        LiveChatMessage message = messages.get(i);
                        LiveChatMessageSnippet snippet = message.getSnippet();
                        ChatMessage chatMessage = new ChatMessage();

                        try {
                            chatMessage.setMessage(snippet.getDisplayMessage());

                            chatMessage.setNickname(message.getAuthorDetails().getDisplayName());
                            chatMessage.setAvatarUrl(message.getAuthorDetails().getProfileImageUrl());
                            chatMessage.setTimestamp(snippet.getPublishedAt().getValue());

                            // Collects amount strings in this order: fan funding, super chat,
                            // super sticker, joined by newlines. For example, a super chat "A"
                            // with a sticker "B" gives "A\nB". A message with none of them leaves
                            // superChat unset.
                            String superInfo = "";

                            // A getter for details the message lacks returns null. The call on it
                            // then throws, is caught, and only that kind of amount is skipped.
                            try {
                                String superChatDetails = snippet.getFanFundingEventDetails().getAmountDisplayString();
                                if (!TextUtils.isEmpty(superChatDetails)) {
                                    superInfo = superInfo + superChatDetails;
                                }
                            }
                            catch (Exception ex) {}

                            try {
                                String superChatDetails = snippet.getSuperChatDetails().getAmountDisplayString();
                                if (!TextUtils.isEmpty(superInfo) && !TextUtils.isEmpty(superChatDetails)) {
                                    superInfo += "\n";
                                }
                                if (!TextUtils.isEmpty(superChatDetails)) {
                                    superInfo += superChatDetails;
                                }
                            }
                            catch (Exception ex) {}
                            try {
                                String superChatDetails = snippet.getSuperStickerDetails().getAmountDisplayString();
                                if (!TextUtils.isEmpty(superInfo) && !TextUtils.isEmpty(superChatDetails)) {
                                    superInfo += "\n";
                                }
                                if (!TextUtils.isEmpty(superChatDetails)) {
                                    superInfo += superChatDetails;
                                }
                            }
                            catch (Exception ex) {}

                            if (!TextUtils.isEmpty(superInfo)) {
                                chatMessage.setSuperChat(superInfo);
                            }

                            finalListener.onChatMessage(chatMessage);
                        }
                        catch (Exception ex) {}
                    }
                    // Runs synchronously on this Timer thread after the page's messages, so each
                    // round delivers its messages before its view count.
                    fetchViewCounts(finalListener);

                    // The next page token continues after the last message delivered, and the
                    // delay is the polling interval the server asked for.
                    pollChatMessages(finalListener, liveChatId, response.getNextPageToken(), response.getPollingIntervalMillis());
                }
                catch (Throwable t) {
                    System.err.println("Throwable: " + t.getMessage());
                    t.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Each step has its own try block, so with no instance both steps fail quietly and instance
     * simply stays null. Afterwards getOrCreate builds a fresh manager.
     */
    public static void release() {
        try {
            instance.handler = null;
        }
        catch (Exception ex) {}
        try {
            instance.endSession();
        }
        catch (Exception ex) {}
        instance = null;
    }

    /**
     * Asks to move the broadcast to "testing". On failure it retries itself after 400 ms for as
     * long as handler is set. On success it hands over to startLiveTransition through
     * runOnMainThread.
     */
    private void transitionToTesting(final String broadcastId, final String thumbnailUrl) {
        //liveBroadcasts.status/lifeCycleStatus가 testing 가능
        testRetryCount++;
        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {

                boolean result = true;
                try {
                    // The returned broadcast is not read. Only whether execute throws decides the
                    // outcome.
                    YouTube.LiveBroadcasts.Transition transition = youTube.liveBroadcasts().transition("testing", broadcastId, "snippet,status,contentDetails");
                    transition.put("access_token", accessToken);
                    LiveBroadcast created = transition.execute();
                }
                catch(Exception exception) {
                    result = false;
                }
                try {
                    Logger.log("jdoe", "YoutubeBroadCastLiveTransition_testing=>" + result);
                    if(!result) {
                        // Once endSession or release has set handler to null, a failed attempt
                        // ends the chain silently.
                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    transitionToTesting(broadcastId, thumbnailUrl);
                                }
                            }, 400);
                        }
                        return;
                    }
                }
                catch(Exception exception) {

                }
                if (result) {
                    SetApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            startLiveTransition(broadcastId, thumbnailUrl);
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry point of the live step, and also the retry target used by transitionToLive. Its
     * session check stops retries once completeAndReset has cleared the session, even while
     * handler is still set.
     */
    private void startLiveTransition(String broadcastId, String thumbnailUrl) {
        if (session == null) {
            return;
        }
        liveRetryCount = 0;
        transitionToLive(broadcastId, thumbnailUrl);
    }

    /**
     * Moves the broadcast to "live". On success it stores the broadcast id under
     * lastBroadcastIdKey, refreshes the video info, and reports the thumbnail from the response, or
     * the given one when the response has no high thumbnail.
     */
    private void transitionToLive(final String broadcastId, final String thumbnailUrl) {
        //liveBroadcasts.status/lifeCycleStatus가 live 가능
        liveRetryCount++;

        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Starts as the fallback given by the caller, and is replaced by the response's
                // high thumbnail URL when one is present.
                String url = thumbnailUrl;
                boolean result = true;

                try {
                    YouTube.LiveBroadcasts.Transition transition = youTube.liveBroadcasts().transition("live", broadcastId, "snippet,status,contentDetails");
                    transition.put("access_token", accessToken);
                    LiveBroadcast broadcast = transition.execute();
                    try {
                        url = broadcast.getSnippet().getThumbnails().getHigh().getUrl();
                    } catch (Exception exception) {
                    }
                }
                catch(Exception exception) {
                    result = false;
                }
                try {
                    Logger.log("jdoe", "YoutubeBroadCastLiveTransition_live2=>" + result);
                    if (!result) {
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A retry goes back through startLiveTransition, not
                                    // transitionToTesting. Only the live step is repeated, and the
                                    // session is checked again each time.
                                    startLiveTransition(broadcastId, thumbnailUrl);
                                }
                            }, 400);
                        }
                        return;
                    }
                    // Saved only after a successful live transition, so the preference never holds
                    // a broadcast that failed to go live here.
                    PrefsUtil.setStringPref(context, lastBroadcastIdKey, broadcastId);
                }
                catch (Exception exception) {

                }
                if (result) {
                    // Runs synchronously before the thumbnail callback is posted, so the session's
                    // title and thumbnail are refreshed first.
                    refreshCurrentVideo();
                    final String resultUrl = url;
                    SetApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onThumbnailUrl(resultUrl);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The account name is read only here. A later change to the preference is not seen by this
     * instance, though checkLiveEligibility reads it afresh on each call.
     */
    private void initCredential() {
        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(YouTubeLiveManager.SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        accountName = PrefsUtil.getStringPref(context, "account");
    }

    /**
     * Runs in the background and returns at once. It applies the stored privacy again, transitions
     * the broadcast to complete, and then clears the state. Each network step fails quietly when
     * its inputs are missing.
     */
    private void completeAndReset() {
        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                // setCurrentPrivacy makes no request when the session is null, and
                // setBroadcastPrivacy rejects the "" that privacyStatus holds before
                // createBroadcast sets it.
                setCurrentPrivacy(privacyStatus);
                try {
                    // With no session this throws, the error is ignored and the state is still
                    // cleared.
                    YouTube.LiveBroadcasts.Transition transition = youTube.liveBroadcasts().transition("complete", session.getBroadcastId(), "snippet,status,contentDetails");
                    transition.put("access_token", accessToken);
                    LiveBroadcast created = transition.execute();
                } catch (Exception exception) {

                }
                // The fields are cleared even when both calls above failed. A later
                // createBroadcast rebuilds the client and the session.
                session = null;
                youTube = null;
                accessToken = "";
                broadcast = null;
                privacyStatus = "";
            }
        });
    }

    /**
     * Keeps one listener at a time. A second call replaces the first, and null silences every
     * event.
     */
    public void setListener(LiveEventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts polling at once, with delay 0 and no page token, on the session's live chat id.
     */
    public void startChatPolling(ChatListener listener) {
        if ((youTube == null) || (session == null) || TextUtils.isEmpty(session.getLiveChatId())) {
            return;
        }
        pollChatMessages(listener, session.getLiveChatId(), null, 0);
    }

    /**
     * Uploads the file as the broadcast thumbnail, synchronously, on the calling thread, so it
     * must not be called on the main thread. A ".jpg" file is declared as JPEG, any other as PNG.
     */
    public void uploadThumbnail(File file) {
        if ((youTube == null) || (session == null) || TextUtils.isEmpty(session.getLiveChatId())) {
            return;
        }
        // try-with-resources closes the file stream whether or not the upload succeeds.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            InputStreamContent mediaContent =
                    new InputStreamContent(file.getName().endsWith(".jpg") ? "image/jpeg" : "image/png", in);
            // Sets the declared length from the file size, so the upload reports the full content
            // length up front.
            mediaContent.setLength(file.length());
            YouTube.Thumbnails.Set set = youTube.thumbnails().set(session.getBroadcastId(), mediaContent);
            ThumbnailSetResponse response = set.execute();
        }
        catch (Exception exception) {
            Logger.log("jdoe", "thumbnails: " + exception.toString());
        }
    }

    /**
     * Loads one page, of up to 20, of the account's broadcasts that are not complete, as
     * VideoItems. A missing account or a failed account selection calls onError at once. A failure
     * after that still calls onLoaded, with the items gathered so far and an empty third argument.
     */
    public void listBroadcasts(final String pageToken, final String playlistId, final BroadcastListCallback callback) {
        if (TextUtils.isEmpty(accountName)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        try {
            // Selecting the account can throw, which is reported as onError before any background
            // work starts.
            credential.setSelectedAccountName(accountName);
        } catch (Exception exception) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VideoItem> videos = new ArrayList<>();
                String nextPageToken = "";
                try {
                    // A fresh token is fetched on every call and stored in the shared field that
                    // every client's initializer reads.
                    accessToken = credential.getToken(); //token 구하기
                    Logger.log("jdoe", "token acquired");
                    // Reuses an existing client, for example one from createBroadcast, and builds
                    // one only when none exists.
                    if (youTube == null) {
                        youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                                .setApplicationName("SnackCast")
                                .setHttpRequestInitializer(new HttpRequestInitializer() {
                                    @Override
                                    public void initialize(HttpRequest request)
                                            throws IOException {
                                        request.getHeaders().setAuthorization(
                                                "Bearer " + accessToken);
                                        credential.initialize(request);
                                    }
                                })
                                .build();
                    }

                    YouTube.LiveBroadcasts.List broadcastRequest = youTube.liveBroadcasts().list("id,snippet,status,contentDetails");
                    broadcastRequest = broadcastRequest.setMine(true).setMaxResults(20l);
                    if (!TextUtils.isEmpty(pageToken)) {
                        broadcastRequest.setPageToken(pageToken);
                    }

                    LiveBroadcastListResponse broadcastResult = broadcastRequest.execute();
                    // Returned to the callback unchanged. Passing it back as pageToken loads the
                    // following page.
                    nextPageToken = broadcastResult.getNextPageToken();
                    List<LiveBroadcast> broadcasts = broadcastResult.getItems();
                    // Each broadcast runs in its own try block. One missing a snippet, publish
                    // time, high thumbnail or status is logged and left out.
                    for (LiveBroadcast c : broadcasts) {
                        Logger.log("jdoe", "for ... ");
                        try {
                            String snippetTitle = c.getSnippet().getTitle();

                            Logger.log("jdoe", "title ... " + snippetTitle);
                            long publishedAt = c.getSnippet().getPublishedAt().getValue();
                            String thumbnail = c.getSnippet().getThumbnails().getHigh().getUrl();
                            String id = c.getId();
                            String status = c.getStatus().getLifeCycleStatus();
                            // Skipping completed broadcasts means a page can hold fewer than 20
                            // items even when more pages follow.
                            if(status.equals("complete")) {
                                continue;
                            }
                            VideoItem pItem = new VideoItem();
                            pItem.setTitle(snippetTitle);
                            pItem.setThumbnailUrl(thumbnail);
                            pItem.setPrivacyStatus(c.getStatus().getPrivacyStatus());
                            pItem.setImageUrl(thumbnail);
                            pItem.setPublishedAt(publishedAt);
                            pItem.setVideoId(id);
                            pItem.setLink("https://www.youtube.com/watch?v=" + id);
                            pItem.setStatus(status);
                            videos.add(pItem);
                        } catch (Exception exception) {
                            Logger.log("jdoe", "for ... " + exception.toString());
                        }
                    }
                } catch (Exception exception) {
                    Logger.log("jdoe", "videoList ... " + exception.toString());
                }

                final String resultPage = nextPageToken;

                SetApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(videos, resultPage, "");
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates a broadcast, creates an RTMP stream, binds them, and optionally uploads a thumbnail,
     * all in the background. On success it fills session and starts the testing chain. Without an
     * account it returns with no callback at all.
     */
    public void createBroadcast(String description, final String privacy, final String format, final File file) {
        if (TextUtils.isEmpty(accountName)) {
            return;
        }
        if (TextUtils.isEmpty(description)) {
            // An empty description becomes "Live .. " followed by the current time from
            // formatTimestamp.
            description = "Live .. " + formatTimestamp(System.currentTimeMillis());
        }

        try {
            title = description;
            credential.setSelectedAccountName(accountName);
            if(listener != null) {
                // onStart is called synchronously on the caller's thread, before any network work
                // begins.
                listener.onStart();
            }
        } catch (Exception exception) {
            if(listener != null) {
                listener.onFailure(exception.toString());
            }
        }
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread.
        handler = new Handler();
        Logger.log("jdoe", "getBroadcastRtmpAdress720p start");
        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Each local stays empty or false until its step succeeds. The final checks read
                // only these locals.
                boolean isLive;
                LiveStream stream;
                String broadcastId, streamName, streamUrl, backupStreamUrl, streamId, boundStreamId;
                isLive = false;
                stream = null;
                broadcastId = "";
                streamName = "";
                streamUrl = "";
                backupStreamUrl = "";
                streamId = "";
                boundStreamId = "";
                boolean streamBind = false;
                try {
                    // broadcast생성
                    accessToken = credential.getToken(); //token 구하기
                    Logger.log("jdoe", "token acquired");
                    youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setApplicationName("SnackCast")
                            .setHttpRequestInitializer(new HttpRequestInitializer() {
                                @Override
                                public void initialize(HttpRequest request)
                                        throws IOException {
                                    request.getHeaders().setAuthorization(
                                            "Bearer " + accessToken);
                                    credential.initialize(request);
                                }

                            })
                            .build();

                    try {
                        broadcast = new LiveBroadcast();
                        LiveBroadcastStatus status = new LiveBroadcastStatus();
                        LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
                        LiveBroadcastContentDetails details = new LiveBroadcastContentDetails();
                        MonitorStreamInfo streamInfo = new MonitorStreamInfo();
                        // Turns on the monitor stream with zero broadcast delay.
                        streamInfo.setBroadcastStreamDelayMs(0l);
                        streamInfo.setEnableMonitorStream(true);
                        details.setMonitorStream(streamInfo);
                        // These content details are set by name through put, as generic fields of
                        // the request object.
                        details.put("enableLowLatency", false);
                        details.put("enableDvr", false);
                        details.put("latencyPreference", "ultraLow");
                        broadcast.setContentDetails(details);

                        snippet.setTitle(title);
                        try {
                            snippet.setDescription(SetApplication.getAppResources().getString(R.string.app_share_msg));
                        }
                        catch(Exception e) {}
                        // The start is scheduled one minute from now and the end two days after
                        // that. A call at 10:00 gives a start at 10:01 and an end at 10:01 two
                        // days later.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, 1);
                        Date dateStart = toDate(cal);
                        snippet.setScheduledStartTime(new DateTime(dateStart));
                        cal.add(Calendar.DAY_OF_MONTH, 2);
                        Date dateEnd = toDate(cal);
                        snippet.setScheduledEndTime(new DateTime(dateEnd));

                        // The privacy is sent as given, with no check, and kept in privacyStatus
                        // for completeAndReset.
                        status.setPrivacyStatus(privacy);
                        privacyStatus = privacy;

                        broadcast.setStatus(status);
                        broadcast.setSnippet(snippet);

                        YouTube.LiveBroadcasts.Insert broadCastInsert = youTube.liveBroadcasts().insert("id,snippet,status,contentDetails", broadcast);
                        broadCastInsert.put("access_token", accessToken);
                        LiveBroadcast myLiveBroadcast = broadCastInsert.execute();
                        broadcastId = myLiveBroadcast.getId();
                        // The bound stream id from the insert response goes into session, and
                        // beginTesting later passes it as the fallback thumbnail URL.
                        boundStreamId = myLiveBroadcast.getContentDetails().getBoundStreamId();
                        isLive = true;
                    } catch (Exception exception) {
                        isLive = false;
                        Logger.log("jdoe", "my liveBroadcasts==" + exception.toString());
                    }

                    // stream 만들기
                    if (isLive) {
                        try {
                            stream = new LiveStream();
                            CdnSettings cdn = new CdnSettings();
                            LiveStreamSnippet snippet = new LiveStreamSnippet();

                            stream.setKind("youtube#liveStream");


                            // The format is passed through unchanged, and ingestion is fixed to
                            // RTMP.
                            cdn.setFormat(format);
                            cdn.setIngestionType("rtmp");
                            snippet.setTitle(title);
                            stream.setCdn(cdn);
                            stream.setSnippet(snippet);

                            YouTube.LiveStreams.Insert streamInsert = youTube.liveStreams().insert("id,snippet,cdn,status,contentDetails", stream);
                            streamInsert.put("access_token", accessToken);
                            stream = streamInsert.execute();

                            streamId = stream.getId();
                            // The stream name, the primary address and the backup address from the
                            // ingestion info all go into session, and the success check requires
                            // the first two to be non-blank.
                            streamName = stream.getCdn().getIngestionInfo().getStreamName();
                            streamUrl = stream.getCdn().getIngestionInfo().getIngestionAddress();
                            backupStreamUrl = stream.getCdn().getIngestionInfo().getBackupIngestionAddress();
                        }
                        catch (Exception exception) {
                            isLive = false;
                            Logger.log("jdoe", "my liveBroadcasts==" + exception.toString());
                        }
                    }

                    // 중계하고 있는 라이브와 bind
                    if (isLive && broadcastId != null && !TextUtils.isEmpty(broadcastId) && streamId != null && !TextUtils.isEmpty(streamId)) {
                        YouTube.LiveBroadcasts.Bind bind = youTube.liveBroadcasts().bind(broadcastId, "snippet,status,contentDetails");
                        bind.setStreamId(streamId);
                        bind.put("access_token", accessToken);
                        LiveBroadcast broadcast = bind.execute();
                        streamBind = true;

                        try {
                            // The thumbnail is optional. Its failure is only logged and does not
                            // affect success. The file is deleted only after a successful upload,
                            // and it is always declared as image/png.
                            if (file != null) {
                                InputStreamContent mediaContent =
                                        new InputStreamContent("image/png",
                                                new BufferedInputStream(new FileInputStream(file)));
                                mediaContent.setLength(file.length());

                                YouTube.Thumbnails.Set set = youTube.thumbnails().set(broadcastId, mediaContent);
                                ThumbnailSetResponse response = set.execute();
                                Logger.log("jdoe", "getBroadcastRtmpAdress720p thumnail : ok");
                                file.delete();
                            }
                        }
                        catch (Exception exception) {
                            Logger.log("jdoe", "getBroadcastRtmpAdress720p thumnail : " + exception.toString());
                        }
                    }
                }
                catch (Exception exception) {
                    Logger.log("jdoe", "my liveBroadcasts==" + exception.toString());
                }
                final String errorMsg;
                // The failure branch below tests the exact negation of this condition, so
                // onFailure from this method always receives "no data".
                if (isLive && streamBind && streamUrl != null && !TextUtils.isEmpty(streamUrl.trim()) && streamName != null && !TextUtils.isEmpty(streamName.trim())) {
                    errorMsg = "";
                }
                else {
                    errorMsg = "no data";
                }
                // onStreamCreated is posted whether or not creation succeeded, and ahead of either
                // onLiveReady or onFailure.
                SetApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onStreamCreated();
                        }
                    }
                });
                Runnable runnable;

                if (!isLive || !streamBind || streamUrl == null || TextUtils.isEmpty(streamUrl.trim()) || streamName == null || TextUtils.isEmpty(streamName.trim())) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onFailure(errorMsg);
                            }
                        }
                    };
                }
                else {
                    // The live chat id is null if none is active yet.
                    session = new ChatDetails();
                    try {
                        session.setLiveChatId(findActiveChatId(youTube, broadcastId));
                    }
                    catch(Exception e) {}
                    session.setBroadcastId(broadcastId);
                    session.setBackupStreamUrl(backupStreamUrl);
                    session.setBoundStreamId(boundStreamId);
                    session.setStreamId(streamId);
                    session.setStreamUrl(streamUrl);
                    session.setStreamName(streamName);
                    // Runs on the background thread before onLiveReady is posted, so the session
                    // already carries the video title and thumbnail.
                    refreshCurrentVideo();

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The testing chain starts in the same main-thread runnable, just
                            // before the listener receives the session.
                            beginTesting();
                            if(listener != null) {
                                listener.onLiveReady(session);
                            }
                        }
                    };
                }
                SetApplication.runOnMainThread(runnable);
            }
        });
    }

    /**
     * Returns false without a request when there is no session or privacy is null.
     */
    public boolean setCurrentPrivacy(String privacy) {
        if (session != null && privacy != null) {
            return setBroadcastPrivacy(session.getBroadcastId(),  privacy);
        }
        return false;
    }

    /**
     * Accepts only the exact lowercase values "unlisted", "private" and "public"; "Public" returns
     * false with no request. Otherwise it synchronously updates only the broadcast's status and
     * returns whether that call succeeded.
     */
    public boolean setBroadcastPrivacy(String broadCastId, String privacy) {
        if (privacy == null) {
            return false;
        }
        if (!"unlisted".equals(privacy) && !"private".equals(privacy) && !"public".equals(privacy)) {
            return false;
        }
        try {
            LiveBroadcast resultBroadCast = new LiveBroadcast();
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus(privacy);

            resultBroadCast.setStatus(status);
            resultBroadCast.setId(broadCastId);
            YouTube.LiveBroadcasts.Update uplivebroadcast = youTube.liveBroadcasts().update("id,status", resultBroadCast);
            uplivebroadcast.put("access_token", accessToken);
            LiveBroadcast broadcast = uplivebroadcast.execute();
            return true;
        }
        catch(Exception exception) {
            Logger.log("jdoe", "Exception setLivePrivate: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Synchronous. Each video is reported in its own try block. A missing count turns into the
     * string "null", whose parse throws, so onViewCount is skipped for that video and the error is
     * only logged.
     */
    public void fetchViewCounts(ChatListener listener) {
        try {
            if(session == null || TextUtils.isEmpty(session.getBroadcastId())) {
                return;
            }

            VideoListResponse videoListResponse = youTube.videos().list("liveStreamingDetails,statistics").setFields("items").setId(session.getBroadcastId()).execute();

            List<Video> stats = videoListResponse.getItems();
            for (Video video : stats) {
                try {
                    // The count goes through a string, so a count of 1234 becomes "1234" and then
                    // 1234L.
                    long view = Long.parseLong("" + video.getStatistics().getViewCount());
                    long live = Long.parseLong("" + video.getLiveStreamingDetails().getConcurrentViewers());
                    listener.onViewCount(view, live);
                }
                catch (Exception exception) {
                    Logger.log("jdoe", "getCurrentViewCount 1 : " + exception.toString());
                }
            }
        } catch (Exception exception) {
            Logger.log("jdoe", "getCurrentViewCount 2 : " + exception.toString());
        }
    }

    /**
     * Loads one page, of up to 20, of a playlist's items as VideoItems. With no playlistId it uses
     * the account's uploads playlist. The callback's third argument is the playlist id actually
     * used, so later pages can pass it back. Errors are handled as in listBroadcasts.
     */
    public void listUploads(final String pageToken, final String playlistId, final BroadcastListCallback callback) {
        if (TextUtils.isEmpty(accountName)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        try {
            credential.setSelectedAccountName(accountName);
        } catch (Exception exception) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }


        SetApplication.runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VideoItem> videos = new ArrayList<>();
                String nextPageToken = "";
                String uploadPlayId = "";
                try {
                    accessToken = credential.getToken(); //token 구하기
                    Logger.log("jdoe", "token acquired");
                    if (youTube == null) {
                        youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                                .setApplicationName("SnackCast")
                                .setHttpRequestInitializer(new HttpRequestInitializer() {
                                    @Override
                                    public void initialize(HttpRequest request)
                                            throws IOException {
                                        request.getHeaders().setAuthorization(
                                                "Bearer " + accessToken);
                                        credential.initialize(request);
                                    }

                                })
                                .build();
                    }
                    uploadPlayId = playlistId;


                    // With several channels, the loop keeps overwriting the id, so the uploads
                    // playlist of the last channel wins.
                    if (TextUtils.isEmpty(uploadPlayId)) {
                        ChannelListResponse channels = youTube.channels().list("contentDetails").setMine(true).execute();
                        List<Channel> channelsList = channels.getItems();
                        for (Channel c : channelsList) {
                            uploadPlayId = c.getContentDetails().getRelatedPlaylists().getUploads();
                            Logger.log("jdoe", "upload id ... " + uploadPlayId);
                        }

                    }

                    YouTube.PlaylistItems.List playlistRequest = youTube.playlistItems()
                            .list("id, snippet, contentDetails, status")
                            .setPlaylistId(uploadPlayId)
                            .setMaxResults(20l);
                    if (!TextUtils.isEmpty(pageToken)) {
                        playlistRequest.setPageToken(pageToken);
                    }

                    PlaylistItemListResponse playlistResult = playlistRequest
                            .execute();
                    nextPageToken = playlistResult.getNextPageToken();
                    List<PlaylistItem> playlistItems = playlistResult.getItems();
                    for (PlaylistItem c : playlistItems) {
                        Logger.log("jdoe", "for ... ");
                        try {
                            String snippetTitle = c.getSnippet().getTitle();

                            Logger.log("jdoe", "title ... " + snippetTitle);
                            long publishedAt = c.getSnippet().getPublishedAt().getValue();
                            String thumbnail = c.getSnippet().getThumbnails().getHigh().getUrl();
                            String id = c.getContentDetails().getVideoId();
                            // The item's privacy status goes into status, while the VideoItem's
                            // privacyStatus is set to "" below.
                            String status = c.getStatus().getPrivacyStatus();

                            VideoItem pItem = new VideoItem();
                            pItem.setTitle(snippetTitle);
                            pItem.setThumbnailUrl(thumbnail);
                            pItem.setPrivacyStatus("");
                            pItem.setImageUrl(thumbnail);
                            pItem.setPublishedAt(publishedAt);
                            pItem.setVideoId(id);
                            // Unlike broadcast links, each link also names the playlist it came
                            // from.
                            pItem.setLink("https://www.youtube.com/watch?v=" + id + "&list=" + uploadPlayId);
                            pItem.setStatus(status);
                            videos.add(pItem);

                        } catch (Exception exception) {
                            Logger.log("jdoe", "for ... " + exception.toString());
                        }
                    }
                } catch (Exception exception) {
                    Logger.log("jdoe", "videoList ... " + exception.toString());
                }

                final String resultPage = nextPageToken;
                final String resultList = uploadPlayId;

                SetApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(videos, resultPage, resultList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Synchronous. Returns false for an empty id, or when the client is missing or the call fails,
     * and logs the error message in that case.
     */
    public boolean completeBroadcast(String broadcastId) {
        if (TextUtils.isEmpty(broadcastId)) {
            return false;
        }
        Logger.log("jdoe", "setLiveCompleted start");
        try {
            YouTube.LiveBroadcasts.Transition transition = youTube.liveBroadcasts().transition("complete", broadcastId, "snippet,status,contentDetails");
            transition.put("access_token", accessToken);
            LiveBroadcast created = transition.execute();
            return true;
        }
        catch(Exception exception) {
            Logger.log("jdoe", "Exception setLiveCompleted: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Uses the same three-value rule as setBroadcastPrivacy, but updates a video's status instead
     * of a broadcast's.
     */
    public boolean setVideoPrivacy(String videoId, String privacy) {

        //"public", "private", "unlisted"
        try {
            if (!"unlisted".equals(privacy) && !"private".equals(privacy) && !"public".equals(privacy)) {
                return false;
            }
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus(privacy);

            Video video = new Video();
            video.setStatus(status);
            video.setId(videoId);
            YouTube.Videos.Update update = youTube.videos().update("id,status", video);
            update.put("access_token", accessToken);
            Video updated = update.execute();
            return true;
        } catch (Exception exception) {
            Logger.log("jdoe", "Exception setVideoPrivateStatus: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Only createBroadcast sets session, so this is true only after a successful creation and
     * until completeAndReset clears the fields.
     */
    public boolean isReady() {
        return session != null && youTube != null;
    }

    /**
     * Synchronous. Returns false for an empty id or any failure, with nothing logged.
     */
    public boolean deleteBroadcast(String broadCastId) {
        if (TextUtils.isEmpty(broadCastId)) {
            return false;
        }
        try {
            YouTube.LiveBroadcasts.Delete deleteBroadcast =
                    youTube.liveBroadcasts()
                            .delete(broadCastId);
            deleteBroadcast.put("access_token", accessToken);
            deleteBroadcast.execute();
            return true;
        }
        catch(Exception exception) {
            return false;
        }
    }

    /**
     * Clearing handler stops pending retries at their next check. The completion runs
     * asynchronously, so session and client are still set when this method returns.
     */
    public void endSession() {
        try {
            handler = null;
        }
        catch (Exception ex) {}
        completeAndReset();
    }

    /**
     * Synchronous. Returns false for an empty id or any failure, with nothing logged.
     */
    public boolean deleteVideo(String videoId) {
        if(TextUtils.isEmpty(videoId)) {
            return false;
        }
        try {
            YouTube.Videos.Delete deleteBroadcast =
                    youTube.videos().delete(videoId);
            deleteBroadcast.put("access_token", accessToken);
            deleteBroadcast.execute();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Copies the video's thumbnail URL and title into the session, then rates the broadcast
     * "like". Runs synchronously with network calls.
     */
    public void refreshCurrentVideo() {
        try {
            if(session == null || TextUtils.isEmpty(session.getBroadcastId())) {
                return;
            }

            // Empty thumbnail or title values leave the session's earlier values in place.
            VideoListResponse videoListResponse = youTube.videos().list("id,snippet").setFields("items").setId(session.getBroadcastId()).execute();
            List<Video> stats = videoListResponse.getItems();
            for (Video video : stats) {
                try {
                    String videoThum = video.getSnippet().getThumbnails().getHigh().getUrl();
                    String title = video.getSnippet().getTitle();
                    if(!TextUtils.isEmpty(videoThum)) {
                        session.setThumbnailUrl(videoThum);
                        Logger.log("jdoe", "videoThum : " + videoThum);
                    }
                    if(!TextUtils.isEmpty(title)) {
                        session.setVideoTitle(title);
                        Logger.log("jdoe", "title : " + title);
                    }
                } catch (Exception exception) {
                    Logger.log("jdoe", "getCurrentVideo 1 : " + exception.toString());
                }
            }
        }
        catch (Exception exception) {
            Logger.log("jdoe", "getCurrentVideo 2 : " + exception.toString());
        }

        try {
            // The like request is sent even when the lookup above failed. Its own failure is only
            // logged.
            youTube.videos().rate(session.getBroadcastId(), "like").execute();
        } catch(Exception exception) {
            Logger.log("jdoe", "videos rate : " + exception.toString());
        }
    }

    /**
     * Synchronous, and sends no access_token query parameter, so the bearer header from the
     * client's initializer is its only authorization. Failures go to standard error and are not
     * reported to any listener.
     */
    public void sendChatMessage(String message) {
        if((youTube == null) || (session == null) || TextUtils.isEmpty(session.getLiveChatId())) {
            return;
        }

        try {
            LiveChatMessage liveChatMessage = new LiveChatMessage();
            LiveChatMessageSnippet snippet = new LiveChatMessageSnippet();
            snippet.setType("textMessageEvent");
            snippet.setLiveChatId(session.getLiveChatId());
            LiveChatTextMessageDetails details = new LiveChatTextMessageDetails();
            details.setMessageText(message);
            snippet.setTextMessageDetails(details);
            liveChatMessage.setSnippet(snippet);

            YouTube.LiveChatMessages.Insert liveChatInsert = youTube.liveChatMessages().insert("snippet", liveChatMessage);
            LiveChatMessage response = liveChatInsert.execute();
            System.out.println("Inserted message id " + response.getId());
        }
        catch (GoogleJsonResponseException e) {
            System.err.println("GoogleJsonResponseException code: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
            e.printStackTrace();
        }
        catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());
            e.printStackTrace();
        }
        catch (Throwable t) {
            System.err.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Starts the testing→live chain on the session broadcast. The bound stream id is passed along
     * as the fallback thumbnail URL.
     */
    public void beginTesting() {
        // Returns without starting anything when there is no session, and otherwise resets
        // testRetryCount before the first attempt.
        if(session == null) {
            return;
        }
        testRetryCount = 0;
        transitionToTesting(session.getBroadcastId(), session.getBoundStreamId());
    }

    /**
     * onLoaded is delivered through runOnMainThread, and its third argument is "" for broadcasts.
     * onError is called synchronously on the thread that made the request.
     */
    public interface BroadcastListCallback {
        void onLoaded(ArrayList<VideoItem> videos, String nextPage, String uploadPlayId);
        void onError();
    }

    /**
     * onResult only ever receives four true values. Every other outcome arrives as onFailure.
     */
    public interface ChannelCheckCallback {
        void onResult(boolean streamingEnabled, boolean longUploadsAllowed, boolean hasChannel, boolean channelPublic);
        void onFailure();
    }

    /**
     * When called from pollChatMessages, both methods run on that round's Timer thread, not the
     * main thread.
     */
    public interface ChatListener {
        void onViewCount(long totalViews, long currentViews);
        void onChatMessage(ChatMessage message);

    }

    /**
     * For a createBroadcast run the order is onStart, then onStreamCreated, then onLiveReady or
     * onFailure. After a successful live transition, onThumbnailUrl follows. A failed account
     * selection gives onFailure right after the call.
     */
    public interface LiveEventListener {
        void onStart();
        void onLiveReady(ChatDetails details);
        void onFailure(String error);
        void onStreamCreated();
        void onThumbnailUrl(String url);
    }


}
