package jp.co.privonia.gnadsdk.internal.mediation;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad source of a zone: the network adapter to load and its parameters.
 */
public class GNSZoneInfoSource {
    public String asid = "";
    public String adnetworkName = "";
    /** adapter class name without package */
    public String adapterClassName = "";
    public GNSZoneInfo.ZoneType zoneType = GNSZoneInfo.ZoneType.None;
    public ArrayList<String> impUrls = new ArrayList<>();
    /** JSON object of string parameters, e.g. {"external_link_id":"..","external_link_media_id":".."} */
    public String param = "";

    public Bundle convertParamToBundle() {
        Bundle bundle = new Bundle();
        if (param == null || param.isEmpty()) {
            return bundle;
        }
        try {
            JSONObject json = new JSONObject(param);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, json.optString(key, ""));
            }
        } catch (JSONException e) {
            // unreadable parameters give an empty bundle
        }
        return bundle;
    }
}
