/*
 * Chooses which Remote Config string to return as the song list. It reads a campaign (a test
 * override first, else the attribution campaign), parses the JSON stored under songlist_routes,
 * and picks the first route whose regex patterns fully match the campaign. If no route matches, it
 * falls back to defaultRemoteKey. The chosen key is sent to analytics and its Remote Config value
 * is returned. Every failure path returns an empty string rather than null or an exception.
 */
package com.fenvotor.game.sdklibrary.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteSongListMgr {
    private static final String TAG = "RemoteSongListMgr";
    private static final String ROUTES_KEY = "songlist_routes";

    private RemoteSongListMgr() {
    }

    /**
     * Example: with campaign "fb_summer" and a route {routeId:"a", campaignPatterns:["fb_.*"],
     * remoteKey:"list_fb"}, the route matches and the value of list_fb is returned. An empty
     * campaign stops before the routes are read, so the default key is not used then.
     */
    @NonNull
    public static String getSongList() {
        String campaign = readCampaign();
        ToolsLogUtils.e(TAG, "campaign is = " + campaign);
        if (campaign.isEmpty()) {
            ToolsLogUtils.e(TAG, "campaign is NULL");
            return "";
        }

        String json = readRemoteString(ROUTES_KEY);
        ToolsLogUtils.e(TAG, ROUTES_KEY + " JSON = " + json);
        if (json.isEmpty()) {
            ToolsLogUtils.e(TAG, ROUTES_KEY + " is NULL");
            return "";
        }

        JSONObject config;
        try {
            config = new JSONObject(json);
        } catch (JSONException exception) {
            ToolsLogUtils.e(TAG, "Invalid " + ROUTES_KEY + " JSON", exception);
            return "";
        }

        String defaultSonglistKey = readRemoteKey(config, "defaultRemoteKey");
        JSONObject matchedRoute = findMatchingRoute(config.optJSONArray("routes"), campaign);
        String remoteKey = matchedRoute == null
                ? defaultSonglistKey
                : readRemoteKey(matchedRoute, "remoteKey");

        ToolsLogUtils.e(TAG, ROUTES_KEY
                + " matchedRoute = " + (matchedRoute == null
                ? "none"
                : matchedRoute.optString("routeId"))
                + ",remoteKey = " + remoteKey
                + ",defaultKey= " + defaultSonglistKey);
        // A matched route without a usable remoteKey gives empty here; it does not fall back to
        // the default key.
        if (remoteKey.isEmpty()) {
            return "";
        }

        FirebaseAnalyticsMgr.trackMultiEvent("remote_songlist",
                "campaign_type;songlist_type",
                campaign + ";" + remoteKey);

        String songlist = readRemoteString(remoteKey);
        ToolsLogUtils.e(TAG, "songlist key = " + remoteKey
                + ",length = " + songlist.length());
        return songlist;
    }

    @Nullable
    private static JSONObject findMatchingRoute(@Nullable JSONArray routes,
                                                @NonNull String campaign) {
        if (routes == null) {
            return null;
        }
        // Routes are tried in array order and the first match wins. Non-object entries, routes
        // without a pattern array and non-string patterns are skipped.
        for (int index = 0; index < routes.length(); index++) {
            JSONObject route = routes.optJSONObject(index);
            if (route == null) {
                continue;
            }
            JSONArray patterns = route.optJSONArray("campaignPatterns");
            if (patterns == null) {
                continue;
            }
            for (int patternIndex = 0; patternIndex < patterns.length(); patternIndex++) {
                Object value = patterns.opt(patternIndex);
                if (value instanceof String && matchesCampaign(campaign, (String) value)) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * matches requires the whole campaign to match, ignoring case including non-ASCII letters:
     * "fb_.*" matches "FB_Summer" but not "x_fb_summer". Blank or invalid patterns count as no
     * match rather than aborting the search.
     */
    private static boolean matchesCampaign(@NonNull String campaign,
                                           @NonNull String pattern) {
        String trimmed = pattern.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        try {
            return Pattern.compile(trimmed,
                    Pattern.CASE_INSENSITIVE
                            | Pattern.UNICODE_CASE)
                    .matcher(campaign)
                    .matches();
        } catch (PatternSyntaxException exception) {
            ToolsLogUtils.e(TAG, "Invalid campaign regex: " + trimmed, exception);
            return false;
        }
    }

    /**
     * A non-empty test campaign is returned as given, without trimming; the attribution campaign
     * is trimmed, and null becomes empty.
     */
    @NonNull
    private static String readCampaign() {
        try {
            String configuredCampaign = FunctionMgr.getTestSongListCampaign();
            if (configuredCampaign != null && !configuredCampaign.isEmpty()) {
                return configuredCampaign;
            }
            String campaign = FunctionMgr.getAttributionCampaign();
            return campaign == null ? "" : campaign.trim();
        } catch (Exception exception) {
            ToolsLogUtils.e(TAG, "Unable to read attribution campaign", exception);
            return "";
        }
    }

    /**
     * Missing or non-string values give empty. A key that names songlist_routes itself is refused,
     * so the routes JSON is never returned as a song list.
     */
    @NonNull
    private static String readRemoteKey(@NonNull JSONObject config,
                                        @NonNull String key) {
        Object value = config.opt(key);
        if (!(value instanceof String)) {
            return "";
        }
        String remoteKey = ((String) value).trim();
        return ROUTES_KEY.equals(remoteKey) ? "" : remoteKey;
    }

    /**
     * Blank values become empty, while non-blank values are returned untrimmed.
     */
    @NonNull
    private static String readRemoteString(@NonNull String key) {
        try {
            String value = RemoteConfigMgr.getString(key);
            return value == null || value.trim().isEmpty()
                    ? ""
                    : value;
        } catch (Exception exception) {
            ToolsLogUtils.e(TAG, "Unable to read remote config: " + key, exception);
            return "";
        }
    }
}
