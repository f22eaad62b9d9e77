package com.fenvotor.game.sdklibrary.tools.ad.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A parsed ad-unit list. Entries are separated by ';' and read as "type-priority-c&lt;adUnitId&gt;",
 * where the id starts at the first 'c' and the priority may be left out ("3-cX"); it is then the
 * entry's 1-based position. Types: 0 native, 1 full, 2 reward, 3 banner, +10 for Ad Manager.
 */
public final class AdConfigSet {
    private static final Pattern INLINE_PATTERN = Pattern.compile("^(\\{.*|\\d+[-:].*)", Pattern.DOTALL);

    public enum AdListFormat {
        FULL(0, 1, 2, 3, 10, 11, 13),
        REWARDED(2, 12),
        BANNER(0, 3, 10, 13);

        private final int[] mTypes;

        AdListFormat(int... types) {
            mTypes = types;
        }

        boolean accepts(int type) {
            for (int t : mTypes) {
                if (t == type) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class AdListEntry {
        public final int type;
        public final int networkType;
        public final float priority;
        public final float weight;
        public final String adId;
        public final String adUnitId;

        public AdListEntry(int type, float priority, String adId) {
            this.type = type;
            this.networkType = type;
            this.priority = priority;
            this.weight = priority;
            this.adId = adId;
            this.adUnitId = adId;
        }

        @Override
        public String toString() {
            return type + "-" + priority + "-" + adId;
        }
    }

    private final List<AdListEntry> mEntries;

    private AdConfigSet(List<AdListEntry> entries) {
        mEntries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public static AdConfigSet empty() {
        return new AdConfigSet(new ArrayList<AdListEntry>());
    }

    public static AdConfigSet fromEntries(List<AdListEntry> entries) {
        return new AdConfigSet(entries);
    }

    /**
     * True for a value written inline (a list or a country JSON object), false for a remote config
     * key that holds the value.
     */
    public static boolean isInline(String value) {
        return value != null && INLINE_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Returns null when any entry is malformed or of a type the format does not take, or when
     * there is no entry at all.
     */
    public static AdConfigSet parse(String raw, AdListFormat format) {
        if (raw == null) {
            return null;
        }
        List<AdListEntry> entries = new ArrayList<>();
        String[] pieces = raw.trim().split(";");
        for (int i = 0; i < pieces.length; i++) {
            String piece = pieces[i].trim();
            if (piece.isEmpty()) {
                continue;
            }
            int idIndex = piece.indexOf('c');
            if (idIndex <= 0) {
                return null;
            }
            // The one separator char before the id is dropped: "2-1.5-cX" keeps "2-1.5".
            String[] head = piece.substring(0, idIndex - 1).split("-");
            try {
                int type = Integer.parseInt(head[0].trim());
                float priority = head.length >= 2 ? Float.parseFloat(head[1].trim()) : i + 1;
                if (!format.accepts(type) || Float.isNaN(priority)) {
                    return null;
                }
                entries.add(new AdListEntry(type, priority, piece.substring(idIndex)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return entries.isEmpty() ? null : new AdConfigSet(entries);
    }

    public List<AdListEntry> entries() {
        return mEntries;
    }

    public List<AdListEntry> getEntries() {
        return mEntries;
    }

    public String serialize() {
        StringBuilder text = new StringBuilder();
        for (AdListEntry entry : mEntries) {
            text.append(entry).append(';');
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return serialize();
    }
}
