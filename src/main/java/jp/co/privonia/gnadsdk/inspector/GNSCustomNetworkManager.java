/*
 * Keeps an in-memory list of custom entries for one bound zone and mirrors each change into a
 * private SharedPreferences file, one JSON array string per zone under the key "zone_" plus the
 * zone id. bindZone has to run first: it stores the application context and zone, then replaces
 * the list with what is saved for that zone. Before that, add, remove, update and clear change
 * only memory, because persist returns early without a context and a zone.
 */
package jp.co.privonia.gnadsdk.inspector;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Manages custom ad network entries persisted per zone in SharedPreferences.
 */
public class GNSCustomNetworkManager {

    private static final String PREF_FILE = "privonia_custom_networks";
    private static final String KEY_PREFIX = "zone_";
    private final List<GNSCustomNetworkEntry> entries = new ArrayList<>();
    private Context mContext;
    private String mCurrentZoneId;

    /**
     * Load custom network entries for a zone directly from SharedPreferences.
     */
    public static List<GNSCustomNetworkEntry> loadEntriesForZone(Context context, String zoneId) {
        // Returns an empty list for a null context, a null or empty zone id, nothing saved, or
        // text that is not a JSON array; an element that fromJson rejects is skipped and the rest
        // are kept.
        List<GNSCustomNetworkEntry> result = new ArrayList<>();
        if (context == null || zoneId == null || zoneId.isEmpty()) return result;
        try {
            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences(
                    PREF_FILE, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_PREFIX + zoneId, null);
            if (json != null) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    GNSCustomNetworkEntry e = GNSCustomNetworkEntry.fromJson(array.getJSONObject(i));
                    if (e != null) result.add(e);
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    private void persist() {
        if (mContext == null || mCurrentZoneId == null) return;
        try {
            JSONArray array = new JSONArray();
            for (GNSCustomNetworkEntry e : entries) {
                array.put(e.toJson());
            }
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            // commit writes synchronously, so the save is done before the calling method returns;
            // a failure is ignored and the in-memory list keeps the change.
            prefs.edit().putString(KEY_PREFIX + mCurrentZoneId, array.toString()).commit();
        } catch (Exception e) {
            // ignore
        }
    }

    public void addEntry(GNSCustomNetworkEntry entry) {
        entries.add(entry);
        persist();
    }

    public void bindZone(Context context, String zoneId) {
        // Keeping the application context instead of the given one stops the shared instance from
        // referencing a short-lived context such as an activity.
        mContext = context.getApplicationContext();
        mCurrentZoneId = zoneId;
        entries.clear();
        entries.addAll(loadEntriesForZone(mContext, zoneId));
    }

    /**
     * Persists an empty array for the bound zone rather than removing its key.
     */
    public void clear() {
        entries.clear();
        persist();
    }

    public List<GNSCustomNetworkEntry> getEntries() {
        // Returns a copy, so callers cannot reorder or resize the stored list, but the entries are
        // the same objects, and a change made through their setters is saved only by the next
        // persisting call.
        return new ArrayList<>(entries);
    }

    public List<GNSCustomNetworkEntry> getEntriesByZoneType(int zoneType) {
        List<GNSCustomNetworkEntry> filtered = new ArrayList<>();
        for (GNSCustomNetworkEntry e : entries) {
            if (e.getZoneType() == zoneType) filtered.add(e);
        }
        return filtered;
    }

    public GNSCustomNetworkEntry getEntry(String id) {
        for (GNSCustomNetworkEntry e : entries) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    /**
     * Removes only the first entry with a matching id, and persists even when nothing matched.
     */
    public void removeEntry(String id) {
        Iterator<GNSCustomNetworkEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId().equals(id)) {
                iterator.remove();
                break;
            }
        }
        persist();
    }

    public int size() {
        return entries.size();
    }

    public void updateEntry(GNSCustomNetworkEntry entry) {
        // Replaces the first entry with the same id; an unknown id is not added, yet the unchanged
        // list is still persisted.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId().equals(entry.getId())) {
                entries.set(i, entry);
                break;
            }
        }
        persist();
    }
}
