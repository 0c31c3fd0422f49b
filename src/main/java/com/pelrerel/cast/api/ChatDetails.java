package com.pelrerel.cast.api;

/**
 * All fields start as "", so the getters return an empty string rather than null until a setter
 * stores null. Setters store the value as given, with no trimming or null check.
 */
public class ChatDetails {
    String userId = "";
    String chatId = "";
    String nickname = "";
    String avatarUrl = "";
    String message = "";
    String time = "";
    String imageUrl = "";
    String link = "";
    String title = "";
    String subtitle = "";
    String status = "";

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

    public String getTime() {
        return time;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getStatus() {
        return status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
