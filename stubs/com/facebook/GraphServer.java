// Working replacement for the Facebook Graph API server (it can't be reached here), written from
// the calls FacebookLiveManager makes; state is kept in memory. GraphRequest asks it; login
// (LoginManager) has it issue tokens. Another user (e.g. a viewer who comments) gets a token from
// logIn and sends a GraphRequest with it. Calls answered:
//   GET  {user-id}                  fields=id,name
//   GET  {user-id}/permissions      data: [{permission, status}] from the user's logins
//   POST {user-id}/live_videos      title, description, privacy {"value":...}, published, save_vod
//   GET  {live-video-id}            fields: id, title, description, status, stream_url,
//                                   secure_stream_url, live_views, embed_html (video_id=... or,
//                                   with pluginEmbed, the player plugin's href .../videos%2F{id}%2F&)
//   POST {live-video-id}            end_live_video=true ends it
//   POST {video-id}/comments        message
//   GET  {live-video-id|video-id}/comments   after=cursor; data + paging.cursors.after
// Errors come back as {"error":{message,type,code}} through GraphResponse.getError().
package com.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Answers Graph requests from static in-memory maps, so every user, token, live video and comment
 * lasts only as long as the process. logIn records a user's permissions and issues a token. handle
 * checks that token through caller, routes the path's id and edge in answer, and turns any
 * exception into an error response. createLiveVideo opens a comment list under the new video id. A
 * comments call reaches that list either by the video id or through its live video id.
 */
public class GraphServer
{
    private static final List<String> PRIVACY_VALUES = Arrays.asList("EVERYONE", "ALL_FRIENDS", "FRIENDS_OF_FRIENDS", "CUSTOM", "SELF");
    private static final int PAGE_SIZE = 25;
    /** Which of the two embed players Graph has served goes in embed_html: the player plugin
     *  (plugins/video.php?href=<URL-encoded video link>&...) when set, else video/embed?video_id=. */
    public static boolean pluginEmbed;

    private static class ApiError extends Exception
    {
        final int code;

        ApiError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private static class LiveVideo
    {
        String id, videoId, ownerId, title, description, status, streamKey;
        boolean saveVod;
        /**
         * Nothing here raises live_views, so it always reads 0, unlike Graph, which reports
         * current viewers.
         */
        int liveViews;
    }

    private static class Comment
    {
        String id, fromId, message;
        long time;
    }

    private static final Map<String, String> userNames = new HashMap<String, String>();
    private static final Map<String, Map<String, String>> permissions = new HashMap<String, Map<String, String>>();
    private static final Map<String, AccessToken> tokens = new HashMap<String, AccessToken>();
    private static final Map<String, LiveVideo> liveVideos = new LinkedHashMap<String, LiveVideo>();
    private static final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();
    private static long lastId = 100000000000000L;

    /** Records a login of the user and issues a token holding the user's permissions. */
    public static synchronized AccessToken logIn(String userId, String userName, Set<String> granted, Set<String> declined, long expiresInSeconds)
    {
        if (userName != null || !userNames.containsKey(userId)) {
            userNames.put(userId, userName != null ? userName : "");
        }
        Map<String, String> userPermissions = permissions.get(userId);
        if (userPermissions == null) {
            userPermissions = new LinkedHashMap<String, String>();
            permissions.put(userId, userPermissions);
        }
        for (String permission : granted) {
            userPermissions.put(permission, "granted");
        }
        for (String permission : declined) {
            userPermissions.put(permission, "declined");
        }
        Set<String> grantedNow = new LinkedHashSet<String>();
        Set<String> declinedNow = new LinkedHashSet<String>();
        for (Map.Entry<String, String> entry : userPermissions.entrySet()) {
            (entry.getValue().equals("granted") ? grantedNow : declinedNow).add(entry.getKey());
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId, grantedNow, declinedNow,
                new Date(System.currentTimeMillis() + expiresInSeconds * 1000));
        tokens.put(token.getToken(), token);
        return token;
    }

    static synchronized GraphResponse handle(AccessToken token, String path, Bundle params, HttpMethod method)
    {
        try {
            JSONObject json = answer(caller(token), path.replaceAll("^/+|/+$", "").split("/"), params, method);
            return new GraphResponse(json, null, json.toString());
        } catch (Exception e) {
            int code = e instanceof ApiError ? ((ApiError) e).code : 1;
            String message = e instanceof ApiError ? e.getMessage() : "An unknown error occurred";
            // Every error is typed OAuthException here. Graph also returns other types, such as
            // GraphMethodException for an unsupported request.
            String raw = "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
            return new GraphResponse(null, new FacebookRequestError(message), raw);
        }
    }

    private static String caller(AccessToken token) throws ApiError
    {
        if (token == null) {
            throw new ApiError(104, "An access token is required to request this resource");
        }
        AccessToken issued = tokens.get(token.getToken());
        if (issued == null) {
            throw new ApiError(190, "Invalid OAuth access token");
        }
        if (issued.isExpired()) {
            throw new ApiError(190, "Error validating access token: the session has expired");
        }
        return issued.getUserId();
    }

    private static JSONObject answer(String caller, String[] parts, Bundle params, HttpMethod method) throws Exception
    {
        String id = parts[0];
        String edge = parts.length == 2 ? parts[1] : parts.length == 1 ? "" : null;
        if ("".equals(edge) && method == HttpMethod.GET) {
            JSONObject object = userNames.containsKey(id) ? new JSONObject().put("id", id).put("name", userNames.get(id))
                    : toJson(liveVideo(id, method));
            return fields(object, param(params, "fields"));
        }
        if ("".equals(edge)) {
            LiveVideo video = liveVideo(id, method);
            if (!video.ownerId.equals(caller)) {
                throw new ApiError(200, "Only the owner can change this live video");
            }
            if ("true".equals(param(params, "end_live_video"))) {
                video.status = video.saveVod ? "VOD" : "LIVE_STOPPED";
            }
            return new JSONObject().put("id", video.id);
        }
        if ("permissions".equals(edge) && method == HttpMethod.GET && id.equals(caller)) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String> entry : permissions.get(caller).entrySet()) {
                data.put(new JSONObject().put("permission", entry.getKey()).put("status", entry.getValue()));
            }
            return new JSONObject().put("data", data);
        }
        if ("live_videos".equals(edge) && method == HttpMethod.POST && id.equals(caller)) {
            return createLiveVideo(caller, params);
        }
        if ("comments".equals(edge)) {
            return method == HttpMethod.POST ? postComment(caller, videoId(id, method), params) : listComments(videoId(id, method), params);
        }
        throw unsupported(method, id);
    }

    private static JSONObject createLiveVideo(String caller, Bundle params) throws Exception
    {
        if (!"granted".equals(permissions.get(caller).get("publish_video"))) {
            throw new ApiError(200, "Requires the publish_video permission");
        }
        LiveVideo video = new LiveVideo();
        video.description = param(params, "description");
        String privacy = param(params, "privacy");
        if (privacy != null) {
            String value;
            try {
                value = new JSONObject(privacy).getString("value");
            } catch (JSONException e) {
                throw new ApiError(100, "Invalid parameter: privacy must be a JSON object with a value");
            }
            if (!PRIVACY_VALUES.contains(value)) {
                throw new ApiError(100, "Invalid privacy value: " + value);
            }
        }
        video.id = newId();
        video.videoId = newId();
        video.ownerId = caller;
        video.title = param(params, "title");
        video.status = "false".equals(param(params, "published")) ? "UNPUBLISHED" : "LIVE";
        video.saveVod = "true".equals(param(params, "save_vod"));
        video.streamKey = video.id + "?s_ps=1&a=" + UUID.randomUUID().toString().replace("-", "");
        liveVideos.put(video.id, video);
        comments.put(video.videoId, new ArrayList<Comment>());
        JSONObject json = toJson(video);
        return new JSONObject().put("id", video.id).put("stream_url", json.get("stream_url")).put("secure_stream_url", json.get("secure_stream_url"));
    }

    private static JSONObject postComment(String caller, String videoId, Bundle params) throws Exception
    {
        String message = param(params, "message");
        if (TextUtils.isEmpty(message)) {
            throw new ApiError(100, "A comment needs a message");
        }
        Comment comment = new Comment();
        comment.id = newId();
        comment.fromId = caller;
        comment.message = message;
        comment.time = System.currentTimeMillis();
        comments.get(videoId).add(comment);
        return new JSONObject().put("id", videoId + "_" + comment.id);
    }

    private static JSONObject listComments(String videoId, Bundle params) throws Exception
    {
        List<Comment> all = comments.get(videoId);
        int start = 0;
        String after = param(params, "after");
        if (after != null) {
            start = -1;
            for (int i = 0; i < all.size() && start < 0; i++) {
                if (all.get(i).id.equals(after)) {
                    start = i + 1;
                }
            }
            if (start < 0) {
                throw new ApiError(100, "Invalid cursor: " + after);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray data = new JSONArray();
        List<Comment> page = all.subList(start, Math.min(all.size(), start + PAGE_SIZE));
        for (Comment comment : page) {
            data.put(new JSONObject().put("id", videoId + "_" + comment.id).put("message", comment.message)
                    .put("from", new JSONObject().put("id", comment.fromId).put("name", userNames.get(comment.fromId)))
                    .put("created_time", format.format(new Date(comment.time))));
        }
        JSONObject json = new JSONObject().put("data", data);
        if (!page.isEmpty()) {
            // The after cursor here is the last comment's plain id, and no before cursor is given.
            // Graph returns opaque before and after cursors.
            json.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", page.get(page.size() - 1).id)));
        }
        return json;
    }

    private static LiveVideo liveVideo(String id, HttpMethod method) throws ApiError
    {
        LiveVideo video = liveVideos.get(id);
        if (video == null) {
            throw unsupported(method, id);
        }
        return video;
    }

    /** The video a comments call names: a video id, or a live video id standing for its video. */
    private static String videoId(String id, HttpMethod method) throws ApiError
    {
        if (comments.containsKey(id)) {
            return id;
        }
        return liveVideo(id, method).videoId;
    }

    private static JSONObject toJson(LiveVideo video) throws Exception
    {
        return new JSONObject().put("id", video.id).put("title", video.title).put("description", video.description)
                .put("status", video.status).put("live_views", video.liveViews)
                .put("stream_url", "rtmp://live-api-s.facebook.com:80/rtmp/" + video.streamKey)
                .put("secure_stream_url", "rtmps://live-api-s.facebook.com:443/rtmp/" + video.streamKey)
                .put("embed_html", "<iframe src=\"https://www.facebook.com/" + (pluginEmbed ? "plugins/video.php?href="
                        + URLEncoder.encode("https://www.facebook.com/" + video.ownerId + "/videos/" + video.videoId + "/", "UTF-8")
                        + "&show_text=0&width=1280" : "video/embed?video_id=" + video.videoId) + "\" width=\"1280\" height=\"720\" frameborder=\"0\" allowfullscreen=\"true\"></iframe>");
    }

    private static JSONObject fields(JSONObject object, String fields) throws Exception
    {
        if (fields == null) {
            return object;
        }
        JSONObject selected = new JSONObject();
        for (String field : fields.split(",")) {
            if (!object.has(field.trim())) {
                throw new ApiError(100, "Tried accessing nonexisting field (" + field.trim() + ")");
            }
            selected.put(field.trim(), object.get(field.trim()));
        }
        return selected;
    }

    private static String param(Bundle params, String key)
    {
        Object value = params.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String newId()
    {
        return String.valueOf(++lastId);
    }

    private static ApiError unsupported(HttpMethod method, String id)
    {
        return new ApiError(100, "Unsupported " + method.name().toLowerCase(Locale.US) + " request: object '" + id
                + "' does not exist or does not support this operation");
    }
}
