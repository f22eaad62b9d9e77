/*
 * Stand-in for the Facebook SDK's GraphResponse: the JSON a Graph request got, or null.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
