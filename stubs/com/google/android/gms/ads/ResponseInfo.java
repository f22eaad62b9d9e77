/* Stand-in for Google Mobile Ads: what answered one ad request. */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;

public final class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public String getResponseId() {
        return responseId;
    }

    /** Null when nothing filled. */
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    /**
     * Holds at most the filled source here; the SDK lists every adapter tried for the request.
     */
    public List<AdapterResponseInfo> getAdapterResponses() {
        return loadedAdapterResponseInfo == null
                ? Collections.<AdapterResponseInfo>emptyList()
                : Collections.singletonList(loadedAdapterResponseInfo);
    }

    @Override
    public String toString() {
        return "{Response ID: " + responseId + ", Adapter Responses: " + getAdapterResponses() + "}";
    }
}
