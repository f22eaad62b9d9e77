package com.fenvotor.game.sdklibrary.tools;

/**
 * Host callback, called on the main thread once fetched remote config values are active.
 */
public interface RemoteConfigListener {
    void onFetchSuccessCallback();
}
