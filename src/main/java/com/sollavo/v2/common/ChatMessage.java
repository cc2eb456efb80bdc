package com.sollavo.v2.common;

import com.google.firebase.database.Exclude;

/**
 * One chat message as stored in the realtime database under the station's node: its text, the
 * sender's name and avatar, and the time it was sent (epoch ms). The id is the database key and is
 * not stored.
 */
public class ChatMessage {

    private String id;
    private String message;
    private String user;
    private String avatar;
    private long time;

    /** For the database, which fills the message through the setters. */
    public ChatMessage() {
    }

    public ChatMessage(String message, String user, String avatar) {
        this.message = message;
        this.user = user;
        this.avatar = avatar;
        this.time = System.currentTimeMillis();
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
