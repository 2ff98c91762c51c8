/*
 * Holds one chat message and moves it between its JSON form and its fields. fromJSON merges a
 * reply into an existing message, and toJSON builds a fresh object from the fields. equals and
 * hashCode cover only the seven fields the JSON carries, so a queued copy and a server copy with
 * the same fields compare equal. Retry counts, pictures and audio flags sit beside those fields
 * and affect neither the JSON nor comparison.
 */
package com.weldalia.mykijunior.items;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One chat message. Server history items and the locally queued copies share one JSON form:
 * {"msgid", "xid" (sender), "wid" (recipient), "data":{"type","content"}, "dlr", "direction"}.
 * The picture, audio and retry state is kept in memory only.
 */
public class ChatMessage {

    /**
     * Empty by default; invalid starts true to match, because an empty ID does not parse.
     */
    private String msgID = "";
    private String msgFrom = "";
    private String msgTo = "";
    private String msgType = "";
    private String msgText = "";
    private String msgDirection = "";
    private String msgDlr = "";

    // True until the ID parses as a long; the chat list sorts and dates messages by their ID.
    public boolean invalid = true;

    /**
     * Counted up by retried() and set back to 0 by startOver(); it is never written to JSON or
     * compared.
     */
    private int sendRetries = 0;
    /**
     * Display state kept outside equals, so loading a picture or playing audio does not change how
     * the message compares.
     */
    private boolean imageLoaded = false;
    private Drawable picture;
    private boolean audioLoaded = false;
    private boolean playing = false;

    public ChatMessage() {
    }

    /**
     * A null json leaves every field at its default, with invalid still true.
     */
    public ChatMessage(JSONObject json) {
        if (json != null)
            fromJSON(json);
    }

    /**
     * Updates this message in place. Keys missing from json keep their current values.
     */
    public void fromJSON(JSONObject json) {
        // Each key falls back to the current value, so a partial object such as {"dlr":"seen"}
        // changes only msgDlr. Because setMsgID runs every time, the ID is checked again on each
        // merge.
        setMsgID(json.optString("msgid", getMsgID()));
        setMsgFrom(json.optString("xid", getMsgFrom()));
        setMsgTo(json.optString("wid", getMsgTo()));
        // Without a data object, type and content are both kept; with one, each key missing from
        // it is kept separately.
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            setMsgType(data.optString("type", getMsgType()));
            setMsgText(data.optString("content", getMsgText()));
        }
        setMsgDlr(json.optString("dlr", getMsgDlr()));
        setMsgDirection(json.optString("direction", getMsgDirection()));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The values are all strings plus one JSONObject, so put does not throw here and the catch
        // is not reached in practice.
        try {
            json.put("msgid", getMsgID())
                    .put("xid", getMsgFrom())
                    .put("wid", getMsgTo())
                    .put("data", getMsgData())
                    .put("dlr", getMsgDlr())
                    .put("direction", getMsgDirection());
        } catch (JSONException e) {
            // nothing
        }
        // A new object on each call, with data rebuilt by getMsgData, so changing the returned
        // JSON does not change this message.
        return json;
    }

    public JSONObject getMsgData() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", getMsgType()).put("content", getMsgText());
        } catch (JSONException e) {
            // nothing
        }
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ChatMessage))
            return false;
        ChatMessage m = (ChatMessage) o;
        // Compares the fields with String.equals, which relies on them being non-null; optString
        // always returns a string, so JSON input keeps them that way.
        return msgID.equals(m.msgID) && msgFrom.equals(m.msgFrom) && msgTo.equals(m.msgTo)
                && msgType.equals(m.msgType) && msgText.equals(m.msgText)
                && msgDirection.equals(m.msgDirection) && msgDlr.equals(m.msgDlr);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal messages hash alike. A setter or
        // fromJSON changes the hash, which matters while the message sits in a hash-based
        // collection.
        return Objects.hash(msgID, msgFrom, msgTo, msgType, msgText, msgDirection, msgDlr);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public int getSendRetries() {
        return sendRetries;
    }

    public void retried() {
        sendRetries++;
    }

    public void startOver() {
        sendRetries = 0;
    }

    public String getMsgID() {
        return msgID;
    }

    /**
     * The ID must read both as Long.valueOf and as Long.decode, e.g. "1700000000"; anything else
     * marks the message invalid.
     */
    public void setMsgID(String msgID) {
        // The new ID is stored even when it fails the check.
        this.msgID = msgID;
        try {
            // Both parses must succeed and their results are discarded. For example, "08" passes
            // parseLong, but decode reads the leading zero as octal and fails, so "08" is invalid;
            // "0x1F" fails parseLong.
            Long.parseLong(msgID);
            Long.decode(msgID);
            invalid = false;
        } catch (NumberFormatException e) {
            invalid = true;
        }
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getMsgTo() {
        return msgTo;
    }

    public void setMsgTo(String msgTo) {
        this.msgTo = msgTo;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getMsgDirection() {
        return msgDirection;
    }

    public void setMsgDirection(String msgDirection) {
        this.msgDirection = msgDirection;
    }

    public String getMsgDlr() {
        return msgDlr;
    }

    public void setMsgDlr(String msgDlr) {
        this.msgDlr = msgDlr;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

    public Drawable getPicture() {
        return picture;
    }

    public void setPicture(Drawable picture) {
        this.picture = picture;
    }

    public boolean isAudioLoaded() {
        return audioLoaded;
    }

    public void setAudioLoaded(boolean audioLoaded) {
        this.audioLoaded = audioLoaded;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
