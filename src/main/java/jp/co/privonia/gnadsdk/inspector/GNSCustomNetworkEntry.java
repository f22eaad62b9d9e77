/*
 * Models one user-defined network entry: an adapter class, a display name, two link ids and a zone
 * type, under a generated id. toJson and fromJson let the manager store and restore it, with
 * fromJson keeping the saved id and refreshing the display name from the registry. toParameterJson
 * and toWaterfallEntry turn it into the waterfall entry form, flagged as custom.
 */
package jp.co.privonia.gnadsdk.inspector;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Custom ad network entry for Ad Inspector testing.
 */
public class GNSCustomNetworkEntry {

    /**
     * Never changes; a new entry gets "custom_" followed by the first 8 characters of a random
     * UUID string, which are hex digits with no dash, while a restored entry keeps its saved id.
     */
    private final String id;
    private String adapterClassName;
    private String networkDisplayName;
    private String externalLinkId;
    private String externalLinkMediaId;
    private int zoneType;

    public GNSCustomNetworkEntry(String adapterClassName, String networkDisplayName,
                                  String externalLinkId, String externalLinkMediaId,
                                  int zoneType) {
        this.id = "custom_" + UUID.randomUUID().toString().substring(0, 8);
        this.adapterClassName = adapterClassName;
        this.networkDisplayName = networkDisplayName;
        this.externalLinkId = externalLinkId;
        this.externalLinkMediaId = externalLinkMediaId;
        this.zoneType = zoneType;
    }

    /**
     * Private so that only fromJson can rebuild an entry with an existing id.
     */
    private GNSCustomNetworkEntry(String id, String adapterClassName, String networkDisplayName,
                                   String externalLinkId, String externalLinkMediaId,
                                   int zoneType) {
        this.id = id;
        this.adapterClassName = adapterClassName;
        this.networkDisplayName = networkDisplayName;
        this.externalLinkId = externalLinkId;
        this.externalLinkMediaId = externalLinkMediaId;
        this.zoneType = zoneType;
    }

    public static GNSCustomNetworkEntry fromJson(JSONObject json) {
        if (json == null) return null;
        try {
            // id, adapterClassName, networkDisplayName and zoneType are required: if any is
            // missing the exception is caught and the whole entry becomes null, while the two link
            // ids fall back to empty strings.
            String adapterClass = json.getString("adapterClassName");
            String storedName = json.getString("networkDisplayName");
            // Refresh display name from registry, falling back to the stored one
            GNSCustomNetworkRegistry.NetworkParamInfo regInfo = GNSCustomNetworkRegistry.findByAdapterClass(adapterClass);
            String displayName = regInfo != null ? regInfo.networkDisplayName : storedName;
            return new GNSCustomNetworkEntry(
                    json.getString("id"),
                    adapterClass,
                    displayName,
                    json.optString("externalLinkId", ""),
                    json.optString("externalLinkMediaId", ""),
                    json.getInt("zoneType")
            );
        } catch (Exception e) {
            return null;
        }
    }

    public String getAdapterClassName() { return adapterClassName; }
    public String getExternalLinkId() { return externalLinkId; }
    public String getExternalLinkMediaId() { return externalLinkMediaId; }
    public String getId() { return id; }
    public String getNetworkDisplayName() { return networkDisplayName; }
    public int getZoneType() { return zoneType; }
    public void setExternalLinkId(String v) { this.externalLinkId = v; }
    public void setExternalLinkMediaId(String v) { this.externalLinkMediaId = v; }

    /**
     * Null link ids are written as empty strings, so an entry restored from this JSON never has
     * null link ids; if building fails an empty object is returned, and fromJson rejects that for
     * lacking adapterClassName.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("adapterClassName", adapterClassName);
            json.put("networkDisplayName", networkDisplayName);
            json.put("externalLinkId", externalLinkId != null ? externalLinkId : "");
            json.put("externalLinkMediaId", externalLinkMediaId != null ? externalLinkMediaId : "");
            json.put("zoneType", zoneType);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Builds the parameter JSON passed to the waterfall entry.
     * Format: {"external_link_id":"...", "external_link_media_id":"..."}
     */
    public String toParameterJson() {
        try {
            JSONObject json = new JSONObject();
            // Null ids become empty strings, so both keys are always present in the output.
            json.put("external_link_id", externalLinkId != null ? externalLinkId : "");
            json.put("external_link_media_id", externalLinkMediaId != null ? externalLinkMediaId : "");
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Converts this custom entry to a WaterfallEntry.
     *
     * @param existingCount position passed to the waterfall entry
     */
    public GNSWaterfallEntry toWaterfallEntry(int existingCount) {
        // The adapter class name is reduced to a network key and that key is mapped to a class
        // name used to probe for the network's SDK; a null probe class is stored as an empty
        // string.
        String networkKey = GNSNetworkSdkMap.extractNetworkName(adapterClassName);
        String sdkClass = GNSNetworkSdkMap.getSdkProbeClass(networkKey);
        GNSWaterfallEntry entry = new GNSWaterfallEntry(
                existingCount,
                id,
                adapterClassName,
                networkDisplayName,
                sdkClass != null ? sdkClass : "",
                toParameterJson()
        );
        // The custom flag is set here after construction, since the constructor call above takes
        // no such argument.
        entry.setCustom(true);
        return entry;
    }
}
