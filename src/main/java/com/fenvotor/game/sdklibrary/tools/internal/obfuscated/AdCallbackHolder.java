package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the lifecycle and config revision of one ad manager. Each request takes a fresh
 * AdCallback token; an async result is handled only while its token still matches.
 */
public final class AdCallbackHolder {
    private int mLifecycle = 0;
    private int mRevision = 0;
    private String mConfigHash = null;
    private String mOrigin = "";
    private String mLabel = "";

    /**
     * A request token: the lifecycle and config revision it was taken under, plus a flag that lets
     * only its first terminal callback through.
     */
    public static final class AdCallback {
        private static final AtomicLong sRequestIds = new AtomicLong();
        /** Serial number of the token, for logs. */
        public final long requestId = sRequestIds.incrementAndGet();
        public final int lifecycle;
        public final int revision;
        public final String configHash;
        public final String configId;
        private boolean mFinished = false;

        AdCallback(int lifecycle, int revision, String configHash) {
            this.lifecycle = lifecycle;
            this.revision = revision;
            this.configHash = configHash;
            this.configId = configHash;
        }

        /**
         * True only for the first call.
         */
        public synchronized boolean tryFinish() {
            if (mFinished) {
                return false;
            }
            mFinished = true;
            return true;
        }

        public boolean shouldHandleTerminalCallback() {
            return tryFinish();
        }
    }

    /**
     * Starts a new lifecycle with no config; tokens of earlier lifecycles stop matching.
     */
    public synchronized void startLifecycle() {
        mLifecycle++;
        mConfigHash = null;
        mOrigin = "";
        mLabel = "";
    }

    public void reset() {
        startLifecycle();
    }

    /**
     * Ends the lifecycle: every token taken so far stops matching.
     */
    public synchronized void endLifecycle() {
        mLifecycle++;
        mConfigHash = null;
    }

    public void invalidate() {
        endLifecycle();
    }

    /**
     * Makes config the current one. Returns false (and keeps the revision) when it is unchanged.
     */
    public synchronized boolean applyConfig(String config, String origin, String label) {
        if (config != null && config.equals(mConfigHash)) {
            return false;
        }
        mConfigHash = config;
        mOrigin = origin;
        mLabel = label;
        mRevision++;
        return true;
    }

    public synchronized int getRevision() {
        return mRevision;
    }

    public synchronized AdCallback currentRequest() {
        return new AdCallback(mLifecycle, mRevision, mConfigHash);
    }

    public AdCallback current() {
        return currentRequest();
    }

    public synchronized boolean isSameLifecycle(AdCallback callback) {
        return callback != null && callback.lifecycle == mLifecycle;
    }

    public boolean isCurrentLifecycle(AdCallback callback) {
        return isSameLifecycle(callback);
    }

    public synchronized boolean isCurrentConfig(AdCallback callback) {
        return callback != null && callback.lifecycle == mLifecycle && callback.revision == mRevision;
    }

    @Override
    public synchronized String toString() {
        return "{lifecycle=" + mLifecycle + ", revision=" + mRevision + ", config=" + mConfigHash
                + ", origin=" + mOrigin + ", label=" + mLabel + "}";
    }
}
