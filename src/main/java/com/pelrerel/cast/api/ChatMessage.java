/*
 * Carries one chat line: the text, the sender's nickname, the avatar URL, a timestamp and a super
 * chat value. It implements Parcelable, so it can travel in Intents or Bundles and be rebuilt
 * field by field from a Parcel.
 */
package com.pelrerel.cast.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable {

    /**
     * With the no-argument constructor all four strings start as null. They can stay null through
     * a parcel round trip, because Parcel.writeString and readString both accept null.
     */
    private String message, nickname, avatarUrl, superChat;
    private long timestamp;


    public ChatMessage() {
    }

    /**
     * Read order must match writeToParcel exactly: message, nickname, avatarUrl, timestamp, superChat.
     * Changing one side without the other shifts every later field.
     */
    protected ChatMessage(Parcel in) {
        message = in.readString();
        nickname = in.readString();
        avatarUrl = in.readString();
        timestamp = in.readLong();
        superChat = in.readString();
    }

    /**
     * Android's Parcelable contract looks up this public static field by the name CREATOR to
     * rebuild single instances and typed arrays. newArray returns an array of nulls for the caller
     * to fill.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public void setSuperChat(String superChat) {
        this.superChat = superChat;
    }

    /**
     * Zero declares that the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getSuperChat() {
        return superChat;
    }

    /**
     * Write order is message, nickname, avatarUrl, timestamp, superChat, and must stay in step with
     * ChatMessage(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeLong(timestamp);
        dest.writeString(superChat);
    }
}
