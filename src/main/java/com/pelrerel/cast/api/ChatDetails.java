/*
 * Holds one stream's chat and broadcast identifiers, URLs and video title as plain strings. Each
 * field starts as an empty string rather than null.
 */
package com.pelrerel.cast.api;

public class ChatDetails {
    /**
     * The fields are package-private, so other code in com.pelrerel.cast.api can reach them
     * directly. That includes userId and chatId, which have no accessors here, and streamId and
     * backupStreamUrl, which have only setters.
     */
    String userId = "";
    String chatId = "";
    String streamName = "";
    String streamUrl = "";
    String streamId = "";
    String broadcastId = "";
    String boundStreamId = "";
    String backupStreamUrl = "";
    String liveChatId = "";
    String thumbnailUrl = "";
    String videoTitle = "";

    public String getStreamName() {
        return streamName;
    }

    /**
     * Each setter stores its argument as given, so passing null makes the matching getter return
     * null instead of the empty default.
     */
    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getBoundStreamId() {
        return boundStreamId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getLiveChatId() {
        return liveChatId;
    }

    public void setBoundStreamId(String boundStreamId) {
        this.boundStreamId = boundStreamId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setBackupStreamUrl(String backupStreamUrl) {
        this.backupStreamUrl = backupStreamUrl;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setLiveChatId(String liveChatId) {
        this.liveChatId = liveChatId;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }


}
