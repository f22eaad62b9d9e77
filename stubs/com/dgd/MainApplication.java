/*
 * Stand-in for the outside base application (com.dgd) that the app's BaseApplication extends: it
 * takes the app's flags and is told when the MultiDex loading screen has finished its install.
 */
package com.dgd;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";
    private final int mFlags;

    public MainApplication(int flags) {
        mFlags = flags;
    }

    public void installFinish(Context context) {
        Log.i(TAG, "installFinish flags=" + mFlags + " process=" + Application.getProcessName());
    }
}
