/*
 * Logs a "level_up" analytics event carrying the given level whenever the task runs, then writes a
 * debug line.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class LevelUpTracker implements Runnable {
    public final int level;

    public LevelUpTracker(int level) {
        this.level = level;
    }

    @Override
    public final void run() {
        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);
        // The shared static analytics instance must already be assigned before run executes.
        FirebaseAnalyticsMgr.mFirebaseAnalytics.logEvent("level_up", bundle);
        ToolsLogUtils.d("FirebaseAnalyticsMgr", "trackLevelUp " + FirebaseAnalytics.Param.LEVEL + "=" + level);
    }
}
