package net.soltalin.sdk.adapter;

/**
 * Placeholder for R class resource IDs
 */
public final class ResourceIds {

    private ResourceIds() {
        // Prevent instantiation
    }
}
