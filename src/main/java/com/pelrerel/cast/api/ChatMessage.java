package com.pelrerel.cast.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable {

    private String sender, receiver, text, type;
    private long timestamp;


    /**
     * Leaves all strings null and timestamp 0 until the setters run.
     */
    public ChatMessage() {
    }

    /**
     * Read order must match writeToParcel exactly: sender, receiver, text, timestamp, type.
     * Changing one side without the other shifts every later field.
     */
    protected ChatMessage(Parcel in) {
        sender = in.readString();
        receiver = in.readString();
        text = in.readString();
        timestamp = in.readLong();
        type = in.readString();
    }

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

    public String getSender() {
        return sender;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getType() {
        return type;
    }

    /**
     * Write order is sender, receiver, text, timestamp, type, and must stay in step with
     * ChatMessage(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sender);
        dest.writeString(receiver);
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeString(type);
    }
}
