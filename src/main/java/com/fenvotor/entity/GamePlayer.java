/*
 * Mutable holder of one player record. The setters fill the fields and toString prints them all.
 * Nothing in the class reads the fields back except toString, and it has no getters or equality of
 * its own.
 */
package com.fenvotor.entity;

import java.util.Map;

/**
 * Player of the older (v1) player API. The server assigns id on the first save.
 */
public class GamePlayer {

    /**
     * id has no setter, so it prints as null until something other than these methods fills it;
     * the same holds for data.
     */
    private String id;
    private String name;
    private String distinctId;
    private String lastLoginIP;
    private String uuid;
    private String appId;
    private String location;
    /**
     * Leaderboard code to score.
     */
    private Map<String, String> ranks;
    private String avatar;
    private String data;
    /**
     * Because version is a primitive int, an unset version prints as 0 rather than null.
     */
    private int version;
    private Map<String, Object> properties;
    /**
     * Login provider to open id.
     */
    private Map<String, String> auths;

    public void setName(String name) {
        this.name = name;
    }

    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    public void setLastLoginIP(String lastLoginIP) {
        this.lastLoginIP = lastLoginIP;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRanks(Map<String, String> ranks) {
        this.ranks = ranks;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public void setAuths(Map<String, String> auths) {
        this.auths = auths;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null name prints as name='null', while
        // a null map such as ranks prints as bare null.
        return "GamePlayer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", distinctId='" + distinctId + '\'' +
                ", lastLoginIP='" + lastLoginIP + '\'' +
                ", uuid='" + uuid + '\'' +
                ", appId='" + appId + '\'' +
                ", location='" + location + '\'' +
                ", ranks=" + ranks +
                ", avatar='" + avatar + '\'' +
                ", data='" + data + '\'' +
                ", version=" + version +
                ", properties=" + properties +
                ", auths=" + auths +
                '}';
    }
}
