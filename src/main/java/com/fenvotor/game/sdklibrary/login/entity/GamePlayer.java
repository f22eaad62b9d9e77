/*
 * Data holder for one player as exchanged with the server. Setters fill what the client knows
 * about itself: install request id, uuid, name, avatar, devices, timezone, language and game
 * version. Getters expose only the fields the game reads back, and toString prints every field.
 */
package com.fenvotor.game.sdklibrary.login.entity;

import java.util.List;
import java.util.Map;

/**
 * A server player as the GM3 API sends and receives it (Gson field names are the JSON keys). A new
 * player has no userId until the server has saved it.
 */
public class GamePlayer {
    /**
     * Only a getter exists; nothing in this class assigns userId.
     */
    private String userId;
    /**
     * 安装唯一id
     */
    private String requestId;
    /**
     * uuid, devices, timezone, language and version have setters but no getters, so outside this
     * class they appear only in serialized output or toString.
     */
    private String uuid;
    private String userName;
    private String avatarData;
    private String location;
    private String devices;
    private String timezone;
    private String language;
    /**
     * 游戏版本名
     */
    private String version;
    /**
     * The setters store the given list and map references themselves, not copies, so later changes
     * the caller makes to them show up here.
     */
    private List<Map<String, Object>> accounts;
    private Map<String, Object> metadata;

    public String getUserId() {
        return userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarData() {
        return avatarData;
    }

    public void setAvatarData(String avatarData) {
        this.avatarData = avatarData;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDevices(String devices) {
        this.devices = devices;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Map<String, Object>> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Map<String, Object>> accounts) {
        this.accounts = accounts;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        // Every string field is quoted, so a missing userId prints as userId='null', while
        // accounts and metadata print through their collections' own toString.
        return "GamePlayer{userId='" + userId + "', requestId='" + requestId + "', uuid='" + uuid
                + "', userName='" + userName + "', avatarData='" + avatarData + "', location='" + location
                + "', devices='" + devices + "', timezone='" + timezone + "', language='" + language
                + "', version='" + version + "', accounts=" + accounts + ", metadata=" + metadata + "}";
    }
}
