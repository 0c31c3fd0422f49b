package com.pelrerel.cast.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Map;

/**
 * One video row: a feed entry read from the database (key = database key) or one of the user's
 * YouTube broadcasts or uploads. Strings start as "" and time (ms) as 0.
 */
public class VideoItem implements Parcelable {
    private String key = "";
    private String title = "";
    private String message = "";
    private String thumbnailUrl = "";
    private String imageUrl = "";
    private String profileImageUrl = "";
    private String privacyStatus = "";
    private String status = "";
    private String videoId = "";
    private String link = "";
    private String account = "";
    private long time;
    /**
     * 777 marks an ad row in the adapters; a video row keeps 0.
     */
    private int itemType;

    public VideoItem() {
    }

    public VideoItem(String key) {
        this.key = key;
    }

    /**
     * Reads a feed entry as ScreenCastActivity writes it: title, text, img, pImg, mail, bid,
     * link_url and time. Missing keys leave the field as it was.
     */
    public void populate(Map<String, Object> map) {
        title = text(map, "title", title);
        message = text(map, "text", message);
        thumbnailUrl = text(map, "img", thumbnailUrl);
        imageUrl = thumbnailUrl;
        profileImageUrl = text(map, "pImg", profileImageUrl);
        account = text(map, "mail", account);
        videoId = text(map, "bid", videoId);
        link = text(map, "link_url", link);
        Object value = map.get("time");
        if (value instanceof Number) {
            time = ((Number) value).longValue();
        } else if (value != null) {
            try {
                time = Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
    }

    private static String text(Map<String, Object> map, String name, String fallback) {
        Object value = map.get(name);
        return value == null ? fallback : value.toString();
    }

    public int getItemType() {
        return itemType;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The title as the video list shows it.
     */
    public String getVideoTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setPrivacyStatus(String privacyStatus) {
        this.privacyStatus = privacyStatus;
    }

    /**
     * Broadcasts carry their privacy in privacyStatus; uploads leave it empty and carry it in
     * status, so the label falls back to status.
     */
    public String getPublicLabel() {
        return TextUtils.isEmpty(privacyStatus) ? status : privacyStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getUrl() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAccount() {
        return account;
    }

    public long getTime() {
        return time;
    }

    public long getCreateTime() {
        return time;
    }

    public void setPublishedAt(long publishedAt) {
        this.time = publishedAt;
    }

    /**
     * Read order must match writeToParcel.
     */
    protected VideoItem(Parcel in) {
        key = in.readString();
        title = in.readString();
        message = in.readString();
        thumbnailUrl = in.readString();
        imageUrl = in.readString();
        profileImageUrl = in.readString();
        privacyStatus = in.readString();
        status = in.readString();
        videoId = in.readString();
        link = in.readString();
        account = in.readString();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(thumbnailUrl);
        dest.writeString(imageUrl);
        dest.writeString(profileImageUrl);
        dest.writeString(privacyStatus);
        dest.writeString(status);
        dest.writeString(videoId);
        dest.writeString(link);
        dest.writeString(account);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
